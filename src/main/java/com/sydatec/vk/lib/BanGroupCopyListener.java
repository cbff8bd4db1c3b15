/*
 * Handles a click by calling ManagerAPI's AddNewsBan on a worker thread with a null user id and
 * the group's gid, which keeps the network call off the UI thread. On success the runnable is
 * posted to the UI thread and the dialog is dismissed. If an Exception is thrown, the dialog is
 * only dismissed, with no runnable and no message.
 */
package com.sydatec.vk.lib;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.sydatec.vk.api.ManagerAPI;

import vk.api.Group;

final class BanGroupCopyListener implements View.OnClickListener {
    final Group group;
    final Activity activity;
    final Runnable runnable;
    final Dialog dialog;

    BanGroupCopyListener(final Activity activity,
                         final Group group,
                         final Runnable runnable,
                         final Dialog dialog) {
        this.activity = activity;
        this.group = group;
        this.runnable = runnable;
        this.dialog   = dialog;
    }

    @Override
    public void onClick(final View view) {
        final Thread TH = new Thread() {
            public void run() {
                try {
                    ManagerAPI.api(activity).AddNewsBan(null, group.gid);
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
