/*
 * Runs on the UI thread with the stores StoreLoadThread fetched: it swaps the wait view for the
 * tab layout, builds the pager adapter from the stores and the click callback, and binds the
 * sliding tabs with StoreTabColorizer colours.
 */
package com.sydatec.vk.interfaces;

import com.androidquery.AQuery;
import com.sydatec.vk.gui.SlidingTabLayout;
import com.sydatec.vk.simple.fragment.SamplePagerAdapter;

import java.util.ArrayList;

import mi.vslav.miro.R;

class ShowStoresRunnable implements Runnable {

    final StoreLoadThread thread;
    final ArrayList stores;

    ShowStoresRunnable(StoreLoadThread thread, ArrayList stores) {
        this.thread = thread;
        this.stores = stores;
    }

    @Override
    public void run() {
        thread.fragment.aQuery.id(R.id.slide_wait).gone();
        thread.fragment.aQuery.id(R.id.slide_lay).visible();
        thread.viewPager.setAdapter(new SamplePagerAdapter(thread.fragment.getActivity(), stores, thread.clicker));
        // Selects the page whose index equals the store count, e.g. page 3 for three stores.
        thread.viewPager.setCurrentItem(stores.size());
        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) thread.fragment.aQuery.id(R.id.sliding_tabs).getView();
        mSlidingTabLayout.setViewPager(thread.viewPager);
        mSlidingTabLayout.setCustomTabColorizer(new StoreTabColorizer(this));
    }
}
