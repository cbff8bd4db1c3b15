/*
 * Holds an access token and a numeric user id and persists them in the default SharedPreferences,
 * either under plain keys for the current account or under keys suffixed with a profile key so
 * several accounts can sit side by side. Static helpers cache a profile picture per profile key.
 * SetMainDraw stores the picture's URL in preferences and writes the bitmap as a PNG to a private
 * file on a background thread. loadDrawable reads that file back, and needUpdateImageOfAccount
 * compares a new URL with the stored one. load adopts stored values only when both are present,
 * while restore copies them unconditionally, and getID falls back to restore while the id is still
 * 0.
 */
package com.sydatec.vk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class Account {
	public String access_token = null;
	public long user_id = 0;
	
	/**
	 * Each Account constructor replaces this shared map with a fresh one, so all instances see the
	 * latest map, and the garbage collector may clear it under memory pressure.
	 */
	public static SoftReference<Map<Long, Drawable>> CacheDrawable=null;
	
	public Account(){
		CacheDrawable = new SoftReference<Map<Long, Drawable>>(new HashMap<Long, Drawable>());
	}
	
	public static Drawable loadDrawable(Context context, final String Profile_key){
		Bitmap userImage;
	    BitmapDrawable Draw;
		
		FileInputStream fstream=null;
		try {
			// The name is "ProfileDraw" plus the profile key, the same name SetMainDraw writes, so
			// both must be given the same key.
			fstream=context.openFileInput("ProfileDraw"+Profile_key);
			BufferedInputStream buf=new BufferedInputStream(fstream);
			// For a local file, available() gives the byte count used to size the buffer, which is
			// then filled by a single read call.
			int sizeArray=buf.available();
			byte[] bitMapA=new byte[sizeArray];
			buf.read(bitMapA);
			userImage = BitmapFactory.decodeByteArray(bitMapA, 0, bitMapA.length);
			Draw = new BitmapDrawable(context.getResources(), userImage);
			Log.v("", "Main drawable loaded"+Profile_key);
			return Draw;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fstream!=null){
				try {
					fstream.close();
				} catch (Exception e) {
				}
			}
		}
		// Reached only when opening or reading the file threw, so callers get null when no cached
		// picture exists for the key.
		Draw=null;
		return Draw;
	}
	
	/**
	 * Does nothing when context is null; d must be a BitmapDrawable, or the cast below throws
	 * ClassCastException.
	 */
	public static void SetMainDraw(final Drawable d, final Context context, String url, final String Profile_key){
		//Saving image url
		if (context!=null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			SharedPreferences.Editor editor = prefs.edit();	
			editor.putString("main_url"+Profile_key, url);
			// commit writes synchronously, so the new URL is stored before the background file
			// write starts.
			editor.commit();
			//Saving File
			final Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
			Thread t = new Thread (new Runnable() {
				
				@Override
				public void run() {
					FileOutputStream fos=null;
					try {
						fos=context.openFileOutput("ProfileDraw"+Profile_key, Context.MODE_PRIVATE);
						// PNG is lossless, so the quality value 100 is ignored by compress.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (fos!=null){
						try {
							fos.close();
						} catch (Exception e) {
						}
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Returns false only when a URL is stored for this key and equals url exactly; for example,
	 * stored "a.jpg" and url "a.jpg" give false, while a missing key or a different URL gives
	 * true, and a null url makes compareTo throw NullPointerException.
	 */
	public boolean needUpdateImageOfAccount(Context context, String url,  String Profile_key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.contains("main_url"+Profile_key)){
			String acces = prefs.getString("main_url"+Profile_key, "");
			if (acces.compareTo(url)==0){
				return false;
			}
		}
		return true;
	}
	
	
	
	/**
	 * Keys are the plain names plus the suffix, so key "12345" writes "access_token12345" and
	 * "user_id12345"; ActivityLoginManager passes the user id as the key.
	 */
	public void save(Context c, String Profile_key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		SharedPreferences.Editor editor = prefs.edit();	
		editor.putString("access_token"+Profile_key, access_token);
		editor.putLong("user_id"+Profile_key, user_id);
		editor.commit();
	}
	
	public boolean load(Context c, String Profile_key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String acces = prefs.getString("access_token"+Profile_key, null);
		long ID = prefs.getLong("user_id"+Profile_key, 0);
		boolean result=false;
		// A null token or an id of 0 leaves the fields untouched and returns false.
		if (acces!=null && ID!=0){
			access_token=acces;
			user_id=ID;
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Unlike load, this overwrites the fields even when nothing is stored, leaving null and 0.
	 */
	public void restore(Context c, String Profile_key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		access_token = prefs.getString("access_token"+Profile_key, null);
		user_id = prefs.getLong("user_id"+Profile_key, 0);
	}
	
	/**
	 * Reads preferences only while user_id is 0, so an id already in memory is never replaced.
	 */
	public Long getID(Context c, String Profile_key){
		if (user_id==0){
			restore (c, Profile_key);
		}
		return user_id;
	}

	/**
	 * Removes only the two suffixed credential keys; the main_url entry and the ProfileDraw file
	 * for the key stay.
	 */
	public void delete(Context c, String Profile_key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		SharedPreferences.Editor editor = prefs.edit();	
		editor.remove("access_token"+Profile_key);
		editor.remove("user_id"+Profile_key);
		editor.commit();
	}
	
	public String getDefaultAccount(Context c, String Profile_key){
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
	    return prefs.getString("access_token"+Profile_key, null);
	}

	/**
	 * These unsuffixed overloads use the plain "access_token" and "user_id" keys, which hold the
	 * current account.
	 */
	public void save(Context c){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		SharedPreferences.Editor editor = prefs.edit();	
		editor.putString("access_token", access_token);
		editor.putLong("user_id", user_id);
		editor.commit();
	}
	
	public boolean load(Context c){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String acces = prefs.getString("access_token", null);
		long ID = prefs.getLong("user_id", 0);
		boolean result=false;
		if (acces!=null && ID!=0){
			access_token=acces;
			user_id=ID;
			result = true;
		}
		
		return result;
	}

	public void restore(Context c){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		access_token = prefs.getString("access_token", null);
		user_id = prefs.getLong("user_id", 0);
	}
	
	public Long getID(Context c){
		if (user_id==0){
			restore (c);
		}
		return user_id;
	}
	

	/**
	 * clear() empties the whole default preferences file, including every suffixed profile entry
	 * and main_url value, not just the two plain keys.
	 */
	public void delete(Context c){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();	
		editor.clear();
		editor.commit();
	}
	
	
	
}
