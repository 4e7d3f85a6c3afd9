/*
 * Declares a dialog type together with the callback interface through which a chosen colour is
 * reported as a packed int.
 */
package com.quadavel.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }
	public ColorPickerDialog(Context context, OnColorChangedListener listener,
			int colorInitial) {
		super(context);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
