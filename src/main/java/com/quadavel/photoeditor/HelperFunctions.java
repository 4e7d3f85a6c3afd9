package com.quadavel.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File, stream and picture helpers shared by the screens.
 */
public class HelperFunctions
{
	/** Path of the last file handed to the camera; null until GetCameraImageFile made one. */
	public static String cameraImageFileName = null;

	/** The app folder's name under the external storage root. */
	public static String GetAppDir()
	{
		return "PhotoEditor";
	}

	public static String GetAppName()
	{
		return "Photo Editor";
	}

	/** internal true opens the app-private file of that name, false the path; null on failure. */
	public static FileInputStream GetInputStream(Context context, String name, boolean internal)
	{
		try
		{
			return internal ? context.openFileInput(name) : new FileInputStream(name);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static FileOutputStream GetOutputStream(Context context, String name, boolean internal)
	{
		try
		{
			return internal ? context.openFileOutput(name, Context.MODE_PRIVATE) : new FileOutputStream(name);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Decodes the file at path. With subsample, the largest power-of-two step that keeps the
	 * longer side at maxSize or more is taken, so the caller scales down the rest. Null when the
	 * file is missing or no picture.
	 */
	public static Bitmap GetBitmap(String path, boolean subsample, int maxSize)
	{
		try
		{
			return Decode(new FileInputStream(path), new FileInputStream(path), subsample ? maxSize : 0);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static Bitmap GetBitmapFromUri(Context context, Uri uri, int maxSize)
	{
		try
		{
			return Decode(context.getContentResolver().openInputStream(uri), context.getContentResolver().openInputStream(uri), maxSize);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Like GetBitmap, through GetInputStream: internal picks an app-private file by name. */
	public static Bitmap GetBitmapFromStream(Context context, String name, boolean internal, int maxSize)
	{
		try
		{
			return Decode(GetInputStream(context, name, internal), GetInputStream(context, name, internal), maxSize);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Reads the size from the first stream and the pixels from the second, subsampled for maxSize (0: not at all). */
	private static Bitmap Decode(InputStream bounds, InputStream pixels, int maxSize) throws IOException
	{
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(bounds, null, options);
			if (options.outWidth <= 0 || options.outHeight <= 0)
				return null;
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			while (maxSize > 0 && Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize)
				options.inSampleSize *= 2;
			return BitmapFactory.decodeStream(pixels, null, options);
		}
		finally
		{
			bounds.close();
			pixels.close();
		}
	}

	private static File PicturesDir(Context context)
	{
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir != null)
			dir.mkdirs();
		return dir;
	}

	/** The temp picture file: what the camera writes when it has no camera file, and a last resort to open. */
	public static File getTempFile(Context context)
	{
		File dir = PicturesDir(context);
		return new File(dir != null ? dir : context.getFilesDir(), "temp.jpg");
	}

	/** A new file for the camera to write, remembered in cameraImageFileName; null without a folder. */
	public static File GetCameraImageFile(Context context)
	{
		File dir = PicturesDir(context);
		if (dir == null)
			return null;
		File file = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
		cameraImageFileName = file.getPath();
		return file;
	}

	public static boolean checkInternetConnection(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
