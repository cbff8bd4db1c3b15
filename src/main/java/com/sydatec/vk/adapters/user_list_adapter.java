/*
 * Lists users with an avatar, name and online status, cropping avatars when the CIRCLE_AVA setting
 * is on. After CheckList(), each row also shows a checkbox. Checked users are kept in checkMap by
 * uid, so their state survives row recycling, and the optional ChatButton reflects the count:
 * hidden at zero, "create dialog" at one, "create conference" at two or more. search filters the
 * list in place, SetAdapterForUpdate replaces its contents, and getCheckedUser returns the
 * selection.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mi.vslav.miro.R;

import vk.api.User;

public class user_list_adapter extends BaseAdapter {
	ArrayList<User> array;
	Activity _Activity;
	LayoutInflater _Inflater;
	/**
	 * Keyed by uid, so checking the same user again keeps one entry. The map is not cleared by
	 * search or SetAdapterForUpdate.
	 */
	Map<Long,User> checkMap=new HashMap<Long,User>();
	boolean EnableListners=true;
	boolean RequestLay=false;
	boolean CanCheck=false;
	Button ChatButton=null;
	public user_list_adapter(Activity messagesActivity, ArrayList<User> aU) {
		array=new ArrayList<User>(aU);
		_Activity=messagesActivity;
		_Inflater=LayoutInflater.from(_Activity);
	}
	/**
	 * With a button given, the selection count is shown on it; with the other constructor,
	 * ChatButton stays null and no button is updated.
	 */
	public user_list_adapter(Activity messagesActivity, ArrayList<User> aU,Button btn) {
		array=new ArrayList<User>(aU);
		_Activity=messagesActivity;
		_Inflater=LayoutInflater.from(_Activity);
		ChatButton=btn;
	}
	public void DissableListners(){
		EnableListners=false;
		
	}
	@Override
	public int getCount() {
		return array.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	View.OnClickListener addToFriendsListner=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {}
	};
	View.OnClickListener CancelR=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {}
	};
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		if(convertView==null){
			vi=_Inflater.inflate(R.layout.ava_list, null);
		}
		AQuery aq=new AQuery(vi);
		final User CU=array.get(position);
		// The setting is read on every bind, so a change takes effect as rows are redrawn.
		boolean corp=Settings.getrSet(_Activity,"CIRCLE_AVA",false);
		ThrederImage.SetThreadmage(_Activity,aq.id(R.id.ava_image).getImageView(), CU.photo_medium,corp,true);
		aq.id(R.id.ava_name).text(lib.getNameFromUser(CU));
		// Mobile users show "моб." and other online users "онлайн"; offline users get an invisible
		// status, which keeps its space in the layout.
		if (CU.online) {
			aq.id(R.id.ava_status).visible();
			if(!CU.online_mobile)
				aq.id(R.id.ava_status).text("онлайн");
			else
				aq.id(R.id.ava_status).text("моб.");
		}
		else
			aq.id(R.id.ava_status).invisible();
		if(CanCheck){
			aq.id(R.id.checkFriends).visible();
			// The checked state is restored from checkMap, because a recycled row's checkbox may
			// still show another user's state.
			if(checkMap.containsKey(CU.uid))
				aq.id(R.id.checkFriends).checked(true);
			else
				aq.id(R.id.checkFriends).checked(false);
			final CheckBox cb=aq.id(R.id.checkFriends).getCheckBox();;
			cb.setActivated(false);
			// The uid is stored in the checkbox's content description and parsed back in the click
			// handler.
			cb.setContentDescription(""+CU.uid);
			cb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					long pos=Long.parseLong(v.getContentDescription().toString());
					// the CheckBox has already toggled itself before this listener runs
					if(cb.isChecked()){
						checkMap.put(pos, CU);
					} else {
						checkMap.remove(pos);
					}
					// After toggling, for example, one selected user sets the text to
					// create_dialog, two or more set create_conference, and zero hides the button.
					if(checkMap.size()>=2&&ChatButton!=null) {
						ChatButton.setVisibility(View.VISIBLE);
						ChatButton.setText(_Activity.getResources().getString(R.string.create_conference));
					}
					if(checkMap.size()==1&&ChatButton!=null) {
						ChatButton.setVisibility(View.VISIBLE);
						ChatButton.setText(_Activity.getResources().getString(R.string.create_dialog));
					}
					if(checkMap.size()==0&&ChatButton!=null)
						ChatButton.setVisibility(View.GONE);
				}
			});
			// Tapping the row itself toggles the checkbox by hand and updates checkMap, using the
			// uid stored on the row.
			vi.setContentDescription(""+CU.uid);
			vi.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					long pos=Long.parseLong(v.getContentDescription().toString());
					if(!cb.isChecked()){
						checkMap.put(pos, CU);
						cb.setChecked(true);
					} else {
						cb.setChecked(false);
						checkMap.remove(pos);
					}
					if(checkMap.size()>=2&&ChatButton!=null) {
						ChatButton.setVisibility(View.VISIBLE);
						ChatButton.setText(_Activity.getResources().getString(R.string.create_conference));
					}
					if(checkMap.size()==1&&ChatButton!=null) {
						ChatButton.setVisibility(View.VISIBLE);
						ChatButton.setText(_Activity.getResources().getString(R.string.create_dialog));
					}
					if(checkMap.size()==0&&ChatButton!=null)
						ChatButton.setVisibility(View.GONE);
				}
			});
		}		
		return vi;
	}
	public void prepareToRequest(boolean b) {
		RequestLay=b;
	}
	/**
	 * Removes only the first user with this uid. It does not call notifyDataSetChanged, so the
	 * list redraws only when something else notifies it.
	 */
	public void removeUser(Long ID) {
		for(int i=0;i<array.size();i++){
			if(array.get(i).uid==ID){
				array.remove(i);
				break;
			}
		}
	}
	public void CheckList(){
		CanCheck=true;
	}
	/**
	 * The order of the returned users follows HashMap iteration, not the list order.
	 */
	public ArrayList<User> getCheckedUser(){
		ArrayList<User> toReturn=new ArrayList<User>();
		Iterator<Map.Entry<Long, User>> it = checkMap.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<Long, User> pairs = (Map.Entry<Long, User>)it.next();
	        toReturn.add(pairs.getValue());
	    }
		return toReturn;
	}
	
	/**
	 * Clears and refills the same list object, so a list obtained earlier from getArray stays
	 * current.
	 */
	public void SetAdapterForUpdate(ArrayList<User> userArray){
		array.clear();
		array.addAll(userArray);
		notifyDataSetChanged();
	}
	
	/**
	 * Filters in place with a case-insensitive substring match. For example, "an" keeps "Anna" and
	 * drops "Boris", and a later broader query searches only the users left.
	 */
	public void search(String query) {
		ArrayList<User> aa=new ArrayList<User>();
		for(int i=0;i<array.size();i++){
			if(lib.getNameFromUser(array.get(i)).toString().toLowerCase().contains(query.toLowerCase())){
				aa.add(array.get(i));
			}
		}
		array.clear();
		array.addAll(aa);
		notifyDataSetChanged();
	}
	/**
	 * Returns the adapter's own list, so changes made through it affect the rows.
	 */
	public ArrayList<User> getArray() {
		return array;
	}
}
