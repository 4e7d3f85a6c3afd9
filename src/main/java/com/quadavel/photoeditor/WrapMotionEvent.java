package com.quadavel.photoeditor;

import android.view.MotionEvent;

/**
 * Wraps a MotionEvent for the move/zoom code, which reads the action and the first two pointers.
 */
public class WrapMotionEvent
{
	protected final MotionEvent event;

	protected WrapMotionEvent(MotionEvent event)
	{
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event)
	{
		return new WrapMotionEvent(event);
	}

	public int getAction()
	{
		return event.getAction();
	}

	public float getX()
	{
		return event.getX();
	}

	public float getX(int pointerIndex)
	{
		return event.getX(pointerIndex);
	}

	public float getY()
	{
		return event.getY();
	}

	public float getY(int pointerIndex)
	{
		return event.getY(pointerIndex);
	}
}
