/*
 * When the dialog it listens to is dismissed, sends code 25 with a null payload through the shared
 * RecipientsManager instance.
 */
package com.sydatec.vk.fragmentsL;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;

import com.sydatec.vk.lib.RecipientsManager;

class WallDismissListener implements OnDismissListener {
	final WallButtonListener outer;

	WallDismissListener(WallButtonListener outer) {
		this.outer = outer;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		RecipientsManager.getInstance().SendToRecipient(25, null);
	}
}
