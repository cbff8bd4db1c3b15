/*
 * Builds an LWallFragment with the owner ID under "User" and the group flag under "IsGroup". It
 * stores the optional object on the fragment: a class exactly equal to User goes to CU, and any
 * other object is cast to Group for CG.
 */
package com.sydatec.vk.fragmenst;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sydatec.vk.fragmentsL.LWallFragment;

import vk.api.Group;
import vk.api.User;

public class WallFragment {
	/**
	 * p and group are unboxed by putLong and putBoolean, so null for either throws
	 * NullPointerException.
	 */
	public static Fragment newInstance(Activity a, Long p, Boolean group, Object object) {
			LWallFragment df = new LWallFragment();
			Bundle args = new Bundle();
			args.putLong("User", p);
			args.putBoolean("IsGroup", group);
			if (object != null) {
				if (object.getClass().equals(User.class))
					df.CU = (User) object;
				else
					df.CG = (Group) object;
			}
			df.setArguments(args);
			return df;
	}
}
