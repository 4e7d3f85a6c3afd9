/*
 * Fills the brush grid with one square tile per asset file, in array order, so a grid position,
 * item id and brush id are the same number. getView reuses the view it is handed or builds a new
 * ImageView, then decodes that position's asset from the app's assets on every call.
 */
package com.quadavel.photoeditor;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The brush grid's adapter: one image a brush asset. A grid position is the brush id, the index
 * into mAssetFileNames.
 */
public class ImageAdapter extends BaseAdapter
{
	// CPhotoEffect opens circle_blurred.png as brush id 1.
	static final String[] mAssetFileNames = { "circle.png", "circle_blurred.png", "square.png", "diamond.png" };

	private final Context mContext;

	public ImageAdapter(Context context)
	{
		mContext = context;
	}

	public int getCount()
	{
		return mAssetFileNames.length;
	}

	public Object getItem(int position)
	{
		return mAssetFileNames[position];
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView = (ImageView) convertView;
		if (imageView == null)
		{
			imageView = new ImageView(mContext);
			// 64 dp converted to pixels and used for both sides, so tiles are square; FIT_CENTER
			// keeps each brush's aspect inside the tile.
			int size = (int) (64 * mContext.getResources().getDisplayMetrics().density);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setBackgroundColor(0xFF191919);
		}
		try
		{
			InputStream stream = mContext.getAssets().open(mAssetFileNames[position]);
			imageView.setImageBitmap(BitmapFactory.decodeStream(stream));
			stream.close();
		}
		catch (IOException e)
		{
			// A failed open is only printed; the view is returned anyway.
			e.printStackTrace();
		}
		return imageView;
	}
}
