/*
 * Holds the composer's widgets: the text field, the hour and minute fields, the attachment button
 * and the two group option checkboxes. A tap posts their contents on a background thread.
 */
package com.sydatec.vk.fragmentsL;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sydatec.vk.lib.attachment_button;

class WallSendClickListener implements OnClickListener {
	final WallButtonListener outer;
	final attachment_button attachments;
	final EditText edit;
	final EditText hour;
	final EditText minute;
	final CheckBox publishFromGroup;
	final CheckBox inputSign;

	WallSendClickListener(WallButtonListener outer,
			attachment_button attachments, EditText edit, EditText hour,
			EditText minute, CheckBox publishFromGroup, CheckBox inputSign) {
		this.outer = outer;
		this.attachments = attachments;
		this.edit = edit;
		this.hour = hour;
		this.minute = minute;
		this.publishFromGroup = publishFromGroup;
		this.inputSign = inputSign;
	}

	@Override
	public void onClick(View v) {
		// The worker reads these widgets directly. The daemon flag means a pending post does not
		// keep the process alive.
		Thread TH = new WallSendThread(this);
		TH.setDaemon(true);
		TH.start();
	}
}
