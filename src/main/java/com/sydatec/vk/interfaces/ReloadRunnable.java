/*
 * Posted to the UI thread after a sticker is sent, it starts a full list reload.
 */
package com.sydatec.vk.interfaces;

class ReloadRunnable implements Runnable {

    final SmileSendThread thread;

    ReloadRunnable(SmileSendThread smileSendThread) {
        this.thread = smileSendThread;
    }

    @Override
    public void run() {
        thread.callback.fragment.new LoadindThread();
    }
}
