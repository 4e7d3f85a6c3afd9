/*
 * Wraps the native "photoeffects" library and applies effects to a photo through a per-pixel mask.
 * The Java side owns the buffers: a one-byte-per-pixel mask, three 3-byte-per-pixel images
 * (working base, effect result, pixels as first loaded) and an ARGB int array that receives merged
 * output. Every native call takes those arrays as arguments. A constructor builds the state from a
 * bitmap or from saved settings and buffers. SetSelectedEffect fills the effect layer, PaintAlpha
 * stamps the brush into the mask and widens a dirty rectangle, MergeEffect merges that rectangle,
 * and GetMergedBitmap uploads the result to the shared bitmap. State can be saved to a Bundle or
 * to two private files, and FreeImages releases everything.
 */
package com.quadavel.photoeditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The instance fields form one editing session shared with the native side. Native Init must run
 * (via the private Init) before Process, MergeBitmaps or the brush calls, and Terminate runs last
 * from FreeImages.
 */
public class CPhotoEffect 
{	
	/**
	 * Effect ids run from 0 to 32 without gaps, and ET_EFFECT_COUNTS is the number of them. They
	 * are passed to the native Process as its selectedEffect argument, saved under
	 * "selectedEffect", and translated by the static lookup methods at the end of the class.
	 */
	static final int ET_NORMAL=0;
	static final int ET_BRIGHTNESSCONTRAST=1;
	static final int ET_EXPOSURE=2;
	static final int ET_TINT=3;
	static final int ET_COLORIZE=4;	
	static final int ET_SOLID_COLOR=5;
	static final int ET_GRAYSCALE=6;
	static final int ET_SATURATE=7;
	static final int ET_SEPIA=8;
	static final int ET_NEGATIVE=9;
	static final int ET_PIXELIZE=10;
	static final int ET_SHARPEN=11;
	static final int ET_BLUR=12;
	static final int ET_DILATE=13;
	static final int ET_ERODE=14;
	static final int ET_POSTERIZE=15;
	static final int ET_SOLARIZE=16;
	static final int ET_EDGEDETECT=17;
	static final int ET_EMBOSS=18;
	static final int ET_LAPLACE=19;
	static final int ET_SOBEL=20;
	static final int ET_SMEARCROSS=21;
	static final int ET_SMEARLINE=22;
	static final int ET_SMEARCIRCLE=23;
	static final int ET_SMEARSQUARE=24;
	static final int ET_TRESHOLD=25;
	static final int ET_RANDOMPIXELS=26;
	static final int ET_NOISE=27;
	static final int ET_MOSAIC=28;
	static final int ET_FLIP=29;
	static final int ET_THERMAL=30;
	static final int ET_HEATMAP=31;
	static final int ET_PENCILSKETCH=32;	
	static final int ET_EFFECT_COUNTS=33;	
	
	
	/**
	 * Starts a session from a loaded bitmap. It keeps that bitmap as mergedBitmap, so later
	 * uploads from GetMergedBitmap and the recycle in FreeImages act on the caller's object.
	 */
	CPhotoEffect(Activity context,Bitmap bitmap)throws OutOfMemoryError
	{
		try
		{
			mergedBitmap=bitmap;
			m_context=context;
			m_multiplyType=0;
			
			m_width=bitmap.getWidth();
			m_height=bitmap.getHeight();
			
			// Sizes follow the image, for example 1000x800 gives a 800,000-byte mask, 2,400,000
			// bytes per colour image and 800,000 ints for mergedImage.
			imageMask=new byte[m_width*m_height];
			imageOriginal=new byte[m_width*m_height*3];		
			imageFiltered=new byte[m_width*m_height*3];
			startImage=new byte[m_width*m_height*3];
			mergedImage=new int[m_width*m_height];		
						
			// preview is half size, clamped to m_maxPreviewSize on the longer side
			m_previewBitmapWidth=m_width/2;
			m_previewBitmapHeight=m_height/2;
			// Worked cases with the 320 limit: 2000x1000 halves to 1000x500, the wider side
			// exceeds 320, ratio 2.0 gives 320x160; 1000x3000 halves to 500x1500, ratio about
			// 0.333 gives height 320 and width (int)106.67 = 106. Equal sides take the else
			// branch.
			if(m_previewBitmapWidth>m_previewBitmapHeight)
			{
				if(m_previewBitmapWidth>m_maxPreviewSize)
				{
					float	ratio=(float)m_previewBitmapWidth/m_previewBitmapHeight;
					m_previewBitmapWidth=m_maxPreviewSize;
					m_previewBitmapHeight=(int)(m_previewBitmapWidth/ratio);
				}
			}
			else
			{
				if(m_previewBitmapHeight>m_maxPreviewSize)
				{
					float	ratio=(float)m_previewBitmapWidth/m_previewBitmapHeight;
					m_previewBitmapHeight=m_maxPreviewSize;
					m_previewBitmapWidth=(int)(m_previewBitmapHeight*ratio);
				}
			}			
			
			m_previewImageFiltered=new byte[ m_previewBitmapWidth*m_previewBitmapHeight*3];
			m_previewImageOriginal=new byte[m_previewBitmapWidth*m_previewBitmapHeight*3];
			
			
			for(int i=0;i<m_width*m_height;i++)
				imageMask[i]=(byte) 0;
			
			BitmapFactory.Options options=new BitmapFactory.Options();
			// inSampleSize 2 decodes the brush at half its width and height, and SetBrush then
			// records that halved width as m_brushSize.
			options.inSampleSize=2;
			Bitmap brushBitmap=null;
			try 
			 {
				 InputStream stream=m_context.getAssets().open("circle_blurred.png");
				 brushBitmap=BitmapFactory.decodeStream(stream, null, options);
				 stream.close();
			 } 
			 catch (IOException e) 
			 {
					e.printStackTrace();
			 } 
			
			// Default brush settings: id 1, step interval 1 pixel, alpha 255.
			SetBrush(brushBitmap,1,1,255);
			if(brushBitmap!=null)
				brushBitmap.recycle();
			
			
			// getPixels fills mergedImage row by row with stride m_width, then CopyPixels turns it
			// into the BGR byte layout that every byte buffer in this class uses.
			mergedBitmap.getPixels(mergedImage,0,m_width,0,0,m_width,m_height);
			CopyPixels(mergedImage,startImage,m_width,m_height);
			
			System.arraycopy(startImage, 0,imageOriginal, 0, m_width*m_height*3);
			System.arraycopy(startImage, 0,imageFiltered, 0, m_width*m_height*3);
			
			// Init runs before Process changes imageOriginal, so the native side is initialised
			// with the unprocessed pixels.
			Init();
			
			// Only imageOriginal receives ET_GRAYSCALE processing here; imageFiltered keeps the
			// loaded pixels, so the mask selects between the processed base and the untouched
			// copy.
			Process(imageOriginal,ET_GRAYSCALE,0,0,m_width,m_height,m_color,m_variable1,m_variable2,m_variable3,m_variable4);
			m_paintMode=true;
			// With the mask still all zero, this first full-image merge fills mergedImage before
			// any painting.
			MergeBitmaps(mergedImage,imageOriginal,imageFiltered,imageMask,0,0,m_width,m_height,m_multiplyType);
			
		}
		catch(OutOfMemoryError e)
		{
			 // Dropping every reference lets the partly allocated buffers be collected before the
			 // error is rethrown to the caller.
			 imageMask=null;
			 imageOriginal=null;
			 imageFiltered=null;
			 startImage=null;
			 mergedImage=null;
			 m_previewImageOriginal=null;
			 m_previewImageFiltered=null;
			 mergedBitmap=null;
			 System.gc();
			 throw e;
		}
	}
	
	/**
	 * Restores a session from a Bundle filled by saveInstanceState, using the same keys. variable3
	 * and variable4 default to 1.0 when absent; the other getters fall back to Bundle defaults (0
	 * or false).
	 */
	CPhotoEffect(Activity context,Bundle bundle,FunSurfaceView surfaceView)throws OutOfMemoryError
	{
		
		m_width=bundle.getInt("width");
		m_height=bundle.getInt("height");
		m_context=context;
		m_brushSize=bundle.getInt("brushSize");
		m_repeatSize=bundle.getInt("repeatSize");
		m_brushAlpha=bundle.getInt("brushAlpha");
		m_brushId=bundle.getInt("brushId");
		m_selectedEffect=bundle.getInt("selectedEffect");
		m_color=bundle.getInt("color");
		m_paintMode=bundle.getBoolean("paintMode");
		m_multiplyType=bundle.getInt("multiplyType");
		m_variable1=bundle.getFloat("variable1");
		m_variable2=bundle.getFloat("variable2");
		m_variable3=bundle.getFloat("variable3",1.0f);
		m_variable4=bundle.getFloat("variable4",1.0f);
		
		
		
		imageMask=new byte[m_width*m_height];
		imageOriginal=new byte[m_width*m_height*3];		
		imageFiltered=new byte[m_width*m_height*3];
		
		startImage=new byte[m_width*m_height*3];
		mergedImage=new int[m_width*m_height];		
					
		m_previewBitmapWidth=m_width/2;
		m_previewBitmapHeight=m_height/2;
		if(m_previewBitmapWidth>m_previewBitmapHeight)
		{
			if(m_previewBitmapWidth>m_maxPreviewSize)
			{
				float	ratio=(float)m_previewBitmapWidth/m_previewBitmapHeight;
				m_previewBitmapWidth=m_maxPreviewSize;
				m_previewBitmapHeight=(int)(m_previewBitmapWidth/ratio);
			}
		}
		else
		{
			if(m_previewBitmapHeight>m_maxPreviewSize)
			{
				float	ratio=(float)m_previewBitmapWidth/m_previewBitmapHeight;
				m_previewBitmapHeight=m_maxPreviewSize;
				m_previewBitmapWidth=(int)(m_previewBitmapHeight*ratio);
			}
		}
		m_previewImageFiltered=new byte[ m_previewBitmapWidth*m_previewBitmapHeight*3];
		m_previewImageOriginal=new byte[m_previewBitmapWidth*m_previewBitmapHeight*3];
		
		
		
		// These arrays replace the ones just allocated, so buffer lengths come from the saved data
		// and must match width and height for the merges below.
		imageMask=bundle.getByteArray("imageMask");
		
		imageOriginal=bundle.getByteArray("imageOriginal");
		imageFiltered=bundle.getByteArray("imageFiltered");
		startImage=bundle.getByteArray("startImage");
		
		
		 Bitmap brushBitmap=null;
		 try 
		 {
				// open asset as stream
				 InputStream stream=m_context.getAssets().open(ImageAdapter.mAssetFileNames[m_brushId]);
				 // Decoding the stored brush asset and scaling it to m_brushSize square keeps the
				 // size unchanged, because SetBrush re-reads it from the bitmap width.
				 brushBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream),
												 m_brushSize, m_brushSize, true);
				 stream.close();
										 		 
		 } catch (IOException e) 
		 {
				e.printStackTrace();
		 } 
		
		SetBrush(brushBitmap,m_brushId,m_repeatSize,m_brushAlpha);
		if(brushBitmap!=null)
			brushBitmap.recycle();
		
		// mergedBitmap is created after the merge and starts empty; m_changed is still true from
		// its initializer, so the first GetMergedBitmap copies mergedImage into it.
		Init();
		MergeBitmaps(mergedImage,imageOriginal,imageFiltered,imageMask,0,0,this.m_width,this.m_height,m_multiplyType);
		mergedBitmap=Bitmap.createBitmap(this.m_width,this.m_height, Bitmap.Config.ARGB_8888);		
		surfaceView.setBitmap(mergedBitmap);
		
	}
	
	/**
	 * Restores a session whose settings arrive in a Bundle while the four raw buffers come from a
	 * stream. They are read in the order saveInstanceState2 writes them: mask, original, filtered,
	 * start.
	 */
	CPhotoEffect(Activity context,FunSurfaceView surfaceView,Bundle bundle,FileInputStream fis)throws OutOfMemoryError
	{
		
		m_width=bundle.getInt("width");
		m_height=bundle.getInt("height");
		m_context=context;
		m_brushSize=bundle.getInt("brushSize");
		m_repeatSize=bundle.getInt("repeatSize");
		m_brushAlpha=bundle.getInt("brushAlpha");
		m_brushId=bundle.getInt("brushId");
		m_selectedEffect=bundle.getInt("selectedEffect");
		m_color=bundle.getInt("color");
		m_paintMode=bundle.getBoolean("paintMode");
		m_multiplyType=bundle.getInt("multiplyType");
		m_variable1=bundle.getFloat("variable1");
		m_variable2=bundle.getFloat("variable2");
		m_variable3=bundle.getFloat("variable3",1.0f);
		m_variable4=bundle.getFloat("variable4",1.0f);
		
		
		
		imageMask=new byte[m_width*m_height];
		imageOriginal=new byte[m_width*m_height*3];		
		imageFiltered=new byte[m_width*m_height*3];
		
		startImage=new byte[m_width*m_height*3];
		mergedImage=new int[m_width*m_height];		
					
		m_previewBitmapWidth=m_width/2;
		m_previewBitmapHeight=m_height/2;
		if(m_previewBitmapWidth>m_previewBitmapHeight)
		{
			if(m_previewBitmapWidth>m_maxPreviewSize)
			{
				float	ratio=(float)m_previewBitmapWidth/m_previewBitmapHeight;
				m_previewBitmapWidth=m_maxPreviewSize;
				m_previewBitmapHeight=(int)(m_previewBitmapWidth/ratio);
			}
		}
		else
		{
			if(m_previewBitmapHeight>m_maxPreviewSize)
			{
				float	ratio=(float)m_previewBitmapWidth/m_previewBitmapHeight;
				m_previewBitmapHeight=m_maxPreviewSize;
				m_previewBitmapWidth=(int)(m_previewBitmapHeight*ratio);
			}
		}
		m_previewImageFiltered=new byte[ m_previewBitmapWidth*m_previewBitmapHeight*3];
		m_previewImageOriginal=new byte[m_previewBitmapWidth*m_previewBitmapHeight*3];
		
		
				
		try
		{
			// Each read asks for exactly one buffer's length, so the layout depends on width and
			// height from the Bundle. If an exception interrupts the reads, buffers not yet
			// reached keep their zero fill.
			fis.read(imageMask,0,this.m_width*this.m_height);
			fis.read(imageOriginal,0,this.m_width*this.m_height*3);
			fis.read(imageFiltered,0,this.m_width*this.m_height*3);
			fis.read(startImage,0,this.m_width*this.m_height*3);
			fis.close();
		}
		catch(Exception ex)
		{
			// a failed read still closes the file
			if(fis!=null)
				try { fis.close(); } catch(IOException e) {}
		}
			
		 Bitmap brushBitmap=null;
		 try 
		 {
				// open asset as stream
				 InputStream stream=m_context.getAssets().open(ImageAdapter.mAssetFileNames[m_brushId]);
				 brushBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream),
												 m_brushSize, m_brushSize, true);
				 stream.close();
										 		 
		 } catch (IOException e) 
		 {
				e.printStackTrace();
		 } 
		
		SetBrush(brushBitmap,m_brushId,m_repeatSize,m_brushAlpha);
		if(brushBitmap!=null)
			brushBitmap.recycle();
		
		Init();
		MergeBitmaps(mergedImage,imageOriginal,imageFiltered,imageMask,0,0,this.m_width,this.m_height,m_multiplyType);
		mergedBitmap=Bitmap.createBitmap(this.m_width,this.m_height, Bitmap.Config.ARGB_8888);		
		surfaceView.setBitmap(mergedBitmap);		
		
	}
	
	/**
	 * Decodes an image asset, flattens all of its pixels row by row into one int array and hands
	 * the array with its total pixel count to native AddColorMap under slot id. A missing asset
	 * (IOException), a failed decode or a zero width registers nothing.
	 */
	private void AddColorMapBitmap(int id,String filename)
	{
		try 
		 {
				// open asset as stream
				 InputStream	stream=m_context.getAssets().open(filename);
				 Bitmap 	tempBitmap=BitmapFactory.decodeStream(stream);
				 stream.close();
				 
				 if(tempBitmap!=null&&tempBitmap.getWidth()>0)
				 {
					 int[]		mapPixels=new int[tempBitmap.getWidth()*tempBitmap.getHeight()];
					 tempBitmap.getPixels(mapPixels,0,tempBitmap.getWidth(),0,0,tempBitmap.getWidth(),tempBitmap.getHeight());
					 AddColorMap(id,tempBitmap.getWidth()*tempBitmap.getHeight(),mapPixels);
					 tempBitmap.recycle();
				 }
		 	}
			catch(IOException e) 
			 {
			 }
	}
	
	/**
	 * The native setup takes the current imageOriginal and size; colour maps are then registered
	 * in slots 0 and 1 from two assets.
	 */
	private void Init()
	{
		Init(imageOriginal, m_width, m_height);
		AddColorMapBitmap(0,"colormap_thermal.jpg");
		AddColorMapBitmap(1,"colormap_heatmap.jpg");
	}
	
	/**
	 * Stores every setting and the four byte buffers under the keys the Bundle constructor reads.
	 * mergedImage and the preview buffers are not stored; a restore rebuilds mergedImage with
	 * MergeBitmaps.
	 */
	public void saveInstanceState(Bundle bundle)
	{
		bundle.putInt("width",m_width);
		bundle.putInt("height",m_height);
		bundle.putInt("brushSize",m_brushSize);
		bundle.putInt("repeatSize",m_repeatSize);
		bundle.putInt("brushAlpha",m_brushAlpha);		
		bundle.putInt("brushId",m_brushId);
		
		bundle.putInt("selectedEffect",m_selectedEffect);
		bundle.putInt("color",m_color);
		bundle.putBoolean("paintMode",m_paintMode);		
		bundle.putInt("multiplyType",m_multiplyType);
		bundle.putFloat("variable1",m_variable1);
		bundle.putFloat("variable2",m_variable2);
		bundle.putFloat("variable3",m_variable3);
		bundle.putFloat("variable4",m_variable4);
		
		bundle.putByteArray("imageMask",imageMask);
		bundle.putByteArray("imageOriginal",imageOriginal);
		bundle.putByteArray("imageFiltered",imageFiltered);
		bundle.putByteArray("startImage",startImage);
		
	
	}
	
	/**
	 * Splits the save across two private files: the settings Bundle, marshalled through a Parcel,
	 * and the raw buffers written back to back with no length headers. Whatever reads them needs
	 * the saved width and height to split the second file.
	 */
	public void saveInstanceState2(Bundle bundle)
	{
		bundle.putInt("width",m_width);
		bundle.putInt("height",m_height);
		bundle.putInt("brushSize",m_brushSize);
		bundle.putInt("repeatSize",m_repeatSize);
		bundle.putInt("brushAlpha",m_brushAlpha);		
		bundle.putInt("brushId",m_brushId);
		
		bundle.putInt("selectedEffect",m_selectedEffect);
		bundle.putInt("color",m_color);
		bundle.putBoolean("paintMode",m_paintMode);		
		bundle.putInt("multiplyType",m_multiplyType);
		bundle.putFloat("variable1",m_variable1);
		bundle.putFloat("variable2",m_variable2);
		bundle.putFloat("variable3",m_variable3);
		bundle.putFloat("variable4",m_variable4);
		
		// settings go to lastimage.sav in app-private storage, where no other app can replace it
		FileOutputStream os=HelperFunctions.GetOutputStream(m_context, "lastimage.sav",true);
		try
		{
			Parcel parcel=Parcel.obtain();
			bundle.writeToParcel(parcel, 0);
			os.write(parcel.marshall());				
			parcel.recycle();
			os.flush();
			os.close();
			
		}
		catch(Exception ex)
		{
			// a failed save leaves nothing to continue from
			if(os!=null)
				try { os.close(); } catch(IOException e) {}
			m_context.deleteFile("lastimage.sav");
		}
		
		// raw image buffers go to lastimage2.sav
		FileOutputStream os2=null;
		try
		{
			// Opening the second stream inside the try means a failure to open it also removes the
			// settings file.
			os2=HelperFunctions.GetOutputStream(m_context, "lastimage2.sav",true);
			os2.write(imageMask);
			os2.write(imageOriginal);
			os2.write(imageFiltered);
			os2.write(startImage);
			os2.flush();
			os2.close();
			}
		catch(Exception e)
		{
			// settings without their buffers are not continued from either
			if(os2!=null)
				try { os2.close(); } catch(IOException e2) {}
			m_context.deleteFile("lastimage.sav");
			}			
	}
	
	/**
	 * Releases the Java buffers, recycles mergedBitmap (the caller's bitmap when the first
	 * constructor was used) and then shuts down the native side. Afterwards the buffers are null,
	 * so any later call that touches them throws NullPointerException.
	 */
	void FreeImages()
	{
		 imageMask=null;
		 imageOriginal=null;
		 imageFiltered=null;
		 startImage=null;
		 mergedImage=null;
		 m_previewImageOriginal=null;
		 m_previewImageFiltered=null;
		 if(mergedBitmap!=null)
		 {
	    	  mergedBitmap.recycle();
	    	  mergedBitmap=null;
	     }
		 System.gc();
		 Terminate();		
	}
	
	// image buffers hold 3 bytes per pixel in B,G,R order
	public static void CopyPixels(int[] pixels, byte[] imageBuffer,int width,int height)
	{
		// Pixels are read row-major with index y*width+x. For example 0xFF102030 becomes the bytes
		// 0x30, 0x20, 0x10; alpha is dropped, and values of 128 or more are stored as negative
		// bytes.
		int i=0;
		int ai=0;
		for(int y = 0;y<height;y++)     	
		{
			for(int x = 0; x<width;x++)
			{
				int color=pixels[ai];
				imageBuffer[i++]=(byte)Color.blue(color);
				imageBuffer[i++]=(byte)Color.green(color);
				imageBuffer[i++]=(byte)Color.red(color);
				ai++;
			}
		}
	}
	
	/**
	 * Reverses the layout above into opaque ARGB ints. Pixel (1,2) in a 4-pixel-wide image starts
	 * at 1*3+2*12 = 27, with blue at 27, green at 28 and red at 29. The &0xFF undoes sign
	 * extension, so byte -48 is read as 208.
	 */
	public static void CopyPixels(byte[] imageBuffer,int[] pixels,int width,int height)
	{
		int i=0;     
		
		for(int y = 0;y<height;y++)     	
		{
				for(int x = 0; x<width;x++)
				{
					pixels[i++]=Color.argb(255, imageBuffer[x*3+y*width*3+2]&0xFF,imageBuffer[x*3+y*width*3+1]&0xFF,imageBuffer[x*3+y*width*3]&0xFF);			
				}
		}
	}
	
	/**
	 * Same layout as the int[] version but reads pixel by pixel with getPixel, which throws if
	 * width or height exceed the bitmap's size.
	 */
	public static void CopyPixels(Bitmap bitmap, byte[] imageBuffer,int width,int height)
	{
		int i=0;     
		
		for(int y = 0;y<height;y++)     	
			for(int x = 0; x<width;x++)
			{
				int p = bitmap.getPixel(x,y);            
				imageBuffer[i++]=(byte)Color.blue(p);
				imageBuffer[i++]=(byte)Color.green(p);
				imageBuffer[i++]=(byte)Color.red(p);				
							
			}
	}
	
	/**
	 * setPixel requires a mutable bitmap and coordinates inside it; alpha is always written as
	 * 255.
	 */
	public static void CopyPixels(byte[] imageBuffer,Bitmap bitmap,int width,int height)
	{
		for(int y = 0;y<height;y++)     	
			for(int x = 0; x<width;x++)
			{
				bitmap.setPixel(x, y,Color.rgb(imageBuffer[x*3+y*width*3+2]&0xFF,imageBuffer[x*3+y*width*3+1]&0xFF,imageBuffer[x*3+y*width*3]&0xFF));			
			}
	}
		
	/**
	 * Uploads lazily: mergedImage is copied into the bitmap only when m_changed is set (by
	 * MergeEffect, ResetImage, a replaceMask selection or the field initializer), and the same
	 * bitmap object is returned every time.
	 */
	public Bitmap GetMergedBitmap()
	{
		if(m_changed)
		{
			mergedBitmap.setPixels(mergedImage,0,m_width,0,0,m_width,m_height);
			
			m_changed=false;
		}
		return mergedBitmap;
	}
	
	/**
	 * Both branches first capture the bitmap as currently shown into imageOriginal, so earlier
	 * uploaded edits become the new base layer. With replaceMask the mask is set to 255
	 * everywhere, the effect result goes straight into mergedImage without MergeBitmaps, paint
	 * mode turns off, and m_selectedEffect is left unchanged. Without it the mask is cleared,
	 * mergedImage is left as it is, paint mode turns on, and the id is stored.
	 */
	void SetSelectedEffect(int id,int color, float variable1,float variable2,float variable3,float variable4,boolean replaceMask,int multiplyType)
	{
		m_variable1=variable1;
		m_variable2=variable2;
		m_variable3=variable3;
		m_variable4=variable4;
		m_multiplyType=multiplyType;
					
		
		if(replaceMask)
		{
			CopyPixels(mergedBitmap,imageOriginal,m_width,m_height);
			System.arraycopy(imageOriginal, 0, imageFiltered, 0,m_width*m_height*3);
			for(int i=0;i<m_width*m_height;i++)
				imageMask[i]=(byte)255;
			m_color=color;
			
			// ET_NORMAL bypasses Process and restores the pixels as first loaded, not the current
			// base layer.
			if(id==ET_NORMAL)
				System.arraycopy(startImage, 0, imageFiltered, 0, m_width*m_height*3);
			else
				Process(imageFiltered, id,0,0,m_width,m_height,m_color,m_variable1,m_variable2,m_variable3,m_variable4);
			
			CopyPixels(imageFiltered, mergedImage,m_width,m_height);
			m_paintMode=false;
			
			m_changed=true;
			m_maskChanged=true;
		}
		else
		{
			CopyPixels(mergedBitmap,imageOriginal,m_width,m_height);
			System.arraycopy(imageOriginal, 0, imageFiltered, 0, m_width*m_height*3);
			for(int i=0;i<m_width*m_height;i++)
				imageMask[i]=(byte)0;	
			m_color=color;
			
			if(id==ET_NORMAL)
				System.arraycopy(startImage, 0, imageFiltered, 0, m_width*m_height*3);
			else
				Process(imageFiltered, id,0,0,m_width,m_height,m_color,m_variable1,m_variable2,m_variable3,m_variable4);
			
			m_paintMode=true;
			m_selectedEffect=id;
		}
		
		// The analytics value is 1 for a replaceMask selection and 0 otherwise.
		FunPhotoEditorApp.AnalyticsSendEvent(m_context, "Effect", "Select", GetEffectName(id),replaceMask?1L:0L);
	}
	
	/**
	 * Discards all edits. Both working images go back to startImage, the mask is cleared and the
	 * whole image is re-merged. A stored ET_NORMAL becomes ET_GRAYSCALE first, so Process is not
	 * called with ET_NORMAL here.
	 */
	void ResetImage()
	{
		System.arraycopy(startImage, 0, imageOriginal, 0,m_width*m_height*3);
		System.arraycopy(startImage, 0, imageFiltered, 0, m_width*m_height*3);
		if(m_selectedEffect==CPhotoEffect.ET_NORMAL)
			m_selectedEffect=CPhotoEffect.ET_GRAYSCALE;
		for(int i=0;i<m_width*m_height;i++)
			imageMask[i]=(byte)0;
		
		Process(imageFiltered,m_selectedEffect,0,0,m_width,m_height,m_color,m_variable1,m_variable2,m_variable3,m_variable4);
		MergeBitmaps(mergedImage,imageOriginal,imageFiltered,imageMask,0,0,m_width,m_height,m_multiplyType);
		
		
		m_changed=true;
		m_maskChanged=true;
	}
		
	/**
	 * The bitmap must not be null. The native brush always receives alpha 255, while the alpha
	 * argument is only kept in m_brushAlpha for saving. m_brushSize is taken from the width alone,
	 * and PaintAlpha halves it for both axes.
	 */
	public void SetBrush(Bitmap bitmap,int id,int interval,int alpha)
	{
		int[] brushPixels =new int[bitmap.getWidth()*bitmap.getHeight()];
		bitmap.getPixels(brushPixels,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight());
		SetBrush(brushPixels,bitmap.getWidth(),bitmap.getHeight(),255);
		m_brushSize=bitmap.getWidth();
		m_brushId=id;
		m_brushAlpha=alpha;
		m_repeatSize=interval;
		
		FunPhotoEditorApp.AnalyticsSendEvent(m_context, "Brush", "Select", "BrushType",id);
	}
	
	
	
	/**
	 * lastPoint is used as the stroke offset: its length is the distance to cover, and a copy
	 * scaled to m_repeatSize is the step. startPoint (the caller's object, which is modified) is
	 * moved back by lastPoint and advanced one step per stamp. Example: offset (30,40),
	 * m_repeatSize 10, step (6,8); distances 50, 40, 30, 20, 10, 0 give six stamps, the last at
	 * the original startPoint. A zero step length gives a single stamp. The return value is the
	 * last stamp position.
	 */
	public Vector2D PaintAlpha(Vector2D startPoint,Vector2D lastPoint,FunPhotoEditorActivity.PaintType paintType,boolean largeBrush)
	{
		int brushHalfSize=m_brushSize/2;
				
		
		Vector2D vectorDir=new Vector2D(lastPoint);
		
		double	distance=vectorDir.GetLength();
		
		
		// step along the stroke every m_repeatSize pixels
		vectorDir.Normalize();
		vectorDir.Mul(m_repeatSize);
		double	staticDistance=vectorDir.GetLength();
		
		Vector2D	paint_point=new Vector2D();
		startPoint.Sub(lastPoint);
		
		do
		{
			{
				float absx=startPoint.m_posX;
				float absy=startPoint.m_posY;
				// Stamps centred outside the image are skipped, but the loop still advances past
				// them.
				if(absx>=0 &&			
						absy>=0 &&
								absx<(m_width) &&
								absy<(m_height))
									{
											float realx=(absx/m_width)*m_width;
											
											float realy=(absy/m_height)*m_height;
										
														int xstart,ystart;
														int xend,yend;
														// The centre is rounded and the box clipped to the
														// image. With brush size 32 (half 16) and centre
														// (5,100) in a 640-wide image, x runs from 0 to 21
														// and y from 84 to 116; at the right edge xend
														// becomes m_width.
														int xcenter=((int)(realx+.5f));
														int ycenter=((int)(realy+.5f));
														
														if(xcenter<brushHalfSize)
															xstart=0;
														else
															xstart=xcenter-brushHalfSize;
														
														if(xcenter+brushHalfSize>=m_width)
															xend=m_width;
														else
															xend=xcenter+brushHalfSize;
														
														if(ycenter<brushHalfSize)
															ystart=0;
														else
															ystart=ycenter-brushHalfSize;
														
														if(ycenter+brushHalfSize>=m_height)
															yend=m_height;
														else
															yend=ycenter+brushHalfSize;
					
							
														// The tool's meaning follows the mask's starting
														// state. Painting in paint mode, or erasing after a
														// replaceMask selection, calls ProcessPaint; the
														// other two combinations call ProcessErase.
														if((paintType==FunPhotoEditorActivity.PaintType.PT_PAINT)&&m_paintMode||
															(paintType==FunPhotoEditorActivity.PaintType.PT_ERASE)&&!m_paintMode)
															{																									
																ProcessPaint(imageMask,xstart,ystart,xend-xstart,yend-ystart);
																
															}
														else
														{
															ProcessErase(imageMask,xstart,ystart,xend-xstart,yend-ystart);
															
														}
														m_maskChanged=true;
														 long		curTime=System.currentTimeMillis();
														// grow the dirty rectangle to cover this brush stamp
														if(m_changedX0==-1)
														{
															m_changedX0=xstart;
															m_changedX1=xend;
															m_changedY0=ystart;
															m_changedY1=yend;
														}
														else
														{
															if(xstart<m_changedX0)
																m_changedX0=xstart;
															if(xend>m_changedX1)
																m_changedX1=xend;
															if(ystart<m_changedY0)
																m_changedY0=ystart;
															if(yend>m_changedY1)
																m_changedY1=yend;
														}
														// Merging is throttled to once per 40 ms, with the
														// first stamp after construction merging at once
														// because m_lastTime is -1. Stamps in between only
														// widen the rectangle and reach mergedImage at the
														// next MergeEffect call.
														if(curTime-m_lastTime>40||m_lastTime==-1)															
														{
															MergeEffect();
														}
														
										}								
			}
		paint_point.Set(startPoint);
		
		startPoint.Add(vectorDir);
		distance=distance-staticDistance;
		}
		while(distance>=0.0&&staticDistance!=0.0);
		return paint_point;
	}
	
	/**
	 * Merges only the accumulated dirty rectangle; x 10..60 and y 20..50 merges a 50x30 block at
	 * (10,20). It does nothing when the mask is unchanged, then resets the rectangle to -1 and
	 * records the merge time for PaintAlpha's throttle.
	 */
	public void MergeEffect()
	{
		if(!m_maskChanged)
			return;
		MergeBitmaps(mergedImage,imageOriginal,imageFiltered,imageMask,m_changedX0,m_changedY0,
				m_changedX1-m_changedX0,m_changedY1-m_changedY0,m_multiplyType);
		
		m_lastTime=System.currentTimeMillis();
		m_changed=true;
		m_maskChanged=false;
		m_changedX0=-1;
		m_changedX1=-1;
		m_changedY0=-1;
		m_changedY1=-1;
		
	}
	
	public void Restart()
	{
	}
	
	/**
	 * These are implemented in the library loaded by the static block and receive the Java arrays
	 * directly, so every buffer must be allocated and sized width*height (times 3 for images) when
	 * they are called.
	 */
	public native void Init(byte[] imageOriginal,int W, int H);
	public native void Destroy();
	public native void Process(byte[] imageFiltered,int selectedEffect,int x,int y,int W,int H,int colorReplaced,float variable1,float variable2,float variable3,float variable4); 
	public native void ProcessPaint(byte[] images,int x0,int y0,int width,int height); 
	public native void ProcessErase(byte[] images,int x0,int y0,int width,int height); 
	public native void Terminate();
	public native void MergeBitmaps(int[] dstImage,byte[] imageOriginal,byte[] imageFiltered,byte[] imageMask,int px,int py,int W,int H,int blend); 
	public native void SetBrush(int[] brushImage,int W,int H,int alpha);	
	/**
	 * Either the caller's bitmap from the first constructor or an ARGB_8888 bitmap created by the
	 * restore constructors; FreeImages recycles it.
	 */
	private Bitmap		mergedBitmap; 
	public native void AddColorMap(int pos,int width,int bitmap[]);
	
	/**
	 * Maps an effect id to a second numbering; ids that are unknown, or ET_EFFECT_COUNTS, give -1.
	 * It differs from GetEffectPosInEffectDialog: ET_SATURATE gives 25 here but 9 there.
	 */
	public static int GetEffectInEffectDialog(int effect)
	{
		switch(effect)
		{

		case ET_NORMAL:
			return 0;
		case ET_BRIGHTNESSCONTRAST:
			return 1;
		case ET_EXPOSURE:
			return 2;
		case ET_TINT:
			return 3;
		case ET_COLORIZE:
			return 4;
		case ET_SOLID_COLOR:
			return 5;
		case ET_GRAYSCALE:
			return 6;
		case ET_SATURATE:
			return 25;
		case ET_SEPIA:
			return 32;
		case ET_NEGATIVE:
			return 7;
		case ET_PIXELIZE:
			return 8;
		case ET_SHARPEN:
			return 9;
		case ET_BLUR:
			return 30;
		case ET_DILATE:
			return 31;
		case ET_ERODE:
			return 10;
		case ET_POSTERIZE:
			return 28;
		case ET_SOLARIZE:
			return 26;
		case ET_EDGEDETECT:
			return 27;
		case ET_EMBOSS:
			return 11;
		case ET_LAPLACE:
			return 12;
		case ET_SOBEL:
			return 21;
		case ET_SMEARCROSS:
			return 22;
		case ET_SMEARLINE:
			return 23;
		case ET_SMEARCIRCLE:
			return 24;
		case ET_SMEARSQUARE:
			return 13;
		case ET_TRESHOLD:
			return 14;
		case ET_RANDOMPIXELS:
			return 15;
		case ET_NOISE:
			return 16;
		case ET_MOSAIC:
			return 17;
		case ET_FLIP:
			return 18;
		case ET_THERMAL:
			return 19;
		case ET_HEATMAP:
			return 20;
		case ET_PENCILSKETCH:
			return 29;
		case ET_EFFECT_COUNTS:
			return -1;
		}
		return -1;
	}
	
	/**
	 * Another independent numbering for the same ids, again -1 for unknown values.
	 */
	public static int GetEffectPosInEffectDialog(int effect)
	{
		switch(effect)
		{
		case ET_NORMAL:
			return 0;
		case ET_BRIGHTNESSCONTRAST:
			return 1;
		case ET_EXPOSURE:
			return 2;
		case ET_TINT:
			return 3;
		case ET_COLORIZE:
			return 4;
		case ET_SOLID_COLOR:
			return 5;
		case ET_GRAYSCALE:
			return 6;
		case ET_SATURATE:
			return 9;
		case ET_SEPIA:
			return 10;
		case ET_NEGATIVE:
			return 11;
		case ET_PIXELIZE:
			return 14;
		case ET_SHARPEN:
			return 18;
		case ET_BLUR:
			return 19;
		case ET_DILATE:
			return 24;
		case ET_ERODE:
			return 25;
		case ET_POSTERIZE:
			return 26;
		case ET_SOLARIZE:
			return 27;
		case ET_EDGEDETECT:
			return 28;
		case ET_EMBOSS:
			return 29;
		case ET_LAPLACE:
			return 30;
		case ET_SOBEL:
			return 31;
		case ET_SMEARCROSS:
			return 20;
		case ET_SMEARLINE:
			return 21;
		case ET_SMEARCIRCLE:
			return 22;
		case ET_SMEARSQUARE:
			return 23;
		case ET_TRESHOLD:
			return 7;
		case ET_RANDOMPIXELS:
			return 16;
		case ET_NOISE:
			return 17;
		case ET_MOSAIC:
			return 15;
		case ET_FLIP:
			return 32;
		case ET_THERMAL:
			return 12;
		case ET_HEATMAP:
			return 13;
		case ET_PENCILSKETCH:
			return 8;
		case ET_EFFECT_COUNTS:
			return -1;
		}
		return -1;
	}
	
	/**
	 * These strings are also the labels sent with the analytics event in SetSelectedEffect;
	 * ET_EFFECT_COUNTS and unknown ids give "Unknown".
	 */
	public static String GetEffectName(int effect)
	{
		
		switch(effect)
		{
		
		case ET_NORMAL:
			return "Original";
		case ET_BRIGHTNESSCONTRAST:
			return "Brightness";
		case ET_EXPOSURE:
			return "Exposure";
		case ET_TINT:
			return "Tint";
		case ET_COLORIZE:
			return "Colorize";
		case ET_SOLID_COLOR:
			return "Solid Color";
		case ET_GRAYSCALE:
			return "GrayScale";
		case ET_SATURATE:
			return "Saturate";
		case ET_SEPIA:
			return "Sepia";
		case ET_NEGATIVE:
			return "Negative";
		case ET_PIXELIZE:
			return "Pixelize";
		case ET_SHARPEN:
			return "Sharpen";
		case ET_BLUR:
			return "Blur";
		case ET_DILATE:
			return "Dilate";
		case ET_ERODE:
			return "Erode";
		case ET_POSTERIZE:
			return "Posterize";
		case ET_SOLARIZE:
			return "Solarize";
		case ET_EDGEDETECT:
			return "Edge Detect";
		case ET_EMBOSS:
			return "Emboss";
		case ET_LAPLACE:
			return "Laplace";
		case ET_SOBEL:
			return "Sobel";
		case ET_SMEARCROSS:
			return "Smear Cross";
		case ET_SMEARLINE:
			return "Smear Lines";
		case ET_SMEARCIRCLE:
			return "Smear Circles";
		case ET_SMEARSQUARE:
			return "Smear Squares";
		case ET_TRESHOLD:
			return "Black&White";
		case ET_RANDOMPIXELS:
			return "Spread";
		case ET_NOISE:
			return "Noise";
		case ET_MOSAIC:
			return "Mosaic";
		case ET_FLIP:
			return "Flip";
		case ET_THERMAL:
			return "Thermal";
		case ET_HEATMAP:
			return "HeatMap";
		case ET_PENCILSKETCH:
			return "Pencil Sketch";	
		}
		
		return "Unknown";
	}
	
	/**
	 * Unknown ids and ET_EFFECT_COUNTS both fall back to R.drawable.icon.
	 */
	public static int GetEffectIconId(int id)
	{
		switch(id)
		{
		case CPhotoEffect.ET_NORMAL:
			return R.drawable.original;
		case CPhotoEffect.ET_BRIGHTNESSCONTRAST:
			return R.drawable.brightness;
		case CPhotoEffect.ET_EXPOSURE:
			return R.drawable.exposure;
		case CPhotoEffect.ET_TINT:
			return R.drawable.tint;
		case CPhotoEffect.ET_COLORIZE:
			return R.drawable.colorize;
		case CPhotoEffect.ET_SOLID_COLOR:
			return R.drawable.solidcolor;
		case CPhotoEffect.ET_GRAYSCALE:
			return R.drawable.grayscale;
		case CPhotoEffect.ET_SATURATE:
			return R.drawable.saturate;
		case CPhotoEffect.ET_SEPIA:
			return R.drawable.sepia;
		case CPhotoEffect.ET_NEGATIVE:
			return R.drawable.negative;
		case CPhotoEffect.ET_PIXELIZE:
			return R.drawable.pixelize;
			
		case CPhotoEffect.ET_SHARPEN:
			return R.drawable.sharpen;
		case CPhotoEffect.ET_BLUR:
			return R.drawable.blur;
		case CPhotoEffect.ET_DILATE:
			return R.drawable.dilate;
		case CPhotoEffect.ET_ERODE:
			return R.drawable.erode;
		case CPhotoEffect.ET_POSTERIZE:
			return R.drawable.posterize;
		case CPhotoEffect.ET_SOLARIZE:
			return R.drawable.solarize;
		case CPhotoEffect.ET_EDGEDETECT:
			return R.drawable.edgedetect;
		case CPhotoEffect.ET_EMBOSS:
			return R.drawable.emboss;
		case CPhotoEffect.ET_LAPLACE:
			return R.drawable.laplace;
		case CPhotoEffect.ET_SOBEL:
			return R.drawable.sobel;
		case CPhotoEffect.ET_SMEARCROSS:
			return R.drawable.smearcross;
		case CPhotoEffect.ET_SMEARLINE:
			return R.drawable.smearlines;
		case CPhotoEffect.ET_SMEARCIRCLE:
			return R.drawable.smearcircles;
		case CPhotoEffect.ET_SMEARSQUARE:
			return R.drawable.smearsquares;
		case CPhotoEffect.ET_TRESHOLD:
			return R.drawable.black_white;
		case CPhotoEffect.ET_RANDOMPIXELS:
			return R.drawable.spread;
		case CPhotoEffect.ET_NOISE:
			return R.drawable.noise;		
		case CPhotoEffect.ET_MOSAIC:
			return R.drawable.mosaic;
		case CPhotoEffect.ET_FLIP:
			return R.drawable.flip;
		case CPhotoEffect.ET_THERMAL:
			return R.drawable.thermal;
		case CPhotoEffect.ET_HEATMAP:
			return R.drawable.heatmap;
		case CPhotoEffect.ET_PENCILSKETCH:
			return R.drawable.sketch;	
		case ET_EFFECT_COUNTS:
			return R.drawable.icon;	
			
		}
		return R.drawable.icon;
	}
	
	static
	 {
		 
		 // Loading happens at class initialisation, before any native method can be called; if the
		 // library is missing, loading throws UnsatisfiedLinkError.
		 System.loadLibrary("photoeffects");
		 		
	 }
	
	
	/**
	 * Mask bytes: 0 after a clear, 255 after a replaceMask selection, changed in between only by
	 * ProcessPaint and ProcessErase.
	 */
	byte[]	imageMask;
	byte[]	imageOriginal;
	byte[]	imageFiltered;
	byte[]	startImage;
	int[]    mergedImage;	
	public int     m_width;
	public int     m_height;
	int 	m_previewBitmapWidth;
	int 	m_previewBitmapHeight;
	byte[]	m_previewImageFiltered;
	byte[]	m_previewImageOriginal;
	boolean	m_paintMode;	
	int 		m_brushSize;
	int	m_repeatSize;
	int	m_brushAlpha;
	int m_brushId;
	/**
	 * m_changed drives the upload in GetMergedBitmap; m_maskChanged drives MergeEffect.
	 */
	boolean	m_changed=true;
	boolean m_maskChanged=true;
	int	m_selectedEffect=0;		
	int	m_color=Color.argb(255,255,255,255);
	/**
	 * The first constructor keeps these defaults of 11 and passes them to Process; the restore
	 * constructors overwrite them from the Bundle.
	 */
	float m_variable1=11,m_variable2=11,m_variable3=11,m_variable4=11;
	int	m_multiplyType;
	/**
	 * Dirty rectangle with exclusive ends; -1 in every field means nothing is pending.
	 */
	int	m_changedX0=-1,m_changedX1=-1,
			m_changedY0=-1,m_changedY1=-1;
	long	m_lastTime=-1;
	Activity m_context;
	/**
	 * Static and shared by all instances; it is read only when a constructor sizes the preview
	 * buffers.
	 */
	static int m_maxPreviewSize=320;
}
