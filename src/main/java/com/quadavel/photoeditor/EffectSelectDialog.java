/*
 * Shows a dialog where the user picks a photo effect from a horizontal list, tunes it with sliders
 * or a colour picker, and previews it on a downscaled copy of the activity's merged image. Each
 * onStart resets the selection to ET_NORMAL, rebuilds the preview bitmap and fills the two
 * 3-bytes-per-pixel preview buffers. List taps, slider releases and colour changes update the
 * selection fields, then call ShowPreviewImage, which re-runs the effect on the preview. The two
 * apply buttons pass those same fields to m_photoEffect.SetSelectedEffect on a background thread
 * that holds the m_photoEffect lock.
 */
package com.quadavel.photoeditor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

public class EffectSelectDialog extends Dialog 
{
	/**
	 * Unprocessed preview pixels, 3 bytes per pixel, assigned from m_photoEffect in onStart; set
	 * to null when an apply button is pressed.
	 */
	byte imageOriginal[];
	/**
	 * Working preview buffer: it is refilled from imageOriginal before each render, processed in
	 * place, then copied into m_previewBitmap.
	 */
	byte imageFiltered[];
	
	EffectArrayAdapter effectAdapter;
	FunPhotoEditorActivity m_activity;
	
	HorizontalListView m_listView;
	/**
	 * selectedEffectIndex is the list position; selectedEffectID is the effect constant that
	 * CPhotoEffect maps that position to.
	 */
	int selectedEffectIndex=0;
	int selectedEffectID=0;
	
	EffectSurfaceView m_effectSurfaceView;
	LinearLayout m_propertiesLayout;
	
	/**
	 * Nothing in this class changes this from 0, so the preview takes the plain copy branch unless
	 * other code sets it.
	 */
	int m_multiplyType=0;
	
	/**
	 * Slider values normalised to 0..1 as progress/max, passed in order to Process and
	 * SetSelectedEffect; for example Brightness at 50 of 100 gives 0.5.
	 */
	float m_variable1;
	float m_variable2;
	float m_variable3;
	float m_variable4;
	
	int m_color;
	ColorPickerView m_colorPickerView;
	
	/**
	 * Downscaled copy of the merged bitmap, also drawn by m_effectSurfaceView; recycled in onStop
	 * and recreated in onStart.
	 */
	Bitmap m_previewBitmap;
	/**
	 * Created on the first apply and reused afterwards.
	 */
	ProgressDialog m_progressDialog;
	
	public EffectSelectDialog(FunPhotoEditorActivity activity,Context context) 
	{
		super(context);
		
		m_activity=activity;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		List<String> effectNames = new ArrayList<String>(); 
		for(int i=0;i<CPhotoEffect.ET_EFFECT_COUNTS;i++)
		{
			effectNames.add(CPhotoEffect.GetEffectName(i));
		}  
		
		effectAdapter = new EffectArrayAdapter(context,android.R.layout.simple_list_item_1,effectNames);
			
		setContentView(R.layout.listview);
			
		m_listView = (HorizontalListView) findViewById(R.id.listviewEffect); 
		m_listView.setAdapter(effectAdapter); 
			
		m_effectSurfaceView = new EffectSurfaceView(this.getContext());
		
		LinearLayout linearLayoutProperties = (LinearLayout) this.findViewById(R.id.linearLayoutProperties);
        // The layout takes one of two forms: if linearLayoutProperties exists, the preview and the
        // scrolling controls share it with equal weight; otherwise a new vertical layout is placed
        // above the list, and the controls get weight 2 against the preview's 1.
        if(linearLayoutProperties!=null)
        {        
        	linearLayoutProperties.addView(m_effectSurfaceView);
            
            // addView gives the child default LinearLayout params, which is why this cast works;
            // reading them before addView would return null.
            LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) m_effectSurfaceView.getLayoutParams();
            params.weight=1;
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            
            m_effectSurfaceView.setLayoutParams(params);
            
            ScrollView scrollView=new ScrollView(this.getContext());
            linearLayoutProperties.addView(scrollView);
            
            LinearLayout.LayoutParams params1= (LinearLayout.LayoutParams) scrollView.getLayoutParams();
            params1.width = LayoutParams.MATCH_PARENT;
            params1.height = LayoutParams.WRAP_CONTENT;
            params1.weight = 1;
            params1.gravity = Gravity.CENTER;
            scrollView.setLayoutParams(params1);        
            
            m_propertiesLayout=new LinearLayout(this.getContext());
            m_propertiesLayout.setOrientation(LinearLayout.VERTICAL);
            m_propertiesLayout.setPadding(20, 0, 20, 0);
            scrollView.addView(m_propertiesLayout);
            
        }
        else
        {
        	RelativeLayout relativeLayout = (RelativeLayout) this.findViewById(R.id.relativeLayoutEffect);
        	LinearLayout linearLayout=new LinearLayout(this.getContext());
        	linearLayout.setOrientation(LinearLayout.VERTICAL);
            
            RelativeLayout.LayoutParams p= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            p.addRule(RelativeLayout.ABOVE,R.id.listviewEffect);
          
            relativeLayout.addView(linearLayout,p);
                                
	        linearLayout.addView(m_effectSurfaceView);
            
            LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) m_effectSurfaceView.getLayoutParams();
            params.weight=1;
            params.width = LayoutParams.MATCH_PARENT;
            
            m_effectSurfaceView.setLayoutParams(params);
            
            ScrollView scrollView=new ScrollView(this.getContext());
            linearLayout.addView(scrollView);
            
            LinearLayout.LayoutParams params1= (LinearLayout.LayoutParams) scrollView.getLayoutParams();
            params1.width = LayoutParams.MATCH_PARENT;
            params1.height = LayoutParams.MATCH_PARENT;
            params1.weight = 2;
            params1.gravity = Gravity.CENTER;
            scrollView.setLayoutParams(params1);        
            
            m_propertiesLayout=new LinearLayout(this.getContext());
            m_propertiesLayout.setOrientation(LinearLayout.VERTICAL);
            m_propertiesLayout.setPadding(20, 0, 20, 0);
            scrollView.addView(m_propertiesLayout);           
        }
        
		// One picker is reused: SetPropertyWindow re-adds it whenever a colour effect is selected,
		// and each colour change re-renders the preview.
		m_colorPickerView =new ColorPickerView(m_activity);

		m_colorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() 
		{
			@Override
			public void onColorChanged(int color)
			{
				m_color=color;
				ShowPreviewImage();
			}
		});        

		Button button = (Button) this.findViewById(R.id.buttonApplyFull);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// With imageFiltered null, ShowPreviewImage skips rendering until onStart assigns
				// the buffers again, so colour or slider events after apply do nothing.
				imageOriginal=null;
				imageFiltered=null;
				
				if(m_progressDialog==null)
				{
					m_progressDialog=ProgressDialog.show(EffectSelectDialog.this.getContext(),"","Processing Image...");
				}
				else
				{
					m_progressDialog.show();
				}
				
				// The lock on m_photoEffect keeps this apply from running alongside other code
				// that locks the same object; the field values are read when the thread runs.
				new Thread()
		        {
		            public void run() 
		            {
		                synchronized (m_activity.m_photoEffect) 
		                {
		                	
		            		// This button passes true and repaints mySurfaceView with
		            		// postInvalidate, which may be called off the UI thread; the
		            		// paint-mode button passes false and does not repaint.
		            		m_activity.m_photoEffect.SetSelectedEffect(selectedEffectID,m_color,m_variable1,m_variable2,m_variable3,m_variable4, true,m_multiplyType);
		            		
		            		m_activity.mySurfaceView.postInvalidate();
		            		
		            		if(m_progressDialog!=null)
		        			{
		        				m_progressDialog.dismiss();
		        			}
		            		
		            		EffectSelectDialog.this.dismiss();
		                }
		            }
		            
		        }.start();
		        
		        // The interstitial is requested right after the thread starts, not after
		        // processing ends.
		        if(m_activity.interstitialController.showInterstitialOnNewEffect)
				{
					m_activity.interstitialController.Show();
				}
			}    			
		});
		
		button = (Button) this.findViewById(R.id.buttonApplyPaintMode);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				imageOriginal=null;
				imageFiltered=null;
				
				if(m_progressDialog==null)
				{
					m_progressDialog=ProgressDialog.show(EffectSelectDialog.this.getContext(),"","Processing Image...");
				}
				else
				{
					m_progressDialog.show();
				}
				
				new Thread()
		        {
		            public void run() 
		            {
		                synchronized (m_activity.m_photoEffect) 
		                {
		                	m_activity.m_photoEffect.SetSelectedEffect(selectedEffectID,m_color,m_variable1,m_variable2,m_variable3,m_variable4, false,m_multiplyType);
		            		
		            		if(m_progressDialog!=null)
		        			{
		        				m_progressDialog.dismiss();
		        			}
		            		
		            		EffectSelectDialog.this.dismiss();
		                }
		            }
		            
		        }.start();
		        
		        if(m_activity.interstitialController.showInterstitialOnNewEffect)
				{
					m_activity.interstitialController.Show();
				}
			}    			
		});
			
		
		// SetPropertyWindow must run before ShowPreviewImage, because AddSeekBar resets the
		// variables to the new effect's slider defaults; otherwise the preview would use the
		// previous effect's values.
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()  
		{  
		    public void onItemClick(AdapterView<?> o, View item, int position, long id)
		    {   
		    	EffectArrayAdapter adapter=(EffectArrayAdapter) m_listView.getAdapter();
		    	adapter.selected=position;
		    	m_listView.invalidate();
		    	
		      	SetListViewIcons(item);
		      	
		      	selectedEffectIndex=position;
		      	selectedEffectID = CPhotoEffect.GetEffectInEffectDialog(selectedEffectIndex);
		      	
		      	SetPropertyWindow();
		      	
		      	ShowPreviewImage();
		      	
		    }  
		});  
			
		// During construction m_previewBitmap and imageFiltered are still null, so only the
		// controls are built and no preview is rendered.
		SetPropertyWindow();
		ShowPreviewImage();
	}
	
	@Override
	protected void onStart()
	{
		 super.onStart();
		 ResetListViewIcons();
		 
		 // Every time the dialog is shown it starts from ET_NORMAL with the photo effect's current
		 // colour, whatever was selected last time.
		 m_color=m_activity.m_photoEffect.m_color;
		 selectedEffectID = CPhotoEffect.ET_NORMAL;
		 selectedEffectIndex = CPhotoEffect.GetEffectPosInEffectDialog(selectedEffectID);
		 effectAdapter.selected=selectedEffectIndex;
		 m_listView.scrollTo(0);
		 // Setting the adapter again makes the list rebuild its item views from effectAdapter.selected.
		 m_listView.setAdapter(effectAdapter);
		 
		 m_colorPickerView.setColor(m_color);
		 
		 Bitmap bitmap = m_activity.m_photoEffect.GetMergedBitmap();
		 
		 if(m_previewBitmap!=null)
		 {
			 m_previewBitmap.recycle();
			 m_previewBitmap=null;
		 }
		 // Requests garbage collection after recycling and before allocating the new scaled
		 // bitmap.
		 System.gc();
		 m_previewBitmap = Bitmap.createScaledBitmap(bitmap, m_activity.m_photoEffect.m_previewBitmapWidth, m_activity.m_photoEffect.m_previewBitmapHeight,true);
		
		 imageOriginal=m_activity.m_photoEffect.m_previewImageOriginal;
		 imageFiltered = m_activity.m_photoEffect.m_previewImageFiltered;
		 
		 // The scaled pixels are written into imageFiltered and then copied to imageOriginal, so
		 // both start equal; a 200×150 preview copies 90000 bytes, and both arrays must be at
		 // least that long.
		 CPhotoEffect.CopyPixels(m_previewBitmap, imageFiltered, m_previewBitmap.getWidth(), m_previewBitmap.getHeight());
		 
	     System.arraycopy(imageFiltered,0, imageOriginal, 0, m_previewBitmap.getWidth()*m_previewBitmap.getHeight()*3);
	     
	     // The view keeps the same Bitmap object, so later writes into m_previewBitmap show up
	     // after its invalidate.
	     m_effectSurfaceView.SetBitmap(m_previewBitmap);
	     
		 // For ET_NORMAL no branch in SetPropertyWindow adds controls, and the preview copies
		 // pixels from startImage.
		 SetPropertyWindow();
		 ShowPreviewImage();
	}
	
	@Override
	protected void onStop()
	{
		// After this, ShowPreviewImage does nothing until onStart builds a new bitmap.
		m_previewBitmap.recycle();
		m_previewBitmap = null;
		
		System.gc();
		
		super.onStop();
		if(m_progressDialog!=null)
		{
			m_progressDialog.dismiss();
		}
	}
	
	/**
	 * Adds a caption and a slider for one of the variables 1 to 4 and stores the starting value at
	 * once, so defaults apply before any touch. A variableNum outside 1..4 shows a slider that
	 * sets nothing. Example: Flip with max 3 gives 0, 1/3, 2/3 or 1.
	 */
	public void  AddSeekBar(String caption,int progress,int max,int variableNum)
	{
		TextView textViewCaption = new TextView(this.getContext());
		textViewCaption.setText(caption);
		m_propertiesLayout.addView(textViewCaption);				
		
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) textViewCaption.getLayoutParams();
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER_HORIZONTAL;
		
		textViewCaption.setLayoutParams(params);   
		
		SeekBar seekBarVariable = new SeekBar(this.getContext());
		seekBarVariable.setMax(max);
		seekBarVariable.setProgress(progress);
		
		if(variableNum==1)
		{
			m_variable1=(float)seekBarVariable.getProgress()/max;	
		}
		else if(variableNum==2)
		{
			m_variable2=(float)seekBarVariable.getProgress()/max;
		}
		else if(variableNum==3)
		{
			m_variable3=(float)seekBarVariable.getProgress()/max;	
		}
		else if(variableNum==4)
		{
			m_variable4=(float)seekBarVariable.getProgress()/max;
		}
		
		// The value updates and the preview re-renders only when a touch ends; onProgressChanged
		// is empty, so dragging does not reprocess.
		seekBarVariable.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	     @Override
	     public void onStopTrackingTouch(SeekBar seekBar) 
	     {
	    	 if(variableNum==1)
	 		 {
	 			 m_variable1=(float)seekBar.getProgress()/max;
	 		 }
	 		 else if(variableNum==2)
	 		 {
	 			 m_variable2=(float)seekBar.getProgress()/max;
	 		 }
	 		 else if(variableNum==3)
	 		 {
	 			 m_variable3=(float)seekBar.getProgress()/max;
	 		 }
	 		 else if(variableNum==4)
	 		 {
	 			 m_variable4=(float)seekBar.getProgress()/max;
	 		 }
	 	 
	 		 ShowPreviewImage();
	     }

	 	 @Override
	     public void onStartTrackingTouch(SeekBar arg0) 
	     {
	 		 
	     }
	 	   @Override
	       public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
	 	   {
	           
	       }});
		
		m_propertiesLayout.addView(seekBarVariable);
		
		// These params exist only after addView, as in the constructor.
		LinearLayout.LayoutParams params2=(LinearLayout.LayoutParams) seekBarVariable.getLayoutParams();
		params2.width = LayoutParams.MATCH_PARENT;
		params2.height = LayoutParams.WRAP_CONTENT;
		
		seekBarVariable.setPadding(0,0, 0, 0);
		
		seekBarVariable.setLayoutParams(params2); 
		
	}
	
	
	/**
	 * Only the list's currently attached children are visited: the tapped item turns blue and the
	 * rest grey.
	 */
	void SetListViewIcons(View item)
	{
	 	for (int i = 0; i < m_listView.getChildCount(); i++) 
		{ 
			View view = m_listView.getChildAt(i);
			if(view==item)
			{
				LinearLayout linearLayoutItem = (LinearLayout)view.findViewById(R.id.linearLayoutItem);
				
				if(linearLayoutItem!=null)
				{
					linearLayoutItem.setBackgroundColor(Color.rgb(0, 0, 255));
				}
			}
			else
			{
				LinearLayout linearLayoutItem = (LinearLayout)view.findViewById(R.id.linearLayoutItem);
				if(linearLayoutItem!=null)
				{
					linearLayoutItem.setBackgroundColor(Color.rgb(136, 136, 136));
				}
			}
		} 
	}
	
	/**
	 * Sets every attached item back to the unselected grey before onStart reselects the normal
	 * effect.
	 */
	void ResetListViewIcons()
	{
	 	for (int i = 0; i < m_listView.getChildCount(); i++) 
		{ 
			View view = m_listView.getChildAt(i);
			
			LinearLayout linearLayoutItem = (LinearLayout)view.findViewById(R.id.linearLayoutItem);
			if(linearLayoutItem!=null)
			{
				linearLayoutItem.setBackgroundColor(Color.rgb(136, 136, 136));
			}
		} 
	}
		
	public void SetPropertyWindow()
	{
		// Controls are rebuilt from scratch on every selection; effects with no branch below, such
		// as ET_NORMAL, get none and keep the previous variable values.
		m_propertiesLayout.removeAllViews();
		
		// tint, solid colour and colorize take a colour instead of sliders
		if(selectedEffectID==CPhotoEffect.ET_TINT || selectedEffectID==CPhotoEffect.ET_SOLID_COLOR || selectedEffectID==CPhotoEffect.ET_COLORIZE)
		{
			m_propertiesLayout.addView(m_colorPickerView);
			
			LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) m_colorPickerView.getLayoutParams();
			params.gravity=Gravity.CENTER;
			
			m_colorPickerView.setLayoutParams(params);
		}
		else if(selectedEffectID==CPhotoEffect.ET_BRIGHTNESSCONTRAST)
		{
			AddSeekBar("Brightness",50,100,1);
			AddSeekBar("Contrast",50,100,2);
		}
		else if(selectedEffectID==CPhotoEffect.ET_SATURATE)
		{
			AddSeekBar("Saturate",50,100,1);
		}
		else if(selectedEffectID==CPhotoEffect.ET_EXPOSURE)
		{
			AddSeekBar("Exposure",50,100,1);
		}
		else if(selectedEffectID==CPhotoEffect.ET_SHARPEN)
		{
			AddSeekBar("Sharpen",5,10,1);
		}
		else if(selectedEffectID==CPhotoEffect.ET_BLUR)
		{
			AddSeekBar("Blur",21,100,1);
		}
		else if(selectedEffectID==CPhotoEffect.ET_DILATE)
		{
			AddSeekBar("Dilate",2,10,1);
		}
		else if(selectedEffectID==CPhotoEffect.ET_ERODE)
		{
			AddSeekBar("Erode",2,10,1);
		}
		else if(selectedEffectID==CPhotoEffect.ET_POSTERIZE)
		{
			AddSeekBar("Posterize",10,20,1);
		}
		else if(selectedEffectID==CPhotoEffect.ET_PIXELIZE)
		{
			AddSeekBar("Pixelize",2,10,1);
			AddSeekBar("Sharpen",0,8,2);
		}
		else if(selectedEffectID==CPhotoEffect.ET_NOISE)
		{
			AddSeekBar("Noise",88,255,1);
			AddSeekBar("Blur",0,100,2);
		}
		else if(selectedEffectID==CPhotoEffect.ET_RANDOMPIXELS)
		{
			AddSeekBar("Horizontal",11,50,1);
			AddSeekBar("Vertical",11,50,2);
			AddSeekBar("Blur",0,100,3);
		}
		else if(selectedEffectID==CPhotoEffect.ET_TRESHOLD)
		{
			AddSeekBar("Threshold",127,255,1);
			AddSeekBar("Blur",0,100,2);
		}
		else if(selectedEffectID==CPhotoEffect.ET_SMEARCROSS)
		{
			AddSeekBar("Size",250,500,1);
			AddSeekBar("Density",50,100,2);
			AddSeekBar("Mix",50,100,3);
		}
		else if(selectedEffectID==CPhotoEffect.ET_SMEARLINE)
		{
			AddSeekBar("Size",250,500,1);
			AddSeekBar("Density",50,100,2);
			AddSeekBar("Angle",135,360,3);
			AddSeekBar("Mix",50,100,4);
		}
		else if(selectedEffectID==CPhotoEffect.ET_SMEARCIRCLE)
		{
			AddSeekBar("Size",250,500,1);
			AddSeekBar("Density",50,100,2);
			AddSeekBar("Mix",50,100,3);
		}
		else if(selectedEffectID==CPhotoEffect.ET_SMEARSQUARE)
		{
			AddSeekBar("Size",250,500,1);
			AddSeekBar("Density",50,100,2);
			AddSeekBar("Mix",50,100,3);
		}
		else if(selectedEffectID==CPhotoEffect.ET_MOSAIC)
		{
			AddSeekBar("Mosaic",100,500,1);
			AddSeekBar("Random Errors",0,50,2);
		}
		else if(selectedEffectID==CPhotoEffect.ET_THERMAL)
		{
			AddSeekBar("Blur",23,100,1);
		}
		else if(selectedEffectID==CPhotoEffect.ET_HEATMAP)
		{
			AddSeekBar("Blur",23,100,1);
		}
		else if(selectedEffectID==CPhotoEffect.ET_PENCILSKETCH)
		{
			// Sliders appear in screen order Saturate, Pencil Strength, Detail but feed variables
			// 3, 2 and 1.
			AddSeekBar("Saturate",0,100,3);
			AddSeekBar("Pencil Strength",51,100,2);
			AddSeekBar("Detail",0,10,1);
			
		}
		else if(selectedEffectID==CPhotoEffect.ET_FLIP)
		{
			AddSeekBar("Direction",0,3,1);
			
		}
	}
	
	public void ShowPreviewImageProcess()//实现图像滤镜预览调整
	{
		// Restoring imageFiltered from imageOriginal first keeps repeated previews from stacking
		// the effect on its own output; if imageOriginal is null, whatever imageFiltered holds is
		// processed.
		if(selectedEffectID!=CPhotoEffect.ET_NORMAL)
    	{
			if(imageOriginal!=null)
	     	{
				System.arraycopy(imageOriginal,0, imageFiltered, 0, m_previewBitmap.getWidth()*m_previewBitmap.getHeight()*3);//对图像缓存初始化
	     	}
			m_activity.m_photoEffect.Process(imageFiltered,selectedEffectID,0,0,m_previewBitmap.getWidth(),m_previewBitmap.getHeight(),m_color,m_variable1,m_variable2,m_variable3,m_variable4);//根据预览图像的大小，对预览图像进行滤镜处理
    	
    	}
    	else//对预览图像复制到滤镜效果图
    	{
    		// The normal case samples startImage by nearest neighbour: with a 1000-pixel-wide
    		// merged bitmap and a 250-pixel preview, xsize is 4, so preview x=10 reads source
    		// column 40, byte 120 of the row.
    		float ysize=(float)m_activity.m_photoEffect.GetMergedBitmap().getHeight()/m_previewBitmap.getHeight();
	    	float xsize=(float)m_activity.m_photoEffect.GetMergedBitmap().getWidth()/m_previewBitmap.getWidth();
	    	
	    	for(int y=0;y<m_previewBitmap.getHeight();y++)
	    	{
	    		// Source rows advance by m_photoEffect.m_width*3 bytes, so startImage is read as 3
	    		// bytes per pixel at that width.
	    		int yPos = (int)(y*ysize)*m_activity.m_photoEffect.m_width*3;
	    		int previewYpos = y*m_previewBitmap.getWidth()*3;
	    		
	        	for(int x=0;x<m_previewBitmap.getWidth();x++)
	        	{
	        		int xPos = (int)(x*xsize)*3+yPos;
	        		
	        		int previewXpos = previewYpos+x*3;
	        		
	        		imageFiltered[previewXpos]=m_activity.m_photoEffect.startImage[xPos];
	        		imageFiltered[previewXpos+1]=m_activity.m_photoEffect.startImage[xPos+1];
	        		imageFiltered[previewXpos+2]=m_activity.m_photoEffect.startImage[xPos+2];
	        	}
	    	}
    	}
    	
		if(m_multiplyType!=0)//判断是否需要与原图合成
    	{	
    		if(imageOriginal!=null)
    		{
    			int i=0;
    			for(int y=0;y<m_previewBitmap.getHeight();y++)
    	    	{
    	        	for(int x=0;x<m_previewBitmap.getWidth();x++)
    	        	{
        				// Java bytes are signed (-128..127), so each sum plus 256 falls in 0..510
        				// and is clamped to 255; two bytes of 0 give 256, which clamps to 255.
        				int r = (imageOriginal[i] + imageFiltered[i] + 256) ;i++;
        				int g = (imageOriginal[i] + imageFiltered[i] + 256) ;i++;
        				int b = (imageOriginal[i] + imageFiltered[i] + 256) ;i++;
        				
        				if(r>255)
        				{
        					r=255;
        				}
        				
        				if(g>255)
        				{
        					g=255;
        				}
        				
        				if(b>255)
        				{
        					b=255;
        				}
        				
        				// the buffer holds the channels in reverse order
        				m_previewBitmap.setPixel(x,y,Color.rgb(b, g, r));
    	        	}
    	    	}
    		}
    	}
    	else                               //对滤镜效果图片进行预览
    	{
    		CPhotoEffect.CopyPixels(imageFiltered,m_previewBitmap, m_previewBitmap.getWidth(),m_previewBitmap.getHeight());
    	}
    	
		// Cleared after the render so the next ShowPreviewImage call can run.
		currentProcessPreview=false;
		
		if(m_effectSurfaceView!=null)
    	{
    		m_effectSurfaceView.invalidate();
    	}
	}
	
	/**
	 * Guard checked by ShowPreviewImage; it is set and cleared on the same call path.
	 */
	boolean currentProcessPreview=false;
	
	public void ShowPreviewImage()//显示预览图
	{
		if(currentProcessPreview==false)//当图像没有被处理进行预览
		{
			// Both are null before the first onStart, the bitmap after onStop, and the buffer
			// after an apply, so the preview is skipped in those states.
			if(m_previewBitmap!=null && imageFiltered!=null)
			{
				currentProcessPreview=true;
				
				ShowPreviewImageProcess();
			}
		}
	}
}
