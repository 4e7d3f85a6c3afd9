/*
 * Draws a hue-by-shade field over a strip showing the current colour, and turns a finger lifted on
 * the field into a colour. onDraw fills the top 80% of the height with two gradient layers and the
 * rest with m_color. onTouchEvent ignores the strip; on ACTION_UP it maps the point through
 * ColorAt, stores it with setColor, which redraws, and only then calls the listener. A caller's
 * setColor changes the strip without calling the listener.
 */
package com.quadavel.photoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour field: across it the hue, down it from white through the full colour to black. A
 * finger lifted on the field picks that colour; a strip below shows the current one.
 */
public class ColorPickerView extends View
{
	public interface OnColorChangedListener
	{
		void onColorChanged(int color);
	}

	private OnColorChangedListener m_listener;
	private int m_color = Color.WHITE;
	private final Paint m_paint = new Paint();
	/**
	 * Pixels per dp; onMeasure uses it for the 240x200 dp size it asks for.
	 */
	private final float m_density;

	public ColorPickerView(Context context)
	{
		super(context);
		m_density = context.getResources().getDisplayMetrics().density;
	}

	public void setOnColorChangedListener(OnColorChangedListener listener)
	{
		m_listener = listener;
	}

	public void setColor(int color)
	{
		m_color = color;
		invalidate();
	}

	private float FieldHeight()
	{
		return getHeight() * 0.8f;
	}

	/** The colour under a point of the field. */
	int ColorAt(float x, float y)
	{
		// Example: on a 200x200 view the field is 160 high, so (0, 80) gives hue 0 and t 0.5,
		// hence saturation 1 and value 1: pure red.
		float hue = 360.0f * Math.max(0.0f, Math.min(x / getWidth(), 1.0f));
		float t = Math.max(0.0f, Math.min(y / FieldHeight(), 1.0f));
		float saturation = t < 0.5f ? t * 2.0f : 1.0f;
		float value = t < 0.5f ? 1.0f : (1.0f - t) * 2.0f;
		return Color.HSVToColor(new float[] { hue, saturation, value });
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(resolveSize((int) (240 * m_density), widthMeasureSpec),
				resolveSize((int) (200 * m_density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Hues 0 to 360 in steps of 60; the seventh equals the first, so the right edge is red
		// again, as in ColorAt.
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++)
			hues[i] = Color.HSVToColor(new float[] { i * 60.0f, 1.0f, 1.0f });
		m_paint.setShader(new LinearGradient(0, 0, getWidth(), 0, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, getWidth(), FieldHeight(), m_paint);
		m_paint.setShader(new LinearGradient(0, 0, 0, FieldHeight(),
				new int[] { Color.WHITE, Color.TRANSPARENT, Color.BLACK }, null, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, getWidth(), FieldHeight(), m_paint);
		// While a shader is set, the paint's colour is not used, so it must be cleared before the
		// strip is filled.
		m_paint.setShader(null);
		m_paint.setColor(m_color);
		canvas.drawRect(0, FieldHeight(), getWidth(), getHeight(), m_paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The touch is still consumed: returning true on ACTION_DOWN is what lets this view
		// receive the later ACTION_UP.
		if (event.getY() > FieldHeight())
			return true;
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			setColor(ColorAt(event.getX(), event.getY()));
			if (m_listener != null)
				m_listener.onColorChanged(m_color);
		}
		return true;
	}
}
