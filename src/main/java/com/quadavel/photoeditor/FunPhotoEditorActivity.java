/*
 * Runs the photo painting screen. On a fresh start, onCreate picks one starting image in order of
 * preference: a saved session in lastimage.sav/lastimage2.sav, an ACTION_VIEW or ACTION_SEND
 * image, or a temp or main-menu file. setBitmap then sizes that image and wraps it in a
 * CPhotoEffect; after recreation the effect is rebuilt from the saved Bundle instead. onTouch runs
 * under mySurfaceView.mLock. In move/zoom mode it pans and pinch-zooms the view's m_x, m_y and
 * m_zoom; otherwise it maps touches to image pixels for PaintAlpha and calls MergeEffect when the
 * finger lifts. SaveFile and SaveTempFile write a bitmap as JPEG and return a URI for it.
 */
package com.quadavel.photoeditor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.appbrain.AppBrain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FunPhotoEditorActivity extends Activity implements View.OnTouchListener
{
	// Touch modes for move and zoom
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	/**
	 * The ordinal is stored as "paintType" in onSaveInstanceState and mapped back in onCreate as 0
	 * paint, 1 move/zoom, anything else erase, so reordering these constants changes which mode a
	 * recreated screen restores.
	 */
	enum PaintType {PT_PAINT, PT_MOVEZOOM, PT_ERASE};
	
	FunSurfaceView	mySurfaceView;
	CPhotoEffect 	m_photoEffect	=	null;
	
	/**
	 * Last touch point of the current stroke, relative to m_bitmapDest; -1 means no stroke is in
	 * progress, and only the sign of m_prevX is tested to decide whether a direction exists.
	 */
	public float	m_prevX = -1;
	public float	m_prevY = -1;
	
	/**
	 * Image-pixel position returned by the last PaintAlpha call; a new dab is painted only once
	 * the touch is at least m_repeatSize away from it.
	 */
	public int	m_intRepeatPrevX = -1;
	public int	m_intRepeatPrevY = -1;
	
	Uri					m_imageUri;
	
	/**
	 * One of NONE, DRAG or ZOOM; only read while m_paintType is PT_MOVEZOOM.
	 */
	int mode = NONE;

	/**
	 * View state captured at ACTION_DOWN. mZoom holds the zoom minus one so that a pinch can add
	 * its ratio: a zoom of 2 gives mZoom 1, and spreading the fingers to 1.5 times their start
	 * distance gives a zoom of 2.5.
	 */
	float mZoom = 1f;
	float mX = 0f;
	float mY = 0f;

	// Points recorded for dragging and pinch zoom
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing at the second finger's down; ZOOM is entered only when it exceeds 10 px, so
	 * the pinch ratio never divides by a tiny value.
	 */
	float oldDist = 1f;
	
	boolean admobShowIsFirst = true;

	/**
	 * Time in milliseconds of the previous ACTION_DOWN in move/zoom mode, used for double-tap
	 * detection.
	 */
	long m_lastTouchDown	=	0;
	
	EffectSelectDialog effectSelectDialog = null;
	BrushSelectDialog brushSelectDialog = null;
	MenuDialog menuSelectDialog = null;
	
	PaintType m_paintType = PaintType.PT_PAINT;
	
	public InterstitialController interstitialController = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before setContentView below, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		AppBrain.init(this);
		
		interstitialController = new InterstitialController(this);
		
		FunPhotoEditorApp app = (FunPhotoEditorApp)getApplicationContext();
		
		if (m_photoEffect!=null)
		{
			m_photoEffect.Terminate();
			m_photoEffect	=	null;
		}
				
		setContentView(R.layout.main);

		LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutSurfaceAd);

		mySurfaceView = new FunSurfaceView(this);

		// Index 0 places the surface view ahead of the layout's other children.
		ll.addView(mySurfaceView, 0);
		
		FunPhotoEditorApp.AnalyticsStartActivity(this, "Painter View");

		// Increment launch counter
		SharedPreferences settings = getSharedPreferences("Photo Art Prefs", MODE_PRIVATE);
		// Read, increment and commit synchronously; a missing key counts as 0, so the first launch
		// stores 1.
		int runCount = settings.getInt("runCount", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("runCount", runCount+1);
		editor.commit();

		System.gc();
		
						
		if (app.clickBrowserButton)
		{
			// The flag is consumed here so the event is sent once per click.
			FunPhotoEditorApp.AnalyticsSendEvent(this, "Click Main menu browser button", app.buttonText, app.buttonAction, 1);
			app.clickBrowserButton = false;
		}
		
		Bitmap bitmap = null;
		Intent intent = getIntent();
		
		// A null Bundle means a fresh launch; otherwise the activity is being recreated and the
		// else branch rebuilds from saved state.
		if (savedInstanceState == null)
		{
			boolean imageLoaded	=	false;
			

			// Restore the previously saved image
			if (!imageLoaded && intent.getExtras() != null && intent.getExtras().getString("fileName") != null)
			{
				m_photoEffect	=	null;

				// Both save files are read from app-private storage, where no other app can replace
				// them.
				FileInputStream imgBuff 		= 	HelperFunctions.GetInputStream(this, "lastimage.sav", true);
				FileInputStream imgBuff2		=	HelperFunctions.GetInputStream(this, "lastimage2.sav", true);
				
				if (imgBuff != null)
				{
					try
					{
						byte bytes[] = MainMenuActivity.readFully(imgBuff);

						if (bytes.length > 0)
						{
							// The file holds a marshalled Parcel; the position is reset to 0
							// before the Bundle is read from it, and the Parcel is recycled once
							// it is no longer needed.
							Parcel inParcel = Parcel.obtain();
					
							inParcel.unmarshall(bytes, 0, bytes.length);
		
							inParcel.setDataPosition(0);
		
							Bundle b = new Bundle();
		
							b.readFromParcel(inParcel);
							inParcel.recycle();
		
							// With lastimage2.sav the effect is built from the settings plus that
							// stream; without it, from the settings alone.
							if (imgBuff2!=null)
							{
								m_photoEffect = new CPhotoEffect(this, mySurfaceView, b, imgBuff2);
								FunPhotoEditorApp.AnalyticsSendEvent(this, "New Picture", "From", "Continue v2", 1);
							}
							else
							{
								m_photoEffect = new CPhotoEffect(this, b, mySurfaceView);
								FunPhotoEditorApp.AnalyticsSendEvent(this, "New Picture", "From", "Continue", 1);
							}
		
							// Set only after an effect is built; an empty file or an exception
							// leaves it false, so the intent-based loading below still runs.
							imageLoaded	=	true;
						}
						else
							FunPhotoEditorApp.AnalyticsSendEvent(this, "New Picture", "From", "Error. SaveImage.sav length is 0", 1);
					} 
					catch (Exception e)
					{

					}
					finally
					{
						// Closed here whether the file was read, empty or unreadable.
						try { imgBuff.close(); if (imgBuff2 != null) imgBuff2.close(); } catch (IOException e) {}
					}
				}
			}

			// Otherwise load the image passed with the intent
			if (!imageLoaded && intent != null)
			{
				// Stays non-null only when the bitmap was decoded from a plain file path;
				// setBitmap needs it to re-decode at a smaller size.
				String filename = null;
				
				if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW))
				{
					app.AppBrainGetSettings();
					
					String imgPath = intent.getDataString(); // Depending on how the image was chosen at the source - this may not always be a valid URI.
					
					if (null != imgPath)
					{
						try
						{
							URI javaURI = new java.net.URI(imgPath);
							// getPath keeps only the path part of the URI string, which may not
							// name a readable file, hence the fallbacks below.
							filename = javaURI.getPath();
							
							// Three decoders are tried in order: the file path,
							// HelperFunctions.GetBitmapFromUri, then
							// MediaStore.Images.Media.getBitmap; the first non-null result wins.
							bitmap = HelperFunctions.GetBitmap(filename, true, 800);
							
							if (null == bitmap) // Test ContentResolver bitmap path next
							{
								Uri uri = Uri.parse(imgPath);
								bitmap = HelperFunctions.GetBitmapFromUri(this, uri, 800);
								if (null == bitmap) {
									bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
								}
								// The image was not read from a file path
								filename = null;
							}
							
							FunPhotoEditorApp.AnalyticsSendEvent(this, "New Picture", "From", "Action View", 1);
						} 
						catch (Exception e)
						{
						}
					}
				}
				else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND))
				{
					app.AppBrainGetSettings();
					
					Bundle extras = intent.getExtras();

					try
					{
						// Any exception in this block, such as missing extras, leaves bitmap null,
						// so the fallback further down runs.
						Uri imgPathUri = (Uri) extras.get(Intent.EXTRA_STREAM);
						
						if (null != imgPathUri)
						{
							filename = imgPathUri.getPath();
							
							bitmap = HelperFunctions.GetBitmap(filename, true, 800);
							if (null == bitmap) // Test ContentResolver bitmap path next
							{
								bitmap = HelperFunctions.GetBitmapFromUri(this, imgPathUri, 800);
								if (null == bitmap) // Test ContentResolver bitmap path next
									bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imgPathUri);
								filename = null;
							}
						}
						
						FunPhotoEditorApp.AnalyticsSendEvent(this, "New Picture", "From", "Action Send", 1);

					}
					
					catch (Exception e)
					{
					}
					
				}
				
				// Last resort: the temp file path, replaced by the "fromMainMenuFileName" extra
				// when present, decoded first as a file and then as a stream.
				if (null == bitmap)
				{
					filename = HelperFunctions.getTempFile(this).getPath();
					
					if (null != intent)
					{
						Bundle extras = intent.getExtras(); 
						if (null != extras)
						{
							String imgPath = extras.getString("fromMainMenuFileName");
							if (null != imgPath)
							{
								filename = imgPath;
								
							}
						}
					}
					
					bitmap = HelperFunctions.GetBitmap(filename, true, 800);
					if (null == bitmap){
						bitmap = HelperFunctions.GetBitmapFromStream(this,filename,true,800);
					}
					
					FunPhotoEditorApp.AnalyticsSendEvent(this, "New Picture", "From", "No Picture, Error?", 1);
				}
				
				
				// A null bitmap makes setBitmap do nothing, leaving m_photoEffect null; the button
				// handlers and onTouch check for that.
				setBitmap(bitmap, 800, filename);
			}
		} else
		{
			m_photoEffect	=	null;
			
			int i = savedInstanceState.getInt("paintType");

			// Inverse of the ordinal stored in onSaveInstanceState.
			switch (i)
			{
				case 0:
					m_paintType = PaintType.PT_PAINT;
					break;
				case 1:
					m_paintType = PaintType.PT_MOVEZOOM;
					break;
				default:
					m_paintType = PaintType.PT_ERASE;
					break;
			}
			
			// The button's label and icon are restored to match the restored mode, since the
			// layout starts in its default state.
			Button b = (Button) findViewById(R.id.buttonPaint);
			
			if (m_paintType == PaintType.PT_PAINT)
			{
				b.setText(R.string.buttonPaint);
				b.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.paint, 0, 0);
			} else if (m_paintType == PaintType.PT_ERASE)
			{
				b.setText(R.string.buttonErase);
				b.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.erase, 0, 0);
			} else if (m_paintType == PaintType.PT_MOVEZOOM)
			{
				b.setText(R.string.buttonMoveZoom);
				b.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.zoom, 0, 0);
			}
			
			// After recreation the effect is rebuilt from the state written in
			// onSaveInstanceState: the settings in the Bundle, the buffers in lastimage2.sav.
			FileInputStream imgBuff2 = HelperFunctions.GetInputStream(this, "lastimage2.sav", true);
			// The Bundle written by saveInstanceState2 supplies the settings; the stream may be
			// null if the file is absent.
			m_photoEffect = new CPhotoEffect(this, mySurfaceView, savedInstanceState, imgBuff2);
			
			FunPhotoEditorApp.AnalyticsSendEvent(this, "New Picture", "From", "Orientation Change", 1);
		}

		final Button buttonMenu = (Button) findViewById(R.id.buttonMenu);

		buttonMenu.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The effect writes its state into a throwaway Bundle before the menu opens, as
				// the back key handler does.
				if (m_photoEffect!=null)
					m_photoEffect.saveInstanceState2(new Bundle());
				
				// menuSelectDialog is created at the end of onCreate, and clicks are only
				// dispatched after onCreate returns, so it is set by now.
				if (!menuSelectDialog.isShowing())
					menuSelectDialog.show();
			}
		});

		final Button buttonPaint = (Button) findViewById(R.id.buttonPaint);
		
		buttonPaint.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Each press advances the cycle paint → erase → move/zoom → paint, updating the
				// label and icon to match.
				if (m_paintType == PaintType.PT_PAINT)
				{
					buttonPaint.setText(R.string.buttonErase);
					buttonPaint.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.erase, 0, 0);
					m_paintType = PaintType.PT_ERASE;
				} 
				else if (m_paintType == PaintType.PT_ERASE)
				{
					buttonPaint.setText(R.string.buttonMoveZoom);
					buttonPaint.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.zoom, 0, 0);
					m_paintType = PaintType.PT_MOVEZOOM;
				}
				else if (m_paintType == PaintType.PT_MOVEZOOM)
				{
					buttonPaint.setText(R.string.buttonPaint);
					buttonPaint.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.paint, 0, 0);
					m_paintType = PaintType.PT_PAINT;
				}
			}
		});

		final Button buttonEffect = (Button) findViewById(R.id.buttonEffect);
		
		buttonEffect.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (m_photoEffect!=null)
				{
					if (!effectSelectDialog.isShowing())
						effectSelectDialog.show();
				}
			}
		});

		final Button buttonBrush = (Button) findViewById(R.id.buttonBrush);
		
		buttonBrush.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!brushSelectDialog.isShowing() && m_photoEffect!=null)
				{
					// The dialog is seeded with the effect's current brush settings so it opens
					// showing them.
					brushSelectDialog.setProps(m_photoEffect.m_brushId,
							m_photoEffect.m_repeatSize, m_photoEffect.m_brushSize, m_photoEffect.m_brushAlpha);
					brushSelectDialog.SetBrush();
					brushSelectDialog.show();
				}
			}
		});
		
		mySurfaceView.setOnTouchListener(this);

		effectSelectDialog = new EffectSelectDialog(this.mySurfaceView.m_activity, this);

		brushSelectDialog = new BrushSelectDialog(this.mySurfaceView.m_activity, this);

		menuSelectDialog = new MenuDialog(this.mySurfaceView.m_activity, this);

	}
	
	public void onSaveInstanceState(Bundle myBundle)
	{
		// Written before the effect's state so the mode survives even when no effect exists.
		myBundle.putInt("paintType", this.m_paintType.ordinal());

		if (m_photoEffect!=null)
		{
			// Holds the effect's monitor while it writes into the Bundle.
			synchronized (m_photoEffect)
			{
				m_photoEffect.saveInstanceState2(myBundle);	
			}
		}
	}
	
	  @Override
	  protected void onStart() {
	    super.onStart();
	    interstitialController.onStart();
	    
	    // Shows an interstitial on start only when the controller's flag is set.
	    if (interstitialController.showInterstitialOnOpenNewPicture == true)
	    {
	    	interstitialController.Show();
	    }
	  }
	  
	 @Override
	 protected void onResume()
	 { 
	    super.onResume();
	    interstitialController.onResume();
	 }
	  
	 @Override
	  protected void onPause()
	  {
	    super.onPause();
	    interstitialController.onPause();
	  }
	  
	  @Override
	  protected void onStop()
	  {
	    super.onStop();
	    interstitialController.onStop();
	            
	    // Open dialogs are dismissed when the activity stops.
	    if (effectSelectDialog.isShowing())
	    	effectSelectDialog.dismiss();

		if (brushSelectDialog.isShowing())
			brushSelectDialog.dismiss();

		if (menuSelectDialog.isShowing())
			menuSelectDialog.dismiss();
	  }
		
	@Override
	public void onDestroy()
	{
		// Images are freed before the reference is dropped.
		if (m_photoEffect!=null)
			m_photoEffect.FreeImages();
		
		m_photoEffect	=	null;
		
		System.gc();
		
		super.onDestroy();
		
		interstitialController.onDestroy();
		
	}

	/** Determine the space between the first two fingers */
	private float spacing(WrapMotionEvent event)
	{
		// Euclidean distance between pointers 0 and 1; fingers at (0,0) and (30,40) give 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, WrapMotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// All view and stroke state below is changed while holding the surface view's lock.
		synchronized (mySurfaceView.mLock)
		{
			if (m_paintType == PaintType.PT_MOVEZOOM)
			{
				WrapMotionEvent wrapEvent = WrapMotionEvent.wrap(event);
				// ACTION_MASK strips the pointer-index bits so second-finger down and up events
				// match their cases.
				switch (wrapEvent.getAction() & MotionEvent.ACTION_MASK)
				{
				case MotionEvent.ACTION_DOWN:
	
					start.set(wrapEvent.getX(), wrapEvent.getY());
					mode = DRAG;
					mX = mySurfaceView.m_x;
					mY = mySurfaceView.m_y;
					mZoom = mySurfaceView.m_zoom - 1;
					
				    long time = System.currentTimeMillis();
		    
			    	// Double tap toggles between zoomed in and the full view
			    	if (time - m_lastTouchDown < 200)
			    	{
			    		if (mySurfaceView.m_zoom<=1)
			    			mySurfaceView.m_zoom = 5.0f;
			    		else
			    		{
			    			mySurfaceView.m_x	=	0.0f;
			    			mySurfaceView.m_y	=	0.0f;
			    			mySurfaceView.m_zoom = 1.0f;
			    		}
			    		
			    		mX = mySurfaceView.m_x;
			    		mY = mySurfaceView.m_y;
			    		mZoom = mySurfaceView.m_zoom - 1;
			    		
			    		// Clamps the offset to the range from -w/2 to w - w/2 of m_bitmapDest; a
			    		// width of 800 allows m_x from -400 to 400. The same clamp follows every
			    		// drag and pinch.
			    		float r_left	=	mySurfaceView.m_bitmapDest.width()  / 2.0f;
			    		float r_top		=	mySurfaceView.m_bitmapDest.height() / 2.0f;
			    		float r_right	=	mySurfaceView.m_bitmapDest.width() - mySurfaceView.m_bitmapDest.width() /2.0f;
			    		float r_bottom	=	mySurfaceView.m_bitmapDest.height() - mySurfaceView.m_bitmapDest.height() /2.0f;
			    		
			    		if (mySurfaceView.m_x < -r_left)
			    		{
			    			mySurfaceView.m_x = -r_left;
			    		}
			    		
			    		if (mySurfaceView.m_x > r_right)
			    		{
			    			mySurfaceView.m_x = r_right;
			    		}

			    		if (mySurfaceView.m_y < -r_top)
			    		{
			    			mySurfaceView.m_y = -r_top;
			    		}
			    		
			    		if (mySurfaceView.m_y > r_bottom)
			    		{
			    			mySurfaceView.m_y = r_bottom;
			    		}

			    		mySurfaceView.invalidate();
			    	}
			    	
			    	m_lastTouchDown = time;
			    	
			    	// Consuming the down is what makes the view deliver the rest of the gesture.
			    	return true;
	
				case MotionEvent.ACTION_UP:
	
					int xDiff = (int) Math.abs(wrapEvent.getX() - start.x);
					int yDiff = (int) Math.abs(wrapEvent.getY() - start.y);
					// A lift within 8 px of the start on both axes counts as a tap; the case then
					// falls through so the mode resets to NONE.
					if (xDiff < 8 && yDiff < 8)
					{
						mySurfaceView.performClick();
					}
	
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
	
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(wrapEvent);
					// ZOOM is entered only when the fingers are more than 10 px apart.
					if (oldDist > 10f)
					{
						midPoint(mid, wrapEvent);
						mode = ZOOM;
					}
					break;
	
				case MotionEvent.ACTION_MOVE:
	
					if (mode == DRAG)
					{
						// The finger's displacement is subtracted from the offset captured at
						// down: with mX at 0, moving 30 px right gives m_x = -30.
						mySurfaceView.m_x = mX - (wrapEvent.getX() - start.x);
						mySurfaceView.m_y = mY - (wrapEvent.getY() - start.y);
						
			    		float r_left	=	mySurfaceView.m_bitmapDest.width()  / 2.0f;
			    		float r_top		=	mySurfaceView.m_bitmapDest.height() / 2.0f;
			    		float r_right	=	mySurfaceView.m_bitmapDest.width() - mySurfaceView.m_bitmapDest.width() /2.0f;
			    		float r_bottom	=	mySurfaceView.m_bitmapDest.height() - mySurfaceView.m_bitmapDest.height() /2.0f;
			    		
			    		if (mySurfaceView.m_x < -r_left)
			    		{
			    			mySurfaceView.m_x = -r_left;
			    		}
			    		
			    		if (mySurfaceView.m_x > r_right)
			    		{
			    			mySurfaceView.m_x = r_right;
			    		}

			    		if (mySurfaceView.m_y < -r_top)
			    		{
			    			mySurfaceView.m_y = -r_top;
			    		}
			    		
			    		if (mySurfaceView.m_y > r_bottom)
			    		{
			    			mySurfaceView.m_y = r_bottom;
			    		}
	
						mySurfaceView.invalidate();
					} 
					else if (mode == ZOOM)
					{
						float newDist = spacing(wrapEvent);
						if (newDist > 10f)
						{
							// The zoom is the down-time zoom minus one plus the pinch ratio,
							// clamped to 0.5–10. Starting at zoom 1 (mZoom 0) and pinching from
							// 100 px to 200 px gives 0 + 2 = 2.
							float scale = newDist / oldDist;
							mySurfaceView.m_zoom = mZoom + scale;
							if (mySurfaceView.m_zoom > 10.0f)
								mySurfaceView.m_zoom = 10.0f;
							if (mySurfaceView.m_zoom < 0.5f)
								mySurfaceView.m_zoom = 0.5f;
							
				    		float r_left	=	mySurfaceView.m_bitmapDest.width()  / 2.0f;
				    		float r_top		=	mySurfaceView.m_bitmapDest.height() / 2.0f;
				    		float r_right	=	mySurfaceView.m_bitmapDest.width() - mySurfaceView.m_bitmapDest.width() /2.0f;
				    		float r_bottom	=	mySurfaceView.m_bitmapDest.height() - mySurfaceView.m_bitmapDest.height() /2.0f;
				    		
				    		if (mySurfaceView.m_x < -r_left)
				    		{
				    			mySurfaceView.m_x = -r_left;
				    		}
				    		
				    		if (mySurfaceView.m_x > r_right)
				    		{
				    			mySurfaceView.m_x = r_right;
				    		}

				    		if (mySurfaceView.m_y < -r_top)
				    		{
				    			mySurfaceView.m_y = -r_top;
				    		}
				    		
				    		if (mySurfaceView.m_y > r_bottom)
				    		{
				    			mySurfaceView.m_y = r_bottom;
				    		}
	
							mySurfaceView.invalidate();
						}
					}
					break;
				}
			}
			else
			{
				// The unmasked action is compared here; a lift ends the stroke by clearing all
				// previous positions to -1 and merging the painted effect.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP)
				{
						m_prevX = -1;
						m_prevY = -1;
						m_intRepeatPrevX = -1;
						m_intRepeatPrevY = -1;

						if (m_photoEffect != null)			
							m_photoEffect.MergeEffect();
						
						if (mySurfaceView!=null)
							mySurfaceView.invalidate();
				}
				else
				{	
					if (mySurfaceView==null)
						return true;
					
					if (mySurfaceView.m_bitmapDest==null)
						return true;
					
					// Converts screen points to positions relative to m_bitmapDest's top-left
					// corner.
					float objectXTouch = GetZoomedPoint(event.getX(), mySurfaceView.m_zoom, -mySurfaceView.m_bitmapDest.left);
					float objectYTouch = GetZoomedPoint(event.getY(), mySurfaceView.m_zoom, -mySurfaceView.m_bitmapDest.top);
				
					if (m_photoEffect==null)
						return true;
					
					// Scales from destination size to image size: an effect width of 800, a
					// destination width of 400 and a touch 100 px in give intX 200.
					int intX = (int)  (m_photoEffect.m_width  * objectXTouch / mySurfaceView.m_bitmapDest.width());
					int intY = (int) (m_photoEffect.m_height * objectYTouch / mySurfaceView.m_bitmapDest.height());
					
					boolean repeat = false;	
					// At the start of a stroke the previous dab is (-1,-1), so this distance is
					// measured from that point.
					Vector2D distanceVector = new Vector2D(intX - m_intRepeatPrevX, intY - m_intRepeatPrevY);
			
					if (distanceVector.GetLength() < m_photoEffect.m_repeatSize)
						repeat=true;
					
					// Paint only once the touch has moved at least the brush repeat distance
					if (!repeat)
					{		
						// A direction exists only after a previous touch in the stroke; the first
						// touch paints with a zero vector.
						int xDirection = 0;
						int yDirection = 0;
						if (m_prevX >= 0)
						{
							xDirection = intX - m_intRepeatPrevX;
							yDirection = intY - m_intRepeatPrevY;
						}

						Vector2D startVector = new Vector2D(intX, intY);
						Vector2D directionVector = new Vector2D(xDirection, yDirection);

						double len = directionVector.GetLength();
						
						// The direction is shortened by the repeat size: a move of 25 px with
						// m_repeatSize 10 yields a vector of length 15.
						directionVector.Normalize();
						directionVector.Mul((float) len - m_photoEffect.m_repeatSize);
						
						// PaintAlpha returns where painting ended, which becomes the anchor for
						// the next repeat-distance test.
						Vector2D newPos = m_photoEffect.PaintAlpha(startVector, directionVector, m_paintType, false);
						
						m_intRepeatPrevX = (int)newPos.m_posX;
						m_intRepeatPrevY = (int)newPos.m_posY;
					}
				
					// Updated even when no dab was painted, so later moves in the stroke still get
					// a direction.
					m_prevX = objectXTouch;
					m_prevY = objectYTouch;
				
					mySurfaceView.invalidate();
				}
			}
		}
		
		return true;
	}
	
	@Override
	   public boolean onKeyDown(int keyCode, KeyEvent event) {
	       if (keyCode == KeyEvent.KEYCODE_MENU) {
	           // Opens a new MenuDialog instance rather than reusing menuSelectDialog.
	           new MenuDialog(this, this).show();
	           
	           return true;
	       }

	       if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	   // The interstitial may consume the back press; if it does not, the effect's state
	    	   // is saved before the default handling runs.
	    	   if (interstitialController.onBackPressed())
	    		   return true;
	    	   
	    	   if (m_photoEffect!=null){
	    		   m_photoEffect.saveInstanceState2(new Bundle());
	    	   }
	       }

	       return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns pt shifted by edge: pt 150 with edge -50 gives 100.
	 */
	float GetZoomedPoint(float pt, float zoom, float edge)
	{
		pt = edge + pt;
		return pt;
	}
	
	/**
	 * Scales the longer side down to at most maxSize, keeping the aspect ratio, then builds a new
	 * CPhotoEffect on a mutable copy and gives that copy to the view. On OutOfMemoryError it frees
	 * the intermediates and retries one size smaller. A null bitmap does nothing.
	 */
	private void setBitmap (Bitmap bitmap, int maxSize, String filename)
	{
    	if (bitmap != null)
    	{
    		Bitmap bitmap2 = null;
    		Bitmap bitmap3 = null;
    		
    		try
    		{	
	    		if (bitmap.getWidth() > bitmap.getHeight())
	    		{

	    			// When the longer side is over twice maxSize and a file path is known, the
	    			// image is re-decoded from the file at maxSize to save memory before scaling.
	    			if (bitmap.getWidth() > maxSize * 2 && filename!=null)
	    			{
	    				bitmap.recycle();
	    				bitmap = null;
	    				System.gc();
	    				bitmap = HelperFunctions.GetBitmap(filename, true, maxSize);
		    		}
	    			// Landscape case: 1000×500 with maxSize 800 gives a ratio of 0.5 and a result
	    			// of 800×400. Smaller images are not enlarged because of the min.
	    			float scaleRatio = (float)bitmap.getHeight() / bitmap.getWidth();
	    			int resizeWidth = Math.min(bitmap.getWidth(), maxSize);
	    			bitmap2 = Bitmap.createScaledBitmap(bitmap, resizeWidth, (int) (resizeWidth * scaleRatio), true);
	    		}
	    		else
	    		{
	    			if (bitmap.getHeight() > maxSize * 2 && filename!=null)
	    			{
	    				bitmap.recycle();
	    				bitmap = null;
	    				System.gc();
	    				bitmap = HelperFunctions.GetBitmap(filename, true, maxSize);
		    		}
	    			// Portrait case: 500×1000 with maxSize 800 gives a ratio of 2, height 800 and
	    			// width 400.
	    			float scaleRatio = (float)bitmap.getHeight() / bitmap.getWidth();
	    			int resizeHeight = Math.min(bitmap.getHeight(), maxSize);
	    			bitmap2 = Bitmap.createScaledBitmap(bitmap, (int) (resizeHeight/scaleRatio), resizeHeight, true);
	    		}
	    			    		
	    		// Only a mutable bitmap is passed on. An immutable one is copied and the original
	    		// recycled, unless it is the source itself (a picture that already fits), which a
	    		// retry still needs.
	    		if (bitmap2.isMutable())
	    		{
	    			bitmap3 = bitmap2;
	    		}
	    		else
	    		{
	    			bitmap3 = bitmap2.copy(bitmap2.getConfig(), true);
	    			
	    			if (bitmap2 != bitmap)
	    				bitmap2.recycle();
	    			
	    			bitmap2	=	null;
		    		System.gc();
	    		}
	    			    		    		
	    		// The old effect reference is dropped before the new one is allocated.
	    		m_photoEffect	=	null;
	    		
	    		System.gc();
	    		
	    		m_photoEffect = new CPhotoEffect(this, bitmap3);
	    		mySurfaceView.setBitmap(bitmap3);
	    					    		
	    		// Analytics record whether the first size worked or a downgraded one was needed.
	    		if (800 == maxSize)	
	    			FunPhotoEditorApp.AnalyticsSendEvent(this, "Set Bitmap", "Original", Integer.toString(maxSize), 1);
	    		else
	    			FunPhotoEditorApp.AnalyticsSendEvent(this, "Set Bitmap", "Downgrade", "800 -> " + maxSize, 1);
	    		
	    		return;
    		}
    		catch (OutOfMemoryError ex)
    		{
    			m_photoEffect	=	null;
    			
	    		// Free memory
				if (bitmap3!=null)
					bitmap3.recycle();
				
				bitmap3 = null;
				
				// The source is kept for the retry below.
				if (bitmap2!=null && bitmap2!=bitmap)
				{
					bitmap2.recycle();
				}
				
				bitmap2 = null;
									
				System.gc();
				
				// Retry with the next smaller size
				int newMaxSize = 1;
				
				if		(maxSize > 1600)	{newMaxSize	=	1600;}
				else if	(maxSize > 1366)	{newMaxSize	=	1366;}
				else if (maxSize > 1280)	{newMaxSize	=	1280;}
				else if (maxSize > 1024)	{newMaxSize	=	1024;}
				else if (maxSize > 800)		{newMaxSize	=	800;}
				else if (maxSize > 640)		{newMaxSize	=	640;}
				else if (maxSize > 512)		{newMaxSize	=	512;}
				else if (maxSize > 400)		{newMaxSize	=	400;}
				else if (maxSize > 320)		{newMaxSize	=	320;}
				else if (maxSize > 160)		{newMaxSize	=	160;}
				else
				{
					FunPhotoEditorApp.AnalyticsSendEvent(this, "Set Bitmap", "Failed", "Original: 800", 1);
					return;
				}
				
				// The original bitmap was kept for this call, and the recursion stops at the
				// bottom of the ladder.
				setBitmap(bitmap, newMaxSize, filename);
    		}
    	}
	}
	
		
	/**
	 * Inserts a JPEG row into the external images table describing an existing file. The bucket id
	 * is the hash of the lowercased parent path, the size is read from the file, the location is
	 * added only when non-null, and "_data" holds the path. Returns the URI from insert.
	 */
	Uri saveMediaEntry(String imagePath,String title,String displayName,String description,
			long dateTaken,int orientation,Location loc)
	{
	    Uri imageUri = null;
	    ContentValues values = new ContentValues();

	    values.put(MediaStore.Images.ImageColumns.TITLE,title);
	    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME,displayName);
	    values.put(MediaStore.Images.ImageColumns.DESCRIPTION,description);
	    values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateTaken);
	    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
	    values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken);
	    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	    values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);

	    File f=new File(imagePath);
	    File parent = f.getParentFile();

	    String path = parent.toString().toLowerCase();
	    String name = parent.getName().toLowerCase();

	    values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
	    values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
	    values.put(MediaStore.Images.ImageColumns.SIZE,f.length());
	    
	    if (loc!=null) {
	        values.put(MediaStore.Images.ImageColumns.LATITUDE, loc.getLatitude());
	        values.put(MediaStore.Images.ImageColumns.LONGITUDE, loc.getLongitude());
	    }

	    values.put("_data", imagePath);

	    ContentResolver cr = getContentResolver();
	    imageUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    
	    return imageUri;
	}
		
	/**
	 * Writes the bitmap as a JPEG temp file.
	 * 
	 * @param bitmap the image to write
	 * @return the FileProvider URI of the file, or null on failure
	 */
	public Uri SaveTempFile(Bitmap bitmap)
	{
		File tempFile = null;
		
		// App-specific pictures directory; createTempFile adds a unique part between the
		// "PhotoArt" prefix and ".jpg".
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // create a temporary file
        // (give custom prefix and extension)
        try {
			tempFile = File.createTempFile("PhotoArt", ".jpg", dir );
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if (null == tempFile)
			return null;
		
		FileOutputStream stream = null;
      
		try
		{
			stream = new FileOutputStream(tempFile);
		} 
		catch (Exception e)
		{
			return null;
		}
		
		Uri tempFileUri = null;
		try
		{
			// Quality 90. A URI is produced only when compression succeeds; any exception,
			// including one from getUriForFile, leaves the result null.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)==true)
			{
				stream.flush();

				stream.close();
				
				String authority = "com.quadavel.photoeditor.fileprovider";
				tempFileUri = FileProvider.getUriForFile(this, authority, tempFile);
			}
			else
			{
				stream.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try { stream.close(); } catch (IOException e2) {}
		}
		
		
	
		return tempFileUri;
	
	}
	
	public Uri SaveFile(Bitmap bitmap)
	{
		// One timestamp is used for the added, taken and modified columns.
		long dateTaken = System.currentTimeMillis();
		Uri imageUri		=	null;
				
		Date now = new Date();
		// Locale.US keeps the digits in the file name ASCII regardless of the device locale.
		SimpleDateFormat format = new SimpleDateFormat("MMddyyyyHHmmss", Locale.US);
		StringBuilder nowTime = new StringBuilder(format.format(now));
		String filename = Environment.getExternalStorageDirectory() + "/" +  HelperFunctions.GetAppDir() + "/PhotoArt_" + nowTime + ".jpg";
		
		
		FileOutputStream stream = null;
		
		try
		{
			stream = new FileOutputStream(filename);
		} 
		catch (Exception e)
		{

		}
		
		try
		{
			// If the file could not be opened, the bitmap goes through MediaStore.insertImage
			// instead, and its returned string is parsed as the URI.
			if (	stream == null)
			{	
				imageUri	=	Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, HelperFunctions.GetAppName(),HelperFunctions.GetAppName()+" Image"));
			}
			else if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)==true)
			{
				stream.flush();

				stream.close();

				// Only after a successful write is the file registered, with orientation 0 and no
				// location.
				imageUri = saveMediaEntry(filename,HelperFunctions.GetAppName(),HelperFunctions.GetAppName(),"created by "+HelperFunctions.GetAppName(),dateTaken,0,null);
				
			}
			else
			{
				stream.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (stream != null)
				try { stream.close(); } catch (IOException e2) {}
		}
	
		return imageUri;
	
	}
}
