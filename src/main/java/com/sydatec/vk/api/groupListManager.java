/*
 * Stores groups in a private SharedPreferences file named by TAG, with the group id as key and the
 * group name as value, and reads them all back as a map.
 */
package com.sydatec.vk.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import vk.api.Group;

public class groupListManager {
	static final String TAG = "groupListManager";
	public static final String CREATOR = "groupManager";

	/**
	 * Turns a bracketed list such as "[1, 2]" into ["1", "2"] by dropping the first and last
	 * characters and splitting on ", "; null or a two-character string like "[]" gives null.
	 */
	public static Collection<String> getArrayFromString(String s) {
		if (s != null)
			if (s.length() != 2) {
				String a = s.substring(1, s.length() - 1);
				return Arrays.asList(a.split(", "));
			}
		return null;
	}

	public static void addMyGroupToList(Activity _activity, Group cG) {
		SharedPreferences prefs = _activity.getSharedPreferences(groupListManager.TAG, 0);
		SharedPreferences.Editor e = prefs.edit();
		e.putString(cG.gid + "", cG.name);
		e.commit();
	}

	/**
	 * Removes the entry keyed by the group's id, so getList no longer reports that group.
	 */
	public static void checkPrivelegiiChange(Activity _activity, Group cG) {
		SharedPreferences prefs = _activity.getSharedPreferences(groupListManager.TAG, 0);
		if (prefs.contains(cG.gid + ""))
			;
		SharedPreferences.Editor e = prefs.edit();
		e.remove(cG.gid + "");
		e.commit();
	}

	public static Map<String, ?> getList(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(groupListManager.TAG, 0);
		return  prefs.getAll();
	}
}
