/*
 * Sends one sticker off the UI thread: it records the sticker as a recent smile under "s" plus its
 * id, asks the fragment to send it, then posts a list reload. A failure whose message contains
 * "this sticker is not available" posts an alert; other failures are only logged.
 */
package com.sydatec.vk.interfaces;

import android.app.Activity;

import com.sydatec.vk.simple.fragment.SamplePagerAdapter;

class SmileSendThread extends Thread {

    final SmileClickCallback callback;
    final int smileId;

    SmileSendThread(SmileClickCallback callBack, int smileId) {
        this.callback = callBack;
        this.smileId = smileId;
    }

    @Override
    public void run() {
        try {
            // A detached fragment sends nothing.
            if(callback.fragment.getActivity()==null){
                return;
            }
            SamplePagerAdapter.addPopSmile(callback.fragment.getActivity(),"s"+smileId);
            callback.fragment.SendStickerInThread(smileId);
            callback.fragment.getActivity().runOnUiThread(new ReloadRunnable(this));
        } catch (Exception e) {
            if(e==null){
                return;
            }
            e.printStackTrace();
            if(e.getMessage()==null){
                return;
            }
            if(e.getMessage().contains("this sticker is not available")){
                // The activity is read once, so the post cannot hit a null.
                Activity activity = callback.fragment.getActivity();
                if(activity!=null){
                    activity.runOnUiThread(new StickerErrorRunnable(this));
                }
            }
        }
        super.run();
    }
}
