/*
 * Shows a dialog for picking a brush image from a grid of asset files and setting its opacity,
 * size and repeat spacing, with a live preview. Any change to a control updates the matching field
 * and calls SetBrush, which reloads the asset, scales it to mSize, applies mAlpha through
 * SetBrushAlpha and hands the result to the preview view. OK passes the finished bitmap and
 * settings to the activity's photo effect and closes the dialog. setProps lets a caller restore
 * earlier settings, and it must run after construction because it reads the seek bars from the
 * inflated layout.
 */
package com.quadavel.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.IOException;
import java.io.InputStream;

public class BrushSelectDialog extends Dialog {

	/**
	 * Activity that owns the dialog; it provides the assets and receives the chosen brush on OK.
	 */
	FunPhotoEditorActivity m_activity;
	/**
	 * Grid position of the chosen brush, used as an index into ImageAdapter.mAssetFileNames.
	 */
	int m_selectedBrushId;
	/**
	 * Unfaded brush at the current size, kept so that opacity can be reapplied from the asset's
	 * own alpha each time.
	 */
	Bitmap mOrigBrush;
	/**
	 * Scaled and faded brush that is previewed and handed over on OK.
	 */
	Bitmap mBrush;
	/**
	 * Opacity from 0 to 255, where 255 keeps the asset's alpha unchanged.
	 */
	int mAlpha;
	int mSize;
	BrushSurfaceView mSurfaceView;
	int mRepeatSize;
	public BrushSelectDialog(FunPhotoEditorActivity activity, Context context) {
		super(context);
		m_activity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.brushselectdialog);
		GridView gridviewBrushes = (GridView)findViewById(R.id.gridViewBrushes);
		gridviewBrushes.setAdapter(new ImageAdapter(context));
		gridviewBrushes.refreshDrawableState();
		LinearLayout brushSelectDialogLayout = (LinearLayout)findViewById(R.id.linearLayout1);
		// The preview is 256 by 128 pixels and goes at index 1 of the layout; BrushSurfaceView
		// centres its drawing on the same size.
		mSurfaceView = new BrushSurfaceView(getContext());
		brushSelectDialogLayout.addView(mSurfaceView,1);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mSurfaceView.getLayoutParams();
		params.width = 256;
		params.height = 128;
		params.gravity = Gravity.CENTER_HORIZONTAL;
		mSurfaceView.setLayoutParams(params);
		mRepeatSize = 1;
		mAlpha = 255;
		mSize = 64;
		m_selectedBrushId = 0;
		// Builds the first brush from defaults: grid item 0, 64 by 64 pixels, full opacity, repeat
		// 1.
		SetBrush();
		gridviewBrushes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				m_selectedBrushId = position;
				SetBrush();
			}
		});
		SeekBar seekBarAlpha = (SeekBar)findViewById(R.id.seekBarOpacity);
		
		seekBarAlpha.setProgress(mAlpha);
		
		seekBarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			// Settings are read only when the drag ends, so each gesture reloads and rescales the
			// asset only once.
			public void onStopTrackingTouch(SeekBar seekBar) {
				mAlpha = seekBar.getProgress();
				SetBrush();
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			}
		});
		SeekBar seekBarSize = (SeekBar)findViewById(R.id.seekBarSize);
		// Progress is size minus one, so progress 0 means a 1-pixel brush and the default 64 sits
		// at progress 63.
		seekBarSize.setProgress(mSize-1);
		seekBarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				mSize = seekBar.getProgress()+1;
				SetBrush();
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			}
		});
		SeekBar seekBarRepeat = (SeekBar)findViewById(R.id.seekBarRepeatSize);
		seekBarRepeat.setProgress(mRepeatSize-1);
		seekBarRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				mRepeatSize = seekBar.getProgress()+1;
				SetBrush();
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			}
		});
		Button okButton = (Button) findViewById(R.id.buttonOK);

		okButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				m_activity.m_photoEffect.SetBrush(mBrush, m_selectedBrushId,
						mRepeatSize, mAlpha);
				dismiss();
			}
		});
	}
	public void SetBrushAlpha(int alpha)
	{
		int i;
		// Scales each pixel's alpha by alpha/255, starting from mOrigBrush so that repeated calls
		// never fade twice; for example, with alpha 128 an asset alpha of 200 becomes
		// (int)(200*0.502), which is 100. Colour channels come from mBrush. This relies on both
		// bitmaps having the same dimensions, which SetBrush ensures.
		float opacity = (float)alpha/255;
		int[] originalPixels = new int[mOrigBrush.getWidth()*mOrigBrush.getHeight()];
		int[] newPixels = new int[mBrush.getWidth()*mBrush.getHeight()];
		mOrigBrush.getPixels(originalPixels, 0, mOrigBrush.getWidth(),0,0,mOrigBrush.getWidth(),mOrigBrush.getHeight());
		mBrush.getPixels(newPixels, 0, mBrush.getWidth(),0,0,mBrush.getWidth(),mBrush.getHeight());
		mAlpha = alpha;
		for(i=0;i<mOrigBrush.getWidth()*mOrigBrush.getHeight();i++)
		{
			// Scale the original pixel alpha by the chosen opacity
			newPixels[i] = Color.argb(
					(int)(Color.alpha(originalPixels[i])*opacity), Color.red(newPixels[i]),
					Color.green(newPixels[i]), Color.blue(newPixels[i]));
		}
		mBrush.setPixels(newPixels, 0, mBrush.getWidth(),0,0,mBrush.getWidth(),mBrush.getHeight());
		
	}
	/**
	 * Applies stored settings to the fields and seek bars, then rebuilds the brush; size and
	 * repeat are stored as progress plus one.
	 */
	public void setProps(int selectedBrush, int repeatSize,int size,int alpha)
	{
		m_selectedBrushId = selectedBrush;
		mRepeatSize = repeatSize;
		mSize = size;
		mAlpha = alpha;
		SeekBar seekBarAlpha = (SeekBar)findViewById(R.id.seekBarOpacity);
		seekBarAlpha.setProgress(mAlpha);
		SeekBar seekBarSize = (SeekBar)findViewById(R.id.seekBarSize);
		seekBarSize.setProgress(mSize-1);
		SeekBar seekBarRepeat = (SeekBar)findViewById(R.id.seekBarRepeatSize);
		seekBarRepeat.setProgress(mRepeatSize-1);
		SetBrush();
	}
	/**
	 * Decodes the selected asset again on every call. If opening it throws IOException, the stack
	 * trace is printed and mOrigBrush keeps its earlier bitmap.
	 */
	public void SetBrush()
	{
		try {
			InputStream stream = m_activity.getAssets().open(ImageAdapter.mAssetFileNames[m_selectedBrushId]);
			mOrigBrush = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//no need to stretching the image if it the same size
		if((mSize == mOrigBrush.getWidth()) && (mSize == mOrigBrush.getHeight()))
		{
			mBrush = mOrigBrush.copy(mOrigBrush.getConfig(), true);
		}
		else
		{
			// After scaling, mOrigBrush is replaced by an immutable copy of the scaled bitmap, so
			// it matches mBrush pixel for pixel for SetBrushAlpha.
			mBrush = Bitmap.createScaledBitmap(mOrigBrush,mSize ,mSize, true);
			mOrigBrush.recycle();
			mOrigBrush = mBrush.copy(mBrush.getConfig(), false);
		}
		SetBrushAlpha(mAlpha);
		mSurfaceView.SetBitmap(mBrush, mRepeatSize);
		mSurfaceView.invalidate();
	}
	
}
