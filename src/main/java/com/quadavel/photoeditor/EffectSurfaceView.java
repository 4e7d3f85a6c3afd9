/*
 * A SurfaceView used as a plain drawing view: setWillNotDraw(false) lets onDraw run on invalidate,
 * drawing the bitmap last passed to SetBitmap on dark grey, centred horizontally.
 */
package com.quadavel.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceView;

class EffectSurfaceView extends SurfaceView
{
	   Bitmap m_bitmap;
	   
	   Rect src;
	   Rect dest;
	
	   public EffectSurfaceView(Context context)
	   {
		   super(context);
		   dest=new Rect(0,0,0,0);
		   src=new Rect(0,0,0,0);
		   
		   setWillNotDraw(false);
	   }
	   
	   public void SetBitmap(Bitmap bitmap)
	   {
		   m_bitmap=bitmap;
	   }


	   @Override
	   public void onDraw(Canvas canvas)
	   {
		   if(m_bitmap==null)
		   {
			   return;
		   }
		   
		   int height=this.getHeight();
		   // scale the bitmap to the view height, keeping its aspect ratio
		   int width=(int)(((float)height)*m_bitmap.getWidth()/m_bitmap.getHeight());
		   
		   // x is negative when the scaled width exceeds the view: a 400×300 view with a 200×100
		   // bitmap gives width 600 and x = -100, cropping both sides.
		   int x=(this.getWidth()-width)/2;
		   dest.set(x, 0, x+width, height);
		   src.set(0, 0, m_bitmap.getWidth(), m_bitmap.getHeight());

		   if(canvas!=null && m_bitmap!=null)
		   {
			   canvas.drawColor(Color.argb(255, 25, 25, 25));
			   canvas.drawBitmap(m_bitmap,src,dest,null);
		   }
	   }
}
