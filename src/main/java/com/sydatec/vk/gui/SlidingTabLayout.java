/*
 * Builds a horizontally scrolling row of text tabs from a ViewPager adapter's page titles. Tapping
 * a tab sets the pager's page, and a page change repaints the row and scrolls it to the new tab's
 * left edge. The inner Strip holds the tab views and paints over them: thin dividers between
 * neighbours and a bar under the current tab, both coloured by the TabColorizer. Nothing is
 * painted until both a pager and a colorizer are set, and tabs are built only in setViewPager, so
 * it must be called again when the adapter's pages change.
 */
package com.sydatec.vk.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, titled by the adapter. The current tab is
 * underlined and separated from the next in the colours the colorizer gives.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Asked for colours by tab position on every draw of the strip.
	 */
	public interface TabColorizer {
		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	/**
	 * The scroll view's only child; it holds one TextView per page.
	 */
	private final Strip strip;
	private ViewPager pager;
	private TabColorizer colorizer;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Stretches the strip to the viewport's width when the tabs are narrower than it.
		setFillViewport(true);
		strip = new Strip(context);
		addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		this.colorizer = colorizer;
		// The strip paints the colours, so it is the view that must redraw.
		strip.invalidate();
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		// Old tabs go even when the new pager is null, so passing null empties the row.
		strip.removeAllViews();
		if (pager == null)
			return;
		// Replaces any page-change listener set on the pager before.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				strip.invalidate();
				View tab = strip.getChildAt(position);
				// A page index with no matching tab gives null, and then the row is not scrolled.
				if (tab != null)
					smoothScrollTo(tab.getLeft(), 0);
			}
		});
		PagerAdapter adapter = pager.getAdapter();
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Final copy of the index for the click listener.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			// 16dp left and right, 12dp top and bottom; at density 2 that is 32 and 24 pixels.
			tab.setPadding((int) (16 * density), (int) (12 * density), (int) (16 * density), (int) (12 * density));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			strip.addView(tab);
		}
	}

	private class Strip extends LinearLayout {
		private final Paint paint = new Paint();

		Strip(Context context) {
			super(context);
			// A LinearLayout skips onDraw by default, and this makes onDraw run so the dividers
			// and the bar get painted.
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (pager == null || colorizer == null || getChildCount() == 0)
				return;
			int current = pager.getCurrentItem();
			float density = getResources().getDisplayMetrics().density;
			// One divider after each tab but the last, so n tabs get n-1 dividers; each is about
			// 1dp wide, centred on the tab's right edge, and spans the middle half of the height.
			for (int i = 0; i < getChildCount() - 1; i++) {
				View tab = getChildAt(i);
				paint.setColor(colorizer.getDividerColor(i));
				canvas.drawRect(tab.getRight() - density / 2, getHeight() / 4f, tab.getRight() + density / 2, getHeight() * 3 / 4f, paint);
			}
			// Clamped, so a current page past the last tab underlines the last tab.
			View selected = getChildAt(Math.min(current, getChildCount() - 1));
			paint.setColor(colorizer.getIndicatorColor(current));
			// A bar 3dp tall along the bottom edge, under the selected tab's full width.
			canvas.drawRect(selected.getLeft(), getHeight() - 3 * density, selected.getRight(), getHeight(), paint);
		}
	}
}
