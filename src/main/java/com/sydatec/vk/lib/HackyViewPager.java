package com.sydatec.vk.lib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager that can be held still (while a photo is zoomed in), and that survives the touch
 * errors the zoomable photo view causes on multi-touch.
 */
public class HackyViewPager extends ViewPager {
	private boolean enabled = true;

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnable(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!enabled)
			return false;
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return enabled && super.onTouchEvent(ev);
	}
}
