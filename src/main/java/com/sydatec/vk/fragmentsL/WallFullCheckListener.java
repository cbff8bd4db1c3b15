/*
 * Guards a checkbox behind the full version. When lib.isfull is false for the fragment's activity,
 * it shows the purchase dialog and unchecks the box again.
 */
package com.sydatec.vk.fragmentsL;

import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.sydatec.vk.lib.lib;

import mi.vslav.miro.R;

class WallFullCheckListener implements OnCheckedChangeListener {
	final WallButtonListener outer;

	WallFullCheckListener(WallButtonListener outer) {
		this.outer = outer;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!lib.isfull(outer.outer.getActivity())) {
			lib.showDialogFullV(outer.outer.getActivity(),
					outer.outer.getString(R.string.you_can_buy_full));
			buttonView.setChecked(false);
		}
	}
}
