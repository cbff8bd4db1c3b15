/*
 * Backs a list view of a group's banned users, drawing each row with name, comment, reason, ban
 * date, end or unban time, an avatar, a profile button and an unban button. The constructor copies
 * the list and starts a daemon thread that fetches profiles for every banned uid. When profiles
 * arrive they are stored in a map keyed by uid and the list is refreshed on the UI thread so
 * avatars appear. Unbanning drops the row at once and then calls the API on a separate daemon
 * thread. An empty list is drawn as a single row holding the empty message.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.BannedUser;
import vk.api.KException;
import vk.api.User;

public class ban_adapter extends BaseAdapter
{
	/**
	 * Not assigned in this class; when non-null it is dismissed after a profile is opened from a
	 * row.
	 */
	public static Dialog papa = null;
	/**
	 * Stays null until the background fetch returns at least one profile, so rows drawn before
	 * then have no avatar and their profile button does nothing.
	 */
	Map<Long,User> UserMap = null;
	Activity _Activity;
	LayoutInflater _Inflater;
	Long gid;
	ArrayList<BannedUser> AB;
	String EmptyText;
	public ban_adapter(Activity Activity,ArrayList<BannedUser> AB,Long gid,String EmptyText)
	{
		_Activity = Activity;
		this.gid = gid;
		// Default empty message, replaced below when the caller passes non-null text.
		this.EmptyText = _Activity.getString(R.string.ban_load_empty);
		// Copied so that removals on unban leave the caller's list untouched.
		this.AB = new ArrayList<BannedUser>(AB);
		
		_Inflater = LayoutInflater.from(Activity);
		
		if(EmptyText!=null)
			this.EmptyText = EmptyText;
		
		ArrayList<Long> AL = new ArrayList<Long>();
		
		for(int i=0;i<AB.size();i++)
			AL.add(AB.get(i).uid);
		
		// The getInfo constructor starts its own thread, so creating it is enough.
		new getInfo(AL);
	}
	@Override
	public int getCount() {
		// Reports one row when empty so getView can draw the empty-message text.
		return AB.size() != 0 ? AB.size() : 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		
		if(AB.size() == 0)
		{
			TextView tv = new TextView(_Activity);
			tv.setText(EmptyText);
			return tv;
		}
		
		// A recycled view may be the plain TextView from the empty case, which has no b_name, so
		// it is re-inflated.
		if(vi == null || vi.findViewById(R.id.b_name) == null)
			vi = _Inflater.inflate(R.layout.xml_ban_item, null);
		
		final BannedUser cb = AB.get(position);
		
		AQuery aq = new AQuery(vi);		
		aq.id(R.id.b_name).text(cb.first_name+" "+cb.last_name);
		aq.id(R.id.b_comment).text(cb.comment);
		if(cb.comment==null || cb.comment.length()==0)
			aq.id(R.id.b_comment).gone();
		else
			aq.id(R.id.b_comment).visible();
		
		aq.id(R.id.b_reason).text(_Activity.getString(R.string.ban_reason)+cb.getReason());
		aq.id(R.id.b_date).text(lib.getDataFrom(_Activity, cb.date, true));
		
		// An ended value of 0 shows the permanent-ban label; otherwise the unban label is followed
		// by the formatted time.
		if(cb.ended == 0)
			aq.id(R.id.b_end).text(_Activity.getString(R.string.ban_ever));
		else
			aq.id(R.id.b_end).text(_Activity.getString(R.string.was_un_banned)+lib.getDataFrom(_Activity, cb.ended, true));
				
		if(cb.ended!=0)
			aq.id(R.id.b_end).visible();
		
		if(UserMap!=null)
		{
			// The CIRCLE_AVA setting, false when unset, is passed to the image loader with the
			// user's photo.
			boolean corp = Settings.getrSet(_Activity,"CIRCLE_AVA", false);
			ThrederImage.SetThreadmage(_Activity, aq.id(R.id.b_ava).getImageView(), lib.getPhotoFromUser(UserMap.get(cb.uid)), corp, true);
		}
		
		aq.id(R.id.b_profile).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read once into a local so the null check and the lookup see the same map.
				Map<Long,User> map = UserMap;
				User u = map != null ? map.get(cb.uid) : null;
				if(u == null)
					return;
				ActivityMainScreen.OpenFragmentProfile(u,u.uid);
				
				if(papa!=null)
					papa.dismiss();
			}
		});
		
		aq.id(R.id.b_cancel).clicked(new UnBanUser(cb.uid));
		
		return vi;
	}
		
	private class UnBanUser implements View.OnClickListener
	{
		Long USER = 0L;
		
		public UnBanUser(Long user)
		{
			this.USER = user;
		}
		
		@Override
		public void onClick(View v) {
			// Removes only the first entry whose uid matches, comparing safely when USER is null.
			for(int i=0;i<AB.size();i++)
				if(USER != null ? USER.equals(AB.get(i).uid) : AB.get(i).uid == null)
				{
					AB.remove(i);
					break;
				}
			
			// The row disappears before the server call; a failed call is only printed, so the row
			// does not come back.
			notifyDataSetChanged();
			
			Thread TH = new Thread()
			{
				public void run() 
				{
					try {
						ManagerAPI.api(_Activity).UnBanUser(gid, USER);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (KException e) {
						e.printStackTrace();
					}
				
					super.run();
				}
			};
			
			TH.setDaemon(true);
			TH.start();
		}
		
	}
	
public class getInfo extends Thread
{
	/**
	 * Uids are held as strings for the getProfiles call.
	 */
	ArrayList<String> AL = new ArrayList<String>();
	
	public getInfo(ArrayList<Long> AL)
	{
		for(int i=0;i<AL.size();i++)
			this.AL.add(""+String.valueOf(AL.get(i)));
		
		setDaemon(true);
		start();
	}
	
	public void run()
	{
		try {
			ArrayList<User> AU = ManagerAPI.api(_Activity).getProfiles(AL, null, "");
			// With no profiles returned, UserMap stays null and no refresh happens.
			if(AU == null || AU.size()==0)
				return;
			
			UserMap = new HashMap<Long, User>();
			
			for(int i=0;i<AU.size();i++)
				UserMap.put(AU.get(i).uid, AU.get(i));
			
			// The adapter refresh is posted to the UI thread because this code runs on a
			// background thread.
			_Activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (KException e) {
			e.printStackTrace();
		}
		
		super.run();
	}
}
	
}
