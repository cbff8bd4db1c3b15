/*
 * On click, opens the emoji picker that writes into the given text field, using the wall
 * fragment's activity reached through the button listener.
 */
package com.sydatec.vk.fragmentsL;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.sydatec.vk.lib.lib;

class WallEmojiClickListener implements OnClickListener {
	final WallButtonListener outer;
	final EditText edit;
	WallEmojiClickListener(WallButtonListener outer, EditText edit) {
		this.outer = outer;
		this.edit = edit;
	}

	@Override
	public void onClick(View v) {
		lib.showEmojiDialog(outer.outer.getActivity(), edit,
				null, null);
	}
}
