/*
 * Sends one wall post. It collects attachments, chooses the owner id, builds the publish date from
 * the hour and minute fields and calls createWallPost. It then closes the posting dialog and
 * queues a reload on the UI thread. Any exception only closes the dialog and prints the trace.
 */
package com.sydatec.vk.fragmentsL;

import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.lib.lib;

import java.util.Collection;

class WallSendThread extends Thread {
	final WallSendClickListener outer;

	WallSendThread(WallSendClickListener outer) {
		super();
		this.outer = outer;
	}

	@Override
	public void run() {
		Collection<String> CS = outer.attachments.getAttachmentArray();
		try {
			Long uid = outer.outer.outer.userid;
			// Group walls are posted to the negated id, for example 42 becomes -42. A group id
			// that is already negative, and any user id, pass through unchanged.
			if (outer.outer.outer.group && outer.outer.outer.userid > 0)
				uid = -outer.outer.outer.userid;
			if (outer.outer.outer.getActivity() == null)
				return;
			// The call's result is boxed and then dropped. Only the absence of an exception
			// decides the success path.
			Long.valueOf(ManagerAPI.api(outer.outer.outer.getActivity())
					.createWallPost(
							uid,
							outer.edit.getText().toString(),
							CS,
							lib.getPublishDate(outer.outer.outer.userid,
									outer.hour, outer.minute), "", false,
							outer.publishFromGroup.isChecked(),
							outer.inputSign.isChecked(), "", "", "", ""));
			outer.outer.outer.WallAttach.dismiss();
			if (outer.outer.outer.getActivity() == null)
				return;
			outer.outer.outer.getActivity().runOnUiThread(new WallSendDoneRunnable(this));

		} catch (Exception e) {
			outer.outer.outer.WallAttach.dismiss();
			e.printStackTrace();
		}
	}
}
