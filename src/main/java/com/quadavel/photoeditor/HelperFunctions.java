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
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		options.inJustDecodeBounds = false;
		options.inSampleSize = subsample ? SampleSize(options.outWidth, options.outHeight, maxSize) : 1;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap GetBitmapFromUri(Context context, Uri uri, int maxSize)
	{
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			DecodeAndClose(context.getContentResolver().openInputStream(uri), options);
			if (options.outWidth <= 0 || options.outHeight <= 0)
				return null;
			options.inJustDecodeBounds = false;
			options.inSampleSize = SampleSize(options.outWidth, options.outHeight, maxSize);
			return DecodeAndClose(context.getContentResolver().openInputStream(uri), options);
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
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			DecodeAndClose(GetInputStream(context, name, internal), options);
			if (options.outWidth <= 0 || options.outHeight <= 0)
				return null;
			options.inJustDecodeBounds = false;
			options.inSampleSize = SampleSize(options.outWidth, options.outHeight, maxSize);
			return DecodeAndClose(GetInputStream(context, name, internal), options);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static Bitmap DecodeAndClose(InputStream stream, BitmapFactory.Options options) throws IOException
	{
		try
		{
			return BitmapFactory.decodeStream(stream, null, options);
		}
		finally
		{
			stream.close();
		}
	}

	private static int SampleSize(int width, int height, int maxSize)
	{
		int sample = 1;
		while (Math.max(width, height) / (sample * 2) >= maxSize)
			sample *= 2;
		return sample;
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
