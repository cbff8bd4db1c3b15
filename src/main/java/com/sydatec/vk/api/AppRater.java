/*
 * Decides when to ask the user to rate the app and shows the prompt, keeping a launch count, a
 * first-launch time and a dontshowagain flag in a named SharedPreferences file. The Activity
 * overload does the bookkeeping on a daemon thread and shows the dialog on the UI thread once
 * there are at least 7 launches and 2 days have passed. The Context overload runs on the calling
 * thread and checks only a one-day gap. "Rate now" and "No, thanks" set the flag so later calls
 * return early, while "Later" leaves it set to prompt again. timeToGo and date_first_launch_clear
 * let callers test or restart the one-day window.
 */
package com.sydatec.vk.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
	public final static String APP_SETTINGS_NAME = "rate_app_new_version_miro";
	private final static String APP_TITLE = "Miro Вконтакте";
	/**
	 * Two days becomes 2*24*60*60*1000 = 172,800,000 ms, which still fits in an int.
	 */
	private final static int DAYS_UNTIL_PROMPT = 2;
	private final static int LAUNCH_UNTIL_PROMPT = 7;
 
	public static void app_launched(final Activity mContext) {

		Thread TH = new Thread() {
			public void run() {
				SharedPreferences prefs = mContext.getSharedPreferences(
						APP_SETTINGS_NAME, 0);
				// Returns before counting, so launches stop being recorded once the flag is set.
				if (prefs.getBoolean("dontshowagain", false)) {
					return;
				}
				final SharedPreferences.Editor editor = prefs.edit();
 
				// Increment launch counter
				long launch_count = prefs.getLong("launch_count", 0) + 1;
				editor.putLong("launch_count", launch_count);
 
				// Get date of first launch
				Long date_firstLaunch = prefs.getLong("date_first_launch", 0);
				// A stored 0 means no first launch was recorded, so the first call stamps the
				// current time.
				if (date_firstLaunch == 0) {
					date_firstLaunch = System.currentTimeMillis();
					editor.putLong("date_first_launch", date_firstLaunch);
				}
 
				// Wait at least n days before opening
				if (launch_count >= LAUNCH_UNTIL_PROMPT) {
					// For example, a seventh launch one day after the first passes the count but
					// not the time check, and a launch three days later shows the dialog.
					if (System.currentTimeMillis() >= date_firstLaunch
							+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
						if (mContext!=null){
							// The dialog is built and shown on the UI thread, while this
							// background thread goes on to commit the counters.
							mContext.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									showRateDialog(mContext, editor);
								}
							});
						}
						
					}
				}
				// Commits the counter and first-launch time whether or not the dialog was shown;
				// the dialog's buttons later commit the same editor again with the flag.
				editor.commit();
				super.run();
			}
		};
		TH.setDaemon(true);
		TH.start();
	}
 
	private static void showRateDialog(final Context mContext,
			final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(mContext);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		String sMessage = "Если Вам понравился Miro Вконтакте, пожалуйста оцените наше приложение, это не займет много времени. Спасибо за Вашу поддержку";
		// setCancelable(false) stops the back key from dismissing the dialog, so the user has to
		// pick one of the three buttons.
		builder.setMessage(sMessage)
				.setTitle("Оцените Miro Вконтакте")
				.setIcon(mContext.getApplicationInfo().icon)
				.setCancelable(false)
				.setPositiveButton("Оценить сейчас",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								editor.putBoolean("dontshowagain", true);
								editor.commit();
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName()));
								mContext.startActivity(intent);
								dialog.dismiss();
							}
						})
				.setNeutralButton("Позже",new DialogInterface.OnClickListener() {
					// "Later" leaves the flag unset, and the count stays above the threshold, so
					// the next qualifying launch prompts again.
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.setNegativeButton("Нет, спасибо",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (editor != null) {
									editor.putBoolean("dontshowagain", true);
									editor.commit();
								}
								dialog.dismiss();
							}
						});

		AlertDialog adm = builder.create();
		adm.show();
	}
	
	/**
	 * Ignores the launch count when deciding and shows the dialog on the calling thread, so it has
	 * to be called from the UI thread.
	 */
	public static void app_launched(final Context mContext, final String pref) {

				SharedPreferences prefs = mContext.getSharedPreferences(	pref, 0);
				
				if (prefs.getBoolean("dontshowagain", false)) {
					return;
				}
				final SharedPreferences.Editor editor = prefs.edit();
	 
				// Increment launch counter
				long launch_count = prefs.getLong("launch_count", 0) + 1;
				editor.putLong("launch_count", launch_count);
	 
				// Get date of first launch
				Long date_firstLaunch = prefs.getLong("date_first_launch", 0);
				if (date_firstLaunch == 0) {
					date_firstLaunch = System.currentTimeMillis();
					editor.putLong("date_first_launch", date_firstLaunch);
				}
	 
				// Wait at least one day before opening
					if (System.currentTimeMillis() >= date_firstLaunch + (24 * 60 * 60 * 1000)) {
						
							showRateDialog(mContext, editor);
						
					}
				editor.commit();
	}
	
	/**
	 * Reads only the first-launch time, so with nothing stored (0) any current time is past 0 plus
	 * one day and the result is true.
	 */
	public static boolean timeToGo(final Context mContext, final String pref) {
		SharedPreferences prefs = mContext.getSharedPreferences(pref, 0);
		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_first_launch", 0);
		
			// Wait at least one day before opening
			if (System.currentTimeMillis() >= date_firstLaunch	+ (24 * 60 * 60 * 1000)) {
				return true;
			}
		
		return false;
	}
	/**
	 * Stamps the current time as the first launch, so timeToGo returns false for the next 24
	 * hours.
	 */
	public static void date_first_launch_clear(final Context mContext, final String pref){
		SharedPreferences prefs = mContext.getSharedPreferences(pref, 0);
		prefs.edit().putLong("date_first_launch", System.currentTimeMillis()).commit();
	}
	public static void dialog_showed(final Context mContext, final String pref){
	}
	
}
