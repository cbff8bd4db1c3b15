package com.sydatec.vk.api;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import mi.vslav.miro.R;
import vk.api.Api;
import vk.api.User;

/**
 * The account, the profile, the application's ids, and the emoji keyboard's five categories.
 */
public class Constants {
	public static Account _account = new Account();
	public static UserVKprofile _VK_Profile = new UserVKprofile();
	/**
	 * Cache of the account's friends; null until the friends list first loads.
	 */
	public static SoftReference<ArrayList<User>> userList;
	public static long lastStamp;

	/**
	 * The package of the full (paid) build; this free build runs under another one.
	 */
	public static final String packName = "com.sydatec.vk";
	public static final String API_ID = "YOUR_API_ID";
	public static final String MOB = "YOUR_AD_UNIT_ID";
	/**
	 * Stickers are served at StickerUrl/<id>/128b.png, beside the API.
	 */
	public static String StickerUrl = Api.BASE_URL + "stickers";

	// Each category: asset file names (assets/<name>.png) and, index for index, the text each
	// emoji stands for in a message.
	public static String[] mainSmileStrings, mainSmileKeyStrings;
	public static String[] animalStrings, animalKeyStrings;
	public static String[] dzenStrings, dzenKeyStrings;
	public static String[] cityStrings, cityKeyStrings;
	public static String[] simbStrings, simbKeyStrings;

	static {
		String[][] main = category(0x1F600, 0x1F64F, 0x1F910, 0x1F97B);
		mainSmileStrings = main[0];
		mainSmileKeyStrings = main[1];
		String[][] animal = category(0x1F400, 0x1F43F, 0x1F330, 0x1F363);
		animalStrings = animal[0];
		animalKeyStrings = animal[1];
		String[][] dzen = category(0x1F380, 0x1F3FF, 0x1F4A0, 0x1F504);
		dzenStrings = dzen[0];
		dzenKeyStrings = dzen[1];
		String[][] city = category(0x1F680, 0x1F6E4);
		cityStrings = city[0];
		cityKeyStrings = city[1];
		String[][] simb = category(0x1F300, 0x1F32F, 0x1F505, 0x1F5A0);
		simbStrings = simb[0];
		simbKeyStrings = simb[1];
	}

	/**
	 * The emoji of the given code point ranges (first, last, first, last, ...): {asset names, texts}.
	 */
	private static String[][] category(int... ranges) {
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> keys = new ArrayList<String>();
		for (int r = 0; r < ranges.length; r += 2)
			for (int cp = ranges[r]; cp <= ranges[r + 1]; cp++) {
				names.add("e" + Integer.toHexString(cp));
				keys.add(new String(Character.toChars(cp)));
			}
		return new String[][] { names.toArray(new String[0]), keys.toArray(new String[0]) };
	}

	/**
	 * The themes the settings offer, in the order of their spinner's entries.
	 */
	public static ArrayList<Integer> getThemes() {
		ArrayList<Integer> themes = new ArrayList<Integer>();
		themes.add(R.style.MainTheme);
		themes.add(R.style.DarkTheme);
		return themes;
	}

	private static Map<String, String> mapFace;

	/**
	 * Every emoji text of the five categories, mapped to its asset name.
	 */
	public static synchronized Map<String, String> getMapFace() {
		if (mapFace == null) {
			mapFace = new LinkedHashMap<String, String>();
			String[][] all = { mainSmileKeyStrings, mainSmileStrings, animalKeyStrings, animalStrings,
					dzenKeyStrings, dzenStrings, cityKeyStrings, cityStrings, simbKeyStrings, simbStrings };
			for (int c = 0; c < all.length; c += 2)
				for (int i = 0; i < all[c].length; i++)
					mapFace.put(all[c][i], all[c + 1][i]);
		}
		return mapFace;
	}
}
