/*
 * Draws a brush preview on a dark background, centred in a 256 by 128 area; when the repeat size
 * is positive, it adds two more copies offset left and right by that many pixels.
 */
package com.quadavel.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceView;

//a very small surfaceView for selecting the brush in the mBrushSelectDialog
class BrushSurfaceView extends SurfaceView {
    Bitmap m_bitmap;
    int m_repeatSize;
	public BrushSurfaceView(Context context) {
		super(context);
		   // Without this call, a SurfaceView does not call onDraw.
		   setWillNotDraw(false);
	}

	public void SetBitmap(Bitmap bitmap, int repeatSize)
	{
		m_bitmap = bitmap;
		m_repeatSize = repeatSize;
	}
	
	@Override
	   public void onDraw(Canvas canvas) {
		if(canvas != null && m_bitmap != null)
		{
			canvas.drawColor(Color.argb(255, 25, 25, 25));
			// A 64-pixel brush lands at x 96 and y 32.
			float x = (float)(256-m_bitmap.getWidth())/2;
			float y = (float)(128-m_bitmap.getHeight())/2;
			canvas.drawBitmap(m_bitmap, x, y, null);
			if(m_repeatSize>0)
			{
				canvas.drawBitmap(m_bitmap, x - m_repeatSize, y, null);
				canvas.drawBitmap(m_bitmap, x + m_repeatSize, y, null);
			}
		}
	}
}
