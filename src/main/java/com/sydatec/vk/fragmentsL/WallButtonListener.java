/*
 * Opens the posting fragment for the wall owner, passing the group flag and the admin flag. The
 * admin flag is false while no group profile is loaded.
 */
package com.sydatec.vk.fragmentsL;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;

import com.sydatec.vk.miro.ActivityMainScreen;

class WallButtonListener implements OnClickListener {
	final LWallFragment outer;

	WallButtonListener(LWallFragment outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(View v) {
		boolean isAdmin = outer.CG != null ? outer.CG.is_admin : false;
		final Fragment WallSend = L_S_WallSending.newInstance(outer.userid,outer.group,isAdmin,outer);
		ActivityMainScreen.ChangeAnimateMidFragmenTo(WallSend);

	}
}
