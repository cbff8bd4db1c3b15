/*
 * Loads the sticker stores off the UI thread and posts the result to ShowStoresRunnable, or to
 * ShowStoresErrorRunnable on any exception. The caller must start it; the fragment, pager and
 * click callback it holds are read by those runnables.
 */
package com.sydatec.vk.interfaces;

import android.support.v4.view.ViewPager;

import com.sydatec.vk.api.ManagerAPI;

import github.ankushsachdeva.emojicon.emoji.stickersList;

import java.util.ArrayList;

class StoreLoadThread extends Thread {

    final SendingFragment fragment;
    final ViewPager viewPager;
    final OnClickCallBack clicker;

    StoreLoadThread(SendingFragment fragment, ViewPager viewPager, OnClickCallBack clicker) {
        this.fragment = fragment;
        this.viewPager = viewPager;
        this.clicker = clicker;
    }

    @Override
    public void run() {
        try {
            // With no activity, nothing is fetched or shown.
            if(fragment.getActivity()==null){
                return;
            }
            final ArrayList<stickersList> ASL = ManagerAPI.api(fragment.getActivity()).getStores();
            fragment.getActivity().runOnUiThread(new ShowStoresRunnable(this, ASL));
        } catch (Exception e) {
            e.printStackTrace();
            if(fragment.getActivity()==null){
                return;
            }
            fragment.getActivity().runOnUiThread(new ShowStoresErrorRunnable(this));
        }
        super.run();
    }
}
