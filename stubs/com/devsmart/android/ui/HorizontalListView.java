// A small working replacement for com.devsmart.android.ui.HorizontalListView (not served): an
// AdapterView that lays its adapter's views out in a row, scrolls by drag and reports taps to the
// OnItemClickListener. Only the item views on screen are its children.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;


public class HorizontalListView extends AdapterView<ListAdapter>
{
	private ListAdapter mAdapter;
	// each item's width, measured once for the adapter's data
	private int[] mItemWidths;
	private int mScrollX;
	private int mFirstVisiblePosition;
	private float mDownX;
	private float mLastX;
	private boolean mDragging;
	private final int mTouchSlop;

	private final DataSetObserver mObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			mItemWidths = null;
			requestLayout();
		}

		@Override
		public void onInvalidated()
		{
			mItemWidths = null;
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		mItemWidths = null;
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView()
	{
		return null;
	}

	@Override
	public void setSelection(int position)
	{
	}

	/** Scrolls so that the row starts x pixels to the left of the view's edge. */
	public void scrollTo(int x)
	{
		mScrollX = x;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		removeAllViewsInLayout();
		if (mAdapter == null)
			return;

		int width = right - left;
		int height = bottom - top;
		if (mItemWidths == null)
		{
			mItemWidths = new int[mAdapter.getCount()];
			for (int i = 0; i < mItemWidths.length; i++)
				mItemWidths[i] = Measure(mAdapter.getView(i, null, this), height);
		}
		int rowWidth = 0;
		for (int itemWidth : mItemWidths)
			rowWidth += itemWidth;

		// only the items on screen are made and laid out
		mScrollX = Math.max(0, Math.min(mScrollX, rowWidth - width));
		mFirstVisiblePosition = -1;
		int x = -mScrollX;
		for (int i = 0; i < mItemWidths.length; i++)
		{
			if (x + mItemWidths[i] > 0 && x < width)
			{
				if (mFirstVisiblePosition < 0)
					mFirstVisiblePosition = i;
				View child = mAdapter.getView(i, null, this);
				Measure(child, height);
				addViewInLayout(child, -1, child.getLayoutParams(), true);
				child.layout(x, 0, x + child.getMeasuredWidth(), height);
			}
			x += mItemWidths[i];
		}
	}

	/** Measures an item view at the row's height; its width is its own. */
	private static int Measure(View child, int height)
	{
		LayoutParams params = child.getLayoutParams();
		if (params == null)
			child.setLayoutParams(params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return child.getMeasuredWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(event.getX() - mDownX) > mTouchSlop)
				mDragging = true;
			if (mDragging)
			{
				scrollTo(mScrollX + (int) (mLastX - event.getX()));
				mLastX = event.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragging)
			{
				for (int i = 0; i < getChildCount(); i++)
				{
					View child = getChildAt(i);
					if (event.getX() >= child.getLeft() && event.getX() < child.getRight())
					{
						int position = mFirstVisiblePosition + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						break;
					}
				}
			}
			break;
		}
		return true;
	}
}
