/*
 * Shown on the UI thread when a sticker send fails because the sticker is not available: an alert
 * with only an OK button.
 */
package com.sydatec.vk.interfaces;

import com.sydatec.vk.lib.lib;

class StickerErrorRunnable implements Runnable {

    final SmileSendThread thread;

    StickerErrorRunnable(SmileSendThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        lib.showAlertDialogOK(thread.callback.fragment.getActivity(), "Ошибка отправки", "Стикеры не доступны");
    }
}
