/*
 * Catches the IllegalArgumentException that ViewPager's touch interception can throw and treats
 * that event as not intercepted.
 */
package edu.ralvenor.scanple.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that survives the pointer-index errors a zoomed PhotoView page can cause while
 * paging.
 */
public class HackViewPager extends ViewPager {

	public HackViewPager(Context context) {
		super(context);
	}

	public HackViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// false leaves the event to the page, so the gesture goes on instead of crashing.
			return false;
		}
	}
}
