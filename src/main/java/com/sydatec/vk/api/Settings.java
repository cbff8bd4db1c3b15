/*
 * Wraps the app's default SharedPreferences in static helpers keyed by the string constants
 * declared below, with no state of their own: each call fetches the preferences again from the
 * Context it is given. Getters read with a fallback, and several first store a default when the
 * key is absent (the player modes, image size, scale and the trigger flags via initPref), so later
 * reads anywhere in the app see a stored value. Setters write one key each and commit
 * synchronously. getTrigers bundles nine boolean flags into a map, and getNotifi turns the vibrate
 * and light flags into Notification default bits.
 */
package com.sydatec.vk.api;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sydatec.vk.R;
import com.sydatec.vk.lib.lib;

import java.util.HashMap;
import java.util.Map;

public class Settings {

	/**
	 * The constant's string value, not its Java name, is the key saved on the device, so changing
	 * a value leaves previously saved settings behind under the old key.
	 */
	public static final String CIRCLE_AVA = "CIRCLE_AVA";
	public static final String FULL_NEWS = "FULL_NEWS_WALL";
	public static final String WALL_TEXTSIZE = "WALL_TEXTSIZE_APP";
	public static final String PISH_INCOGN = "PISH_INCOGN_MODE";
	public static final String SAVE_HISTORY = "SAVE_HISTORY_MESSAGES";
	public static final String ANIM_DIALOG = "ANIM_DIALOG_APP";
	public static final String ONLINE_MANAGER = "ONLINE_MANAGER_APP";
	public static final String IMAGE_SIZE = "SIZE_LOADING_IMAGE_APP";
	public static final String _STYLE = "STYLE_APP";
	public static final String RING = "ringtone_app";
	public static final String VIB = "VIBRATE_NOTY";
	public static final String LIG = "LIGHTS_NOTY";
	public static final String ON_START_DO_IT = "ON_START_DO_IT";
	public static final String FULLSCREEN_MODE = "FULLSCREEN_MODE_M";
	public static final String BETA_DIALOGS = "BETA_DIALOGS";
	public static final String _SIMPLE_PROFILE = "SIMPLE_MY_PROFILE";
	public static final String AUTO_AUTH = "AUTO_AUTH_APP";
	public static final String _PUSH = "_PUSH_NOTY_ENABLE";
	public static final String _IMAGE_NOTY = "IMA_NOTY_ENABLE";
	public static final String _CLOSE_PLAYER = "_CLOSE_PLAYER_WHEN_USER_QUIT";
	public static final String _USER_PRESET_DONE = "_USER_PRESET_DONE";
	public static final String _WALL_PROFILE_MINI = "WALL_MINI_VIEW";
	public static final String _FRIEND_FRAGMENT_GRIG = "UsersViews";
	public static final String _HIDE_BAR = "HIDE_MAIN_TOP_BAR";
	public static final String LAST_ANSWER_NOTY_ID = "LAST_ANSWER_NOTY_ID_";
	public static final String OFFLINE_WORK = "OFFLINE_WORK_APP";
	public static final String PROFILE_SKIN = "PROFILE_SKIN_WHAT";
	public static final String PROGRESSIVE_LOAD = "PROGRESSIVE_LOAD";
	public static final String CACHE_LEVEL = "CACHE_LEVEL_IMAGE";
	public static final String PLAY_MODE = "PLAY_MODE_AUDIO";
	public static final String MIXING = "MIXING_AUDIO";
	public static final String ON_BACK_DOIT_INT = "ON_BACK_DOIT_INT";
	public static final String ONLINE_SOUND = "ONLINE_SOUND";

	/**
	 * A null context returns default_val without touching storage, so this read works even before
	 * a Context exists.
	 */
	public static boolean getrSet(Context _instance, String trigger, boolean default_val) {

		if (_instance != null) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(_instance);
			return preferences.getBoolean(trigger, default_val);

		}
		return default_val;

	}

	/*
	 * Настройки плеера
	 */

	public static boolean getAudioPlayerSet(Context context, String trigger) {
		// PLAY_MODE and MIXING are seeded with false on the first call, whichever trigger is asked
		// for. Any other absent trigger falls back to true: reading VIB before it was ever set
		// returns true.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (!settings.contains(Settings.PLAY_MODE))
			setAudioPlayerSet(context, Settings.PLAY_MODE, false);
		if (!settings.contains(Settings.MIXING))
			setAudioPlayerSet(context, Settings.MIXING, false);

		boolean mode = settings.getBoolean(trigger, true);

		return mode;

	}

	public static void setAudioPlayerSet(Context context, String trigger,
			Boolean set) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the value is readable as soon as this method returns.
		Editor ed = settings.edit();
		ed.putBoolean(trigger, set);
		ed.commit();

	}

	/**
	 * Writes like setAudioPlayerSet, then reads the key back with the opposite fallback and logs
	 * both values, so the verbose log shows "true true" after a successful write of true.
	 */
	public static void SetTriger(Context context, String trigger, Boolean set) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor ed = settings.edit();
		ed.putBoolean(trigger, set);
		ed.commit();
		boolean mode = settings.getBoolean(trigger, !set);
		Log.v("", mode + " " + set);
	}

	public static void SetTextValue(Activity context, String trigger,
			String set) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor ed = settings.edit();
		ed.putString(trigger, set);
		ed.commit();
	}

	/**
	 * An absent key yields an empty string.
	 */
	public static String GetTextValue(Activity context, String trigger,
			String set) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		return settings.getString(trigger, "");

	}

	// Уровни кэширования

	public static final int CACHE_ALL = 0;
	public static final int CACHE_SMART = 1;
	public static final int CACHE_SD = 2;
	public static final int CACHE_NO = 3;

	/**
	 * Получить размер, загружаемых изображений, используемый пользователем
	 * 
	 * @param context
	 * @return default по умолчанию
	 */
	public static String getImageResSettings(Context context) {
		// When lib.isfull(context) is false, "default" is returned without reading or seeding the
		// stored value.
		if (!lib.isfull(context))
			return "default";

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Seeding here means the key exists from now on, so later contains checks elsewhere see
		// it.
		if (!settings.contains(IMAGE_SIZE)) {
			 setImageResSettings(context, "default");
		}
 
		return settings.getString(IMAGE_SIZE, "default");
	}

	/**
	 * Установить размер, загружаемых изображений, используемый пользователем
	 * 
	 * @param context
	 */
	public static void setImageResSettings(Context context, String res) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor ed = settings.edit();

		ed.putString(IMAGE_SIZE, res);

		ed.commit();

	}

	// ScaleSystem

	/**
	 * Установить дополнительный коэф увеличения
	 * 
	 */
	public static void setScale(Context context, Float res) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor ed = settings.edit();

		ed.putFloat("SCALE", res);

		ed.commit();

	}

	public static float getScale(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Stores 1F on the first read so the key exists afterwards; the fallback below returns the
		// same 1F.
		if (!settings.contains("SCALE"))
			setScale(context, 1F);

		return settings.getFloat("SCALE", 1F);
	}

	/**
	 * Установка последнего отвеченного сообщения
	 */

	public static boolean haveLastAnswer(Context sInstance) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(sInstance);

		// Only presence is checked, so a stored empty string still counts as having a last answer.
		return settings.contains(LAST_ANSWER_NOTY_ID);

	}

	public static void SetLastAnswer(String set, Context sInstance) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(sInstance);
		Editor ed = settings.edit();
		ed.putString(LAST_ANSWER_NOTY_ID, set);
		ed.commit();
	}

	public static String GetLastAnswer(Context sInstance) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(sInstance);

		return settings.getString(LAST_ANSWER_NOTY_ID, "");

	}

	/**
	 * initPref runs first and stores every missing flag. For _SIMPLE_PROFILE it stores true, so on
	 * a fresh install this map reports true even though the fallback in the read below is false.
	 */
	public static Map<String, Boolean> getTrigers(Context sInstance) {
		initPref(sInstance);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(sInstance);
		// Map keys are the preference key strings themselves, so callers can look values up with
		// the constants and write them back through SetTriger.
		Map<String, Boolean> trigerMap = new HashMap<String, Boolean>();
		Boolean UsersView = settings.getBoolean(_FRIEND_FRAGMENT_GRIG, true);

		Boolean _PUSHME = settings.getBoolean(_PUSH, true);
		Boolean IMNOTY = settings.getBoolean(_IMAGE_NOTY, true);
		Boolean PC = settings.getBoolean(_CLOSE_PLAYER, true);
		Boolean HIDE = settings.getBoolean(_HIDE_BAR, true);
		Boolean SIMP = settings.getBoolean(_SIMPLE_PROFILE, false);
		Boolean SMALL_DIALOGS = settings.getBoolean(Settings.ANIM_DIALOG, true);
		Boolean SAVE_HISTOR = settings.getBoolean(Settings.SAVE_HISTORY, true);
		Boolean USER = settings.getBoolean(Settings.FULLSCREEN_MODE, false);

		trigerMap.put(Settings.FULLSCREEN_MODE, USER);
		trigerMap.put(Settings.ANIM_DIALOG, SMALL_DIALOGS);
		trigerMap.put(_SIMPLE_PROFILE, SIMP);
		trigerMap.put(Settings.SAVE_HISTORY, SAVE_HISTOR);
		trigerMap.put(_HIDE_BAR, HIDE);
		trigerMap.put(_CLOSE_PLAYER, PC);
		trigerMap.put(_IMAGE_NOTY, IMNOTY);
		trigerMap.put(_PUSH, _PUSHME);
		trigerMap.put(_FRIEND_FRAGMENT_GRIG, UsersView);

		return trigerMap;

	}

	/**
	 * Each flag is written only when its key is absent, so choices the user already saved are
	 * kept. Calling this repeatedly changes nothing after the first run.
	 */
	private static void initPref(Context sInstance) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(sInstance);
		if (!settings.contains(_FRIEND_FRAGMENT_GRIG)) {
			SetTriger(sInstance, _FRIEND_FRAGMENT_GRIG, true);

		}

		if (!settings.contains(Settings.FULLSCREEN_MODE)) {
			SetTriger(sInstance, Settings.FULLSCREEN_MODE, false);

		}
		if (!settings.contains(_SIMPLE_PROFILE)) {
			SetTriger(sInstance, _SIMPLE_PROFILE, true);

		}
		if (!settings.contains(_PUSH)) {
			SetTriger(sInstance, _PUSH, true);

		}
		if (!settings.contains(_IMAGE_NOTY)) {
			SetTriger(sInstance, _IMAGE_NOTY, true);

		}
		if (!settings.contains(_CLOSE_PLAYER)) {
			SetTriger(sInstance, _CLOSE_PLAYER, true);

		}
		if (!settings.contains(_HIDE_BAR)) {
			SetTriger(sInstance, _HIDE_BAR, true);

		}
		if (!settings.contains(Settings.ANIM_DIALOG)) {
			SetTriger(sInstance, Settings.ANIM_DIALOG, true);

		}
		if (!settings.contains(Settings.SAVE_HISTORY)) {
			SetTriger(sInstance, Settings.SAVE_HISTORY, true);

		}
	}

	/**
	 * 
	 * Получение звука оповещения
	 */

	public static String getRingtone(Context sInstance) {
		// The default sound is the bundled raw resource, addressed as an android.resource URI
		// built from the package name and the resource id.
		String RINGDEF = "android.resource://"

		+ sInstance.getPackageName() + "/" + R.raw.gentleman;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(sInstance);
		settings.getString(Settings.RING, RINGDEF);
		return settings.getString(Settings.RING, RINGDEF);
	}

	public static void setRing(Context sInstance, String RING) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(sInstance);
		Editor editr = settings.edit();
		editr.putString(Settings.RING, RING);
		editr.commit();
	}

	/**
	 * Both flags are read through getAudioPlayerSet, so an unset flag counts as true, and the call
	 * also seeds PLAY_MODE and MIXING. For example, vib=true and lig=true give
	 * DEFAULT_VIBRATE|DEFAULT_LIGHTS (2|4=6); vib=true alone gives 2; vib=false gives
	 * DEFAULT_LIGHTS (4) whatever lig is.
	 */
	public static int getNotifi(Context sInstance) {
		boolean vib = Settings.getAudioPlayerSet(sInstance, Settings.VIB);
		boolean lig = Settings.getAudioPlayerSet(sInstance, Settings.LIG);
		int val = Notification.DEFAULT_LIGHTS;

		if (vib && lig)
			val = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		else if (vib)
			val = Notification.DEFAULT_VIBRATE;

		return val;
	}

	/**
	 * Returns null for an absent key so callers can tell "never set" from any stored int. Unboxing
	 * the result straight into an int throws NullPointerException when the key is absent.
	 */
	public static Integer getIntFromPref(Context sInstance, String name) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(sInstance);
		if (!settings.contains(name))
			return null;
		else
			return settings.getInt(name, -1);
	}

	/**
	 * An absent key returns def; a present key returns its stored int.
	 */
	public static int getIntFromPref(Context sInstance, String name, int def) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(sInstance);
		if (!settings.contains(name))
			return def;
		else
			return settings.getInt(name, def);
	}

	public static void setIntFromPref(Context sInstance, String name, int value) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(sInstance);
		Editor editor = settings.edit();

		editor.putInt(name, value);

		editor.commit();
	}

	/**
	 * Commits only when the key exists, so removing an absent key writes nothing.
	 */
	public static void removeIntFromPref(Context sInstance, String name) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(sInstance);

		if (settings.contains(name)) {
			Editor editor = settings.edit();
			editor.remove(name);
			editor.commit();
		}
	}

	/**
	 * A null context makes this a silent no-op.
	 */
	public static void setStringFromPref(Context sInstance, String name,
			String value) {
		if (sInstance != null) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(sInstance);
			Editor editor = settings.edit();

			editor.putString(name, value);

			editor.commit();
		}
	}

	/**
	 * null means the key was never stored, as distinct from a stored empty string.
	 */
	public static String getStringFromPref(Context sInstance, String name) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(sInstance);
		if (!settings.contains(name))
			return null;
		else
			return settings.getString(name, "");
	}

	public static String getStringFromPref(Context sInstance, String name,
			String def) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(sInstance);
		if (!settings.contains(name))
			return def;
		else
			return settings.getString(name, def);
	}

	/**
	 * A null context is ignored. Unlike removeIntFromPref, this commits even when the key is
	 * absent, which leaves the preferences unchanged.
	 */
	public static void removeStringFromPref(Context sInstance, String name) {
		if (sInstance != null) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(sInstance);
			Editor editor = settings.edit();
			editor.remove(name);
			editor.commit();
		}
	}

}
