/*
 * Handles a click by calling AddNewsBan on a worker thread with the user's uid and a null group
 * id. It then posts the runnable to the UI thread and dismisses the dialog.
 */
package com.sydatec.vk.lib;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.sydatec.vk.api.ManagerAPI;

import vk.api.User;

final class BanUserListener implements View.OnClickListener {
    final User user;
    final Activity activity;
    final Runnable runnable;
    final Dialog dialog;

    BanUserListener(final Activity activity,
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
        Thread TH = new Thread() {
            public void run() {
                try {
                    ManagerAPI.api(activity).AddNewsBan(user.uid, null);
                    activity.runOnUiThread(runnable);
                    dialog.dismiss();
                } catch (final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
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
