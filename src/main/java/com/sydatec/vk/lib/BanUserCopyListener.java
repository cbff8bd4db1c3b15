/*
 * Handles a click by calling AddNewsBan on a worker thread with the user's uid and a null group
 * id, which keeps the network call off the UI thread. On success the runnable is posted to the UI
 * thread and the dialog is dismissed. If an Exception is thrown, the dialog is only dismissed,
 * with no runnable and no message shown.
 */
package com.sydatec.vk.lib;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.sydatec.vk.api.ManagerAPI;

import vk.api.User;

final class BanUserCopyListener implements View.OnClickListener {
    final User user;
    final Activity activity;
    final Runnable runnable;
    final Dialog dialog;

    BanUserCopyListener(final Activity activity,
                        final User user,
                        final Runnable runnable,
                        final Dialog dialog) {
        this.activity = activity;
        this.user = user;
        this.runnable = runnable;
        this.dialog   = dialog;
    }

    @Override
    public void onClick(final View view) {
        final Thread TH = new Thread() {
            public void run() {
                try {
                    ManagerAPI.api(activity).AddNewsBan(user.uid, null);
                    activity.runOnUiThread(runnable);
                    dialog.dismiss();
                } catch (Exception e) {
                    dialog.dismiss();
                }
            }
        };
        TH.setDaemon(true);
        TH.start();
    }
}
