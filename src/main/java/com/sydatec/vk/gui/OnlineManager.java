/*
 * Keeps two lists of tracked users in private SharedPreferences files through offline_worker:
 * OnlineManagerNoty for going-online alerts and OfflineManagerNoty for going-offline alerts. The
 * add methods merge by uid, skipping users already stored, and removeFromList drops one entry.
 * ShowOnline and ShowOffline take a batch of user ids; for each id found in the matching list
 * showIsOnline shows a custom toast, optionally with a sound, gated by the ONLINE_MANAGER_APP and
 * ONLINE_SOUND settings.
 */
package com.sydatec.vk.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.lib.offline_worker;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.User;

/**
 * Class for online and offline user show and save
 */
public class OnlineManager {
	/**
	 * Clears both preference files entirely, so both alert lists become empty.
	 */
	public static void removeFriendsList(FragmentActivity activity)
	{
		SharedPreferences prefs = activity.getSharedPreferences(
				"OnlineManagerNoty", Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
		prefs = activity.getSharedPreferences(
				"OfflineManagerNoty", Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
	}
	/**
	 * Adds the same users to both lists. The copy au2 must be taken before au is filtered, since
	 * au is changed in place and ends up holding the merged online list.
	 */
	public static void addToList(FragmentActivity activity,ArrayList<User> au)
	{
		ArrayList<User> au2 = new ArrayList<User>(au);
		ArrayList<User> old = offline_worker.getOfflineUserList(activity, "OnlineManagerNoty");
		// Removing at i and then decrementing i keeps the next element from being skipped; e.g.
		// with uids [5, 7] and 5 stored, 5 is removed, i goes back to 0, and 7 is checked next.
		for(int i=0;i<au.size();i++)
		{
			boolean has = false;
			for(int j=0;j<old.size();j++)
			{
				if(old.get(j).uid == au.get(i).uid)
				{
					has = true;
					break;
				}
			}
			if(has)
			{
				au.remove(i);
				i--;
			}
		}
		// New users come first, then the stored ones, e.g. stored [5] and new [5, 7] save as [7,
		// 5].
		au.addAll(old);
		offline_worker.saveUserArray(activity, au, "OnlineManagerNoty");
		// Drawables are saved for the online list only.
		offline_worker.SaveUsersDrawable(activity, au);
		
		old = offline_worker.getOfflineUserList(activity, "OfflineManagerNoty");
		for(int i=0;i<au2.size();i++)
		{
			boolean has = false;
			for(int j=0;j<old.size();j++)
			{
				if(old.get(j).uid == au2.get(i).uid)
				{
					has = true;
					break;
				}
			}
			if(has)
			{
				au2.remove(i);
				i--;
			}
		}
		au2.addAll(old);
		offline_worker.saveUserArray(activity, au2, "OfflineManagerNoty");
	}
	/**
	 * Merges into the chosen list only; au is modified in place, and drawables are saved whichever
	 * list is chosen.
	 */
	public static void addToList(FragmentActivity activity,ArrayList<User> au,boolean online)
	{
		String _noty;
		if(online) _noty = "OnlineManagerNoty"; else _noty = "OfflineManagerNoty";
		ArrayList<User> old = offline_worker.getOfflineUserList(activity, _noty);
		for(int i=0;i<au.size();i++)
		{
			boolean has = false;
			for(int j=0;j<old.size();j++)
			{
				if(old.get(j).uid == au.get(i).uid)
				{
					has = true;
					break;
				}
			}
			if(has)
			{
				au.remove(i);
				i--;
			}
		}
		au.addAll(old);
		offline_worker.saveUserArray(activity, au, _noty);
		offline_worker.SaveUsersDrawable(activity, au);		
	}
	public static void removeFromList(FragmentActivity activity,User u,boolean online)
	{
		String _noty;
		if(online) _noty = "OnlineManagerNoty"; else _noty = "OfflineManagerNoty";
		ArrayList<User> old = offline_worker.getOfflineUserList(activity, _noty);
		// Only the first entry with a matching uid is removed; the list is saved even when no
		// match is found.
		for(int j=0;j<old.size();j++)
		{
			if(old.get(j).uid == u.uid)
			{
				old.remove(j);
				break;
			}
		}
		offline_worker.saveUserArray(activity, old, _noty);	
	}
	public static void addToList(FragmentActivity activity,User u,boolean online)
	{
		String _noty;
		if(online) _noty = "OnlineManagerNoty"; else _noty = "OfflineManagerNoty";
		ArrayList<User> old = offline_worker.getOfflineUserList(activity, _noty);
			boolean has = false;
			for(int j=0;j<old.size();j++)
			{
				if(old.get(j).uid == u.uid)
				{
					has = true;
					break;
				}
			}
			// An already stored uid leaves the list unchanged; a new user goes at the end.
			if(!has)
				old.add(u);
		offline_worker.saveUserArray(activity, old, _noty);	
	}
	public static boolean hasFriendsInList(FragmentActivity activity)
	{
		ArrayList<User> au = offline_worker.getOfflineUserList(activity, "OnlineManagerNoty");
		ArrayList<User> auof = offline_worker.getOfflineUserList(activity, "OfflineManagerNoty");
		// True when either list holds at least one user.
		return ((au!=null && au.size()!=0)||(auof!=null && auof.size()!=0));
	}
	public static boolean hasFriendsInOfflineList(FragmentActivity activity)
	{
		ArrayList<User> au = offline_worker.getOfflineUserList(activity, "OfflineManagerNoty");
		return (au!=null && au.size()!=0);
	}
	/**
	 * Counts the online list only.
	 */
	public static int getSize(FragmentActivity activity)
	{
		ArrayList<User> au = offline_worker.getOfflineUserList(activity, "OnlineManagerNoty");
		return (au==null)?0:au.size();
	}
	/**
	 * Shows a toast that a tracked user went online or offline.
	 * @return false if the user is not in the matching list
	 */
	public static boolean showIsOnline(Context a,long id,boolean online)
	{
		// The two branches differ only in the list searched and the action text; the user must be
		// in the list that matches the online flag or no toast appears.
		if(online)
		{
			ArrayList<User> old = offline_worker.getOfflineUserList(a, "OnlineManagerNoty");
			User cu = null;
			for(int i=0;i<old.size();i++)
			{
				if(old.get(i).uid == id)
				{
					cu = old.get(i);	
					break;
				}
			}
			if(cu==null)
				return false;
			
			View vi = LayoutInflater.from(a).inflate(R.layout.xml_online_user_toast, null);
		    AQuery aq = new AQuery(vi);
		    // The CIRCLE_AVA setting, default false, is passed on to ThrederImage along with the
		    // photo from lib.getPhotoFromUser.
		    boolean corp = com.sydatec.vk.api.Settings.getrSet(a, "CIRCLE_AVA", false);
		    ThrederImage.SetThreadmage(a,aq.id(R.id.t_ava).getImageView(),lib.getPhotoFromUser(cu),corp,false);
		    aq.id(R.id.t_name).text(cu.first_name + " " + cu.last_name);
		    aq.id(R.id.t_action).text(online ? a.getString(R.string.its_now_online) :  a.getString(R.string.its_now_offline));
		    Toast t = new Toast(a);
		    // Bottom-centred, 20 px up from the edge, shown for Toast.LENGTH_LONG.
		    t.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 20);
		    t.setDuration(Toast.LENGTH_LONG);
		    t.setView(vi);
		    t.show();
		}
		if(!online)
		{
			ArrayList<User> old = offline_worker.getOfflineUserList(a, "OfflineManagerNoty");
			User cu = null;
			for(int i=0;i<old.size();i++)
			{
				if(old.get(i).uid == id)
				{
					cu = old.get(i);	
					break;
				}
			}
			if(cu==null)
				return false;
			
			View vi = LayoutInflater.from(a).inflate(R.layout.xml_online_user_toast, null);
		    AQuery aq = new AQuery(vi);
		    boolean corp = com.sydatec.vk.api.Settings.getrSet(a, "CIRCLE_AVA", false);
		    ThrederImage.SetThreadmage(a,aq.id(R.id.t_ava).getImageView(),lib.getPhotoFromUser(cu),corp,false);
		    aq.id(R.id.t_name).text(cu.first_name + " " + cu.last_name);
		    aq.id(R.id.t_action).text(online ? a.getString(R.string.its_now_online) :  a.getString(R.string.its_now_offline));
		    Toast t = new Toast(a);
		    t.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 20);
		    t.setDuration(Toast.LENGTH_LONG);
		    t.setView(vi);
		    t.show();
		}
		return true;
	}
	public static void ShowOnline(Context _instance,ArrayList<Long> online)
	{
		if(com.sydatec.vk.api.Settings.getrSet(_instance, "ONLINE_MANAGER_APP", false))  
		{
			for(int i=0;i<online.size();i++)
			{
				// The sound plays only for ids that produced a toast, so ids not in the list stay
				// silent.
				if(OnlineManager.showIsOnline(_instance,online.get(i),true))
					if(com.sydatec.vk.api.Settings.getrSet(_instance, "ONLINE_SOUND", false))  
					{
						// Looks up the raw resource named pop by name at run time; each alert gets
						// its own MediaPlayer, released on completion.
						int resID=_instance.getResources().getIdentifier("pop", "raw", _instance.getPackageName());
						MediaPlayer mediaPlayer = MediaPlayer.create(_instance, resID);
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) { mp.release(); }
						});
						mediaPlayer.start();
					}
			}
		}
	}
	public static void ShowOffline(Context _instance,ArrayList<Long> online)
	{
		if(com.sydatec.vk.api.Settings.getrSet(_instance, "ONLINE_MANAGER_APP", false))  
		{
			for(int i=0;i<online.size();i++)
			{
				if(OnlineManager.showIsOnline(_instance,online.get(i),false))
					if(com.sydatec.vk.api.Settings.getrSet(_instance, "ONLINE_SOUND", false))  
					{
						// Same flow as ShowOnline, but checks the offline list and plays the raw
						// resource dub.
						int resID=_instance.getResources().getIdentifier("dub", "raw", _instance.getPackageName());
						MediaPlayer mediaPlayer = MediaPlayer.create(_instance, resID);
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) { mp.release(); }
						});
						mediaPlayer.start();
					}
			}
		}
	}
}
