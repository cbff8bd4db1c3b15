/*
 * Same full-version guard as the plain check listener. With the full version, checking the box
 * shows the publish-time layout and unchecking hides it.
 */
package com.sydatec.vk.fragmentsL;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.sydatec.vk.lib.lib;

import mi.vslav.miro.R;

class WallPublishCheckListener implements
		OnCheckedChangeListener {
	final WallButtonListener outer;
	final View publishPostLayout;

	WallPublishCheckListener(WallButtonListener outer,
			View publishPostLayout) {
		this.outer = outer;
		this.publishPostLayout = publishPostLayout;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!lib.isfull(outer.outer.getActivity())) {
			lib.showDialogFullV(outer.outer.getActivity(),
					outer.outer.getString(R.string.you_can_buy_full));
			buttonView.setChecked(false);
		} else {
			// GONE rather than INVISIBLE, so the hidden layout also takes no room in the form.
			if (isChecked) {
				publishPostLayout.setVisibility(View.VISIBLE);
			} else
				publishPostLayout.setVisibility(View.GONE);
		}
	}
}
