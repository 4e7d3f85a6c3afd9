package com.quadavel.photoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

/**
 * The editor's picture. It is fitted to the view keeping its aspect, scaled by m_zoom about the
 * view's centre and shifted against m_x/m_y (a drag to the right lowers m_x, so the picture follows
 * the finger). m_bitmapDest is the rectangle last drawn: the touch code maps fingers to pixels
 * through it.
 */
class FunSurfaceView extends SurfaceView
{
	FunPhotoEditorActivity m_activity;
	final Object mLock = new Object();

	float m_x = 0.0f;
	float m_y = 0.0f;
	float m_zoom = 1.0f;
	Rect m_bitmapDest = null;

	private Bitmap m_bitmap;
	private final Paint m_paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public FunSurfaceView(FunPhotoEditorActivity activity)
	{
		super(activity);
		m_activity = activity;
		// The editor inserts the view above its buttons: it takes the space they leave.
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		// A SurfaceView skips onDraw unless this flag is cleared.
		setWillNotDraw(false);
	}

	public void setBitmap(Bitmap bitmap)
	{
		m_bitmap = bitmap;
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		synchronized (mLock)
		{
			// GetMergedBitmap copies the painted pixels into the bitmap before it is drawn.
			Bitmap bitmap = m_activity.m_photoEffect != null ? m_activity.m_photoEffect.GetMergedBitmap() : m_bitmap;
			if (bitmap == null || getWidth() == 0 || getHeight() == 0)
				return;

			float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight()) * m_zoom;
			float halfWidth = bitmap.getWidth() * scale / 2.0f;
			float halfHeight = bitmap.getHeight() * scale / 2.0f;
			float centerX = getWidth() / 2.0f - m_x;
			float centerY = getHeight() / 2.0f - m_y;
			m_bitmapDest = new Rect(Math.round(centerX - halfWidth), Math.round(centerY - halfHeight),
					Math.round(centerX + halfWidth), Math.round(centerY + halfHeight));

			canvas.drawColor(Color.argb(255, 25, 25, 25));
			canvas.drawBitmap(bitmap, null, m_bitmapDest, m_paint);
		}
	}
}
