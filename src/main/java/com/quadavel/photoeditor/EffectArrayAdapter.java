/*
 * Adapter for the list of effects. Each row's position is mapped to an effect id through
 * CPhotoEffect, and that id supplies the row's title and icon. The row at index selected is
 * highlighted blue and the other rows are grey. Rows are inflated only when no recycled view is
 * given.
 */
package com.quadavel.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class EffectArrayAdapter extends ArrayAdapter<String> { 
	   private List<String> effects = new ArrayList<String>(); 
	   private Context context;
	   private TextView effectName; 
	   private ImageView effectIcon;
	   /**
	    * Index of the highlighted row; it is compared with position each time a row is built.
	    */
	   int selected=0;
	   public EffectArrayAdapter(Context context, int textViewResourceId, List<String> objects) { 
	    super(context, textViewResourceId, objects); 
	    this.context = context;
	    effects = objects; 
	   } 
	   public int getCount() { 
	    return this.effects.size(); 
	   } 
	   public String getItem(int index) { 
	    return this.effects.get(index); 
	   } 
	   @Override 
	   public View getView(int position, View convertView, ViewGroup parent) { 
	    View row = convertView;
	    
	    if (row == null) { 
	     LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	     row = inflater.inflate(R.layout.effect_listitem, parent, false); 
	    }
	    // The list position is mapped to an effect id, so the row order follows CPhotoEffect and
	    // not the string list.
	    int id = CPhotoEffect.GetEffectInEffectDialog(position);
	    effectIcon = (ImageView)row.findViewById(R.id.image); 
	    effectName = (TextView)row.findViewById(R.id.title); 
	    effectName.setText(CPhotoEffect.GetEffectName(id));
	    LinearLayout linearLayoutItem = (LinearLayout) row.findViewById(R.id.linearLayoutItem);
	    if(linearLayoutItem != null)
	    {
	    	if(selected == position)
	    		linearLayoutItem.setBackgroundColor(Color.rgb(0, 0, 255));
	    	else
	    		linearLayoutItem.setBackgroundColor(Color.rgb(136, 136, 136));
	    }
	    try{
	    // If decoding the icon throws, the exception is printed and the row is still returned with
	    // its title and background set.
	    Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(),CPhotoEffect.GetEffectIconId(id));
        effectIcon.setImageBitmap(bitmap);
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	    
	    return row;
	   }
}
