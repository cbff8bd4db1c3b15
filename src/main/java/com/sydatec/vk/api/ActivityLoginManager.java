/*
 * Keeps the list of saved account ids as one preference string through Settings and registers
 * accounts into it. The list is written with ArrayList.toString and read back through
 * offline_worker.getLongArray. AddAccount stores the account under its id and updates the list,
 * then loads the profile and caches its main picture through Account.SetMainDraw. removeAccounts
 * deletes each listed account's entries and then the list itself.
 */
package com.sydatec.vk.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.sydatec.vk.lib.offline_worker;

import java.util.ArrayList;

public class ActivityLoginManager extends Activity {
	public static final String ACCOUNT_LIST="ACCOUNT_LIST";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * An empty list removes the key instead of storing "[]"; otherwise toString stores text such
	 * as "[1, 2]".
	 */
	public static void saveAccountList(Context c, ArrayList<Long> account_list){
		if (account_list.size()!=0){
			Settings.setStringFromPref(c, ACCOUNT_LIST, account_list.toString());
		}else{
			Settings.removeStringFromPref(c, ACCOUNT_LIST);
		}
	}
	public static ArrayList<Long> GetAccountList(Context c){
		ArrayList<Long> aa = offline_worker.getLongArray(Settings.getStringFromPref(c, ACCOUNT_LIST));
		return aa;
	}
	public static void removeFromAccountList(Context c, Long uid){
		ArrayList<Long> aa = offline_worker.getLongArray(Settings.getStringFromPref(c, ACCOUNT_LIST));
		// Because uid is a Long, this calls remove(Object), which drops the first equal element
		// rather than an index; an absent uid leaves the list unchanged.
		aa.remove(uid);
		saveAccountList(c, aa);
	}
	
	
	public static void AddAccount(final Account _account, final Activity loginActivity){
		ArrayList<Long> aa = GetAccountList(loginActivity);
		final Long l;
		// Uses the id already in memory, otherwise getID restores it from the unsuffixed keys,
		// which also sets _account.user_id to l.
		if (_account.user_id!=0){
			l = _account.user_id;
		}else{
			l = _account.getID(loginActivity);
		}
		
		// Skips ids already listed and id 0, so nothing is saved or loaded when no account id is
		// known.
		if (aa.contains(l)==false && l!=0){
			aa.add(l);
			_account.save(loginActivity, ""+_account.user_id);
			Settings.setStringFromPref(loginActivity, ACCOUNT_LIST, aa.toString());
			
			// After the profile loads, the account is saved again under l, and the main drawable
			// is cached under the same key only when the profile gives a non-empty image URL.
			Constants._VK_Profile.load(loginActivity, new UserVKprofile.OnBitmapLoaded() {
				
				@Override
				public void OnLoad(Drawable d) {
					Drawable md = Constants._VK_Profile.GetMainDraw();
					_account.save(loginActivity, ""+String.valueOf(l));
					String mainUrl = Constants._VK_Profile.getUrlImage(loginActivity);
					if (mainUrl!=null && mainUrl.length()!=0){
						Account.SetMainDraw(md, loginActivity, mainUrl, ""+String.valueOf(l));
					}	
				}
			});

		}
	}
	
	/**
	 * Deletes each listed id's suffixed entries through Constants._account, then removes the list
	 * key directly from the default preferences.
	 */
	public static void removeAccounts(final Activity loginActivity){
		ArrayList<Long> aa = GetAccountList(loginActivity);
		
		for (int i=0;i<aa.size();i++){
			Constants._account.delete(loginActivity, ""+String.valueOf(aa.get(i)));
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(loginActivity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(ActivityLoginManager.ACCOUNT_LIST);
		editor.commit();
	}

}
