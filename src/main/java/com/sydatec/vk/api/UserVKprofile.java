/*
 * Keeps the user's profile picture in a static Drawable shared by all instances, saved as a PNG in
 * the private file "ProfileDraw" and tied to its source URL under the "main_url" default
 * preference. SetMainDraw holds the drawable, records the URL and writes the file on a background
 * thread. load later reads that file back on a daemon thread, fills the static drawables and
 * reports the picture on the UI thread. needUpdateImage compares a candidate URL with the stored
 * one so callers can skip downloading it again.
 */
package com.sydatec.vk.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sydatec.vk.lib.lib;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UserVKprofile {
	/**
	 * Uncropped picture, set by load or SetMainDraw and returned by GetMainDraw; being static, it
	 * outlives any single instance.
	 */
	static Drawable MyDraw = null;
	public static Drawable CorpDraw = null;

	public interface OnBitmapLoaded {
		public void OnLoad(Drawable image);
	}

	/**
	 * Decoding starts only when no picture is held yet. MyDraw is checked right after start, when
	 * the worker may not have finished, so callers should rely on the OnLoad callback; true means
	 * a picture was already present.
	 */
	public boolean load(final Activity context, final OnBitmapLoaded load) {
		if (MyDraw == null) {
			Thread TH = new Thread() {
				@Override
				public void run() {
					Bitmap b;
					FileInputStream fstream = null;
					try {
						fstream = context.openFileInput("ProfileDraw");
						BufferedInputStream buf = new BufferedInputStream(fstream);
						// Sizes the array from available(), the byte count the stream reports as
						// readable, then decodes that array in one pass.
						byte[] bitMapA = new byte[buf.available()];
						buf.read(bitMapA);
						b = BitmapFactory.decodeByteArray(bitMapA, 0, bitMapA.length);
						MyDraw = new BitmapDrawable(context.getResources(), b);
						// CorpDraw gets the version cropped by lib.getCroppedBitmap; a missing
						// file ends in the FileNotFoundException branch with both fields
						// unchanged.
						CorpDraw = new BitmapDrawable(context.getResources(), lib.getCroppedBitmap(b));
						if (context != null) {
							context.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (load != null)
										load.OnLoad(MyDraw);
								}
							});
						}
						Log.v("", "" + b);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (fstream != null)
							try {
								fstream.close();
							} catch (IOException e) {
							}
					}

					super.run();
				}
			};
			TH.setDaemon(true);
			TH.start();
			if (MyDraw == null)
				return false;
		}
		return true;
	}

	/**
	 * Returns false only when a URL is stored and equals url (compareTo gives 0); a missing key or
	 * a different URL gives true.
	 */
	public boolean needUpdateImage(Context context, String url) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.contains("main_url")) {
			String acces = prefs.getString("main_url", "");
			if (acces.compareTo(url) == 0)
				return false;
		}
		return true;
	}

	public String getUrlImage(Context context) {
		if (context == null)
			return null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.contains("main_url")) {
			prefs.contains("main_url");
			String cd = prefs.getString("main_url", null);
			return cd;
		}
		return null;
	}

	public void SetMainDraw(Drawable d, final Context context, String url) {
		if (context == null)
			return;
		MyDraw = d;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("main_url", url);
		editor.commit();
		// d must be a BitmapDrawable or this cast throws; the bitmap is captured here so the
		// thread below writes this exact image.
		final Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
		new Thread(new Runnable() {
			public void run() {

				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput("ProfileDraw", Context.MODE_PRIVATE);
					// PNG is lossless, so quality 100 does not change the output; MODE_PRIVATE
					// replaces any earlier file of that name.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (fos != null)
					try {
						fos.close();
					} catch (Exception e) {
					}
			}
		}).start();
	}

	public Drawable GetMainDraw() {
		return MyDraw;
	}
}
