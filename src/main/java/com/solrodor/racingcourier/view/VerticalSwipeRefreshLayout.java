/*
 * Refresh layout that stops intercepting touches once a drag turns mainly horizontal, so
 * horizontally scrolling children keep the gesture. A down event records the start point and
 * clears the horizontal flag. A move past the touch slop with more X than Y travel sets the flag
 * for the rest of the gesture. Up or cancel clears it again.
 */
package com.solrodor.racingcourier.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {

	private int mTouchSlop;
	private float mInitialMotionX;
	private float mInitialMotionY;
	private boolean mIsHorizontalScrolling;

	public VerticalSwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		final ViewConfiguration conf = ViewConfiguration.get(context);
		// Both constructors come through here, so the slop is always set from the configuration.
		mTouchSlop = conf.getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		boolean intercepted = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsHorizontalScrolling = false;
			mInitialMotionX = event.getX();
			mInitialMotionY = event.getY();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mIsHorizontalScrolling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// horizontal drags are left to the children instead of triggering a refresh
			if (mIsHorizontalScrolling)
				return intercepted;
			final float diffX = Math.abs(event.getX() - mInitialMotionX);
			final float diffY = Math.abs(event.getY() - mInitialMotionY);
			// With a slop of 8, a move of 20 px across and 5 px down marks the gesture horizontal
			// and is not intercepted.
			if (diffX > mTouchSlop || diffY > mTouchSlop) {
				if (diffX > diffY) {
					mIsHorizontalScrolling = true;
					return intercepted;
				}
			}
		}
		// Down, up, cancel and vertical or small moves go to the normal refresh handling.
		intercepted = super.onInterceptTouchEvent(event);
		return intercepted;
	}

}
