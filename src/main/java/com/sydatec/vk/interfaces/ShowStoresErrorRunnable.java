/*
 * Runs on the UI thread after StoreLoadThread fails: it swaps the wait view for the tab layout,
 * gives the pager an adapter with a null store list and the thread's click callback, and binds the
 * sliding tabs to it with ErrorTabColorizer colours.
 */
package com.sydatec.vk.interfaces;

import com.androidquery.AQuery;
import com.sydatec.vk.gui.SlidingTabLayout;
import com.sydatec.vk.simple.fragment.SamplePagerAdapter;

import mi.vslav.miro.R;

class ShowStoresErrorRunnable implements Runnable {

    final StoreLoadThread thread;

    ShowStoresErrorRunnable(StoreLoadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.fragment.aQuery.id(R.id.slide_wait).gone();
        thread.fragment.aQuery.id(R.id.slide_lay).visible();
        thread.viewPager.setAdapter(new SamplePagerAdapter(thread.fragment.getActivity(), null, thread.clicker));
        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout)thread.fragment.aQuery.id(R.id.sliding_tabs).getView();
        mSlidingTabLayout.setViewPager(thread.viewPager);
        mSlidingTabLayout.setCustomTabColorizer(new ErrorTabColorizer(this));
    }
}
