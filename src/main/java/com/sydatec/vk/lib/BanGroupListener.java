/*
 * Handles a click by calling ManagerAPI's AddNewsBan on a worker thread with a null user id and
 * the group's gid. It then posts the runnable to the UI thread and dismisses the dialog; on
 * failure it shows the error instead.
 */
package com.sydatec.vk.lib;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.sydatec.vk.api.ManagerAPI;

import vk.api.Group;

final class BanGroupListener implements View.OnClickListener {
    final Group group;
    final Activity activity;
    final Runnable runnable;
    final Dialog dialog;

    BanGroupListener(final Activity activity,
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
                } catch (final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            android.widget.Toast.makeText(activity, e.toString(), android.widget.Toast.LENGTH_LONG).show();
                        }
                    });
                    dialog.dismiss();
                }
            }
        };
        TH.setDaemon(true);
        TH.start();
    }
}
