/*
 * Shows a profile screen for either a user or a community, chosen by which id the fragment
 * receives. onCreateView takes uid and gid from the saved state, the arguments or the activity
 * intent's extras, inflates the user or group layout and keeps it invisible. It then starts a
 * daemon thread that fetches the data through ManagerAPI behind a progress dialog. On success the
 * thread posts to the UI thread, where SetInfoDialog or SetInfoGDialog fills the views and makes
 * the layout visible. onSaveInstanceState writes the non-zero ids back, so a recreated fragment
 * repeats the same fetch.
 */
package com.sydatec.vk.fragmenst;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.lib.lib;

import java.util.ArrayList;
import java.util.Collection;

import mi.vslav.miro.R;

import vk.api.City;
import vk.api.Group;
import vk.api.User;

public class FragmentUserInfo extends Fragment {

	/**
	 * A value of 0 means "not given"; every branch below tests the ids against 0, so they must
	 * stay 0 unless a bundle sets them.
	 */
	Long uid = 0l;
	Long gid = 0l;
	Boolean CloseAfter = false;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Saved state wins over arguments, and arguments win over intent extras, so an id restored
		// after recreation overrides the one the fragment was built with.
		Bundle bundle = null;
		if(savedInstanceState != null)
			bundle = savedInstanceState;
		else{
			if(getArguments() != null)
				bundle = getArguments();
			else
				bundle = getActivity().getIntent().getExtras();
		}
		if(bundle != null){
			if(bundle.containsKey("uid")){
				uid = bundle.getLong("uid");
				// uid 0 stands for the current account
				if(uid == 0)
					uid = Constants._account.getID(getActivity());
			}
			if(bundle.containsKey("gid")){
				gid = bundle.getLong("gid");
			}
		}
		View vi;
		// The user layout is used whenever uid is non-zero; in every other case, including when no
		// id arrived at all, the group layout is inflated.
		if(uid != 0)
			vi = inflater.inflate(R.layout.fragment_user_info, null);
		else
			vi = inflater.inflate(R.layout.fragment_group_info, null);
        // Stays hidden until a setter finishes filling it, so a failed fetch leaves an invisible
        // view rather than a half-filled one.
        vi.setVisibility(View.INVISIBLE);
        if(uid !=0){
			// The dialog is indeterminate and is dismissed either in the UI runnable or in the
			// catch block.
			final ProgressDialog dialog = ProgressDialog.show(getActivity(), getString(R.string.get_user_data), getString(R.string.please_wait), true);
			
			
			final View view = vi;
			Thread TH = new Thread(){
				public void run() {
					ArrayList<User> U ;
					ArrayList<String> AL = new ArrayList<String>();
					AL.add(""+uid); 
					try{
						// Only one id is requested, so index 0 of the result is the requested
						// profile; an empty result makes get(0) throw into the catch below.
						U =ManagerAPI.api(getActivity()).getProfiles(AL, "uid,first_name,last_name,last_seen,nickname,domain,sex,bdate,city,country,timezone,photo,photo_medium_rec,photo_big, photo_max_orig, has_mobile,rate,contacts,education,online,can_post,relation,relatives,activities, interests, movies, tv, books, games, about, quotes,connections,personal", "");
						// SetInfoDialog reads the city only from info.cityString, for both the
						// city line and the hometown row, so it is copied there before posting.
						if(U.get(0).city != null){
							U.get(0).info.cityString = U.get(0).city;
						}
						
					// Views may only be changed on the UI thread, so filling the layout is posted
					// there.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
								dialog.dismiss();
								SetInfoDialog(view, U.get(0));
							}
						});
					}catch (Exception e) {
						dialog.dismiss();
						e.printStackTrace();
					}
					
					super.run();
				};
			};TH.setDaemon(true);
			TH.start();
        }
        if(gid !=0){
        	final ProgressDialog dialog = ProgressDialog.show(getActivity(), getString(R.string.get_group_data), getString(R.string.please_wait), true);
			
			final View view = vi;
			Thread TH = new Thread(){
				public void run() {
					
					try{
						Collection<String> CL = new ArrayList<String>();
						CL.add(""+gid);
						final ArrayList<Group> main = ManagerAPI.api(getActivity()).getGroups(CL,"", "place,fixed_post,counters,wiki_page,status,city,country,description,site");
						// A second request resolves the city id to a name only when the id is
						// non-zero. An empty lookup sets cityString to null, which hides the city
						// rows in SetInfoGDialog.
						if(main.get(0).city != null && main.get(0).city != 0){
						ArrayList<Long> ALL = new ArrayList<Long>();
						ALL.add(Long.valueOf(main.get(0).city));
						ArrayList<City> AC = ManagerAPI.api(getActivity()).getCities(ALL);
						if(AC != null && AC.size() !=0 )
							main.get(0).cityString = AC.get(0).name.toString();
						else
							main.get(0).cityString = null;
						}
						
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
								dialog.dismiss();
								SetInfoGDialog(view, main.get(0));
							}
						});
					}catch (Exception e) {
						dialog.dismiss();
						e.printStackTrace();
					}
					
					super.run();
				};
			};TH.setDaemon(true);
			TH.start();
        }
        return vi;
    }
	
	/**
	 * Fills the group layout. Each optional row is hidden with GONE when its value is null, empty
	 * or 0, and the root is made visible last.
	 */
	private void SetInfoGDialog(View vi, Group group){
		AQuery aqq = new AQuery(vi);
		aqq.id(R.id._info_ava).image(lib.getPhotoFromGroup(group), false, false, 0, 0, null, R.anim.fadein);
		TextView name = (TextView) vi.findViewById(R.id._user_name);
		TextView bbd =(TextView) vi.findViewById(R.id._bday);
		TextView relation = (TextView) vi.findViewById(R.id._fam_who);
		TextView city = (TextView) vi.findViewById(R.id._city);
		TextView closedis = (TextView) vi.findViewById(R.id.g_sta);
		name.setText(group.name);
		if(group.status != null && group.status.length() != 0)
			bbd.setText(group.status);
		else
			bbd.setVisibility(View.GONE);
		if(group.cityString != null && group.cityString.length() !=0)
			city.setText(group.cityString);
		else
			city.setVisibility(View.GONE);
		// The API type codes group, page and event are replaced with fixed display labels; any
		// other non-empty code is shown as it came.
		if(group.type == null || group.type.length() == 0){
			relation.setVisibility(View.GONE);
		}else{
			String type = group.type;
			if(type.compareTo("group") == 0)
				type = "Группа";
			if(type.compareTo("page") == 0)
				type = "Публичная страница";
			if(type.compareTo("event") == 0)
				type = "Мероприятие";
			relation.setText(type);
		}
		if(group.is_closed){
			closedis.setText("Закрытая группа");
		}else{
			closedis.setText("Открытая группа");
		}
		aqq.id(R.id.group_desc).text(group.description);
		
		
		// The city is shown a second time in the inf_polit row, which the group layout uses for
		// its own fields.
		if(group.cityString != null && group.cityString.length() != 0){
			aqq.id(R.id.inf_txt_polit).text(group.cityString);
		}else{
			aqq.id(R.id.inf_polit).gone();
		}
		
		
		// Counter rows show the number with a fixed suffix, e.g. photos = 12 gives "  12 …"; a
		// count of 0 hides the row.
		if(group.photos != 0 ){
			aqq.id(R.id.inf_txt_mir).text("  "+group.photos+" фотографии");
		}else{
			aqq.id(R.id.inf_mir).gone();
		}
		
		if(group.videos != 0 ){
			aqq.id(R.id.inf_txt_main_life).text("  "+group.videos+" видеозаписи");
		}else{
			aqq.id(R.id.inf_main_life).gone();
		}
		
		if(group.albums != 0 ){
			aqq.id(R.id.inf_txt_main_people).text("  "+group.albums+" альбомов");
		}else{
			aqq.id(R.id.inf_main_people).gone();
		}
		
		if(group.topics != 0 ){
			aqq.id(R.id.inf_txt_smoke).text("  "+group.topics+" обсуждений");
		}else{
			aqq.id(R.id.inf_smoke).gone();
		}
		
		vi.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fills the user layout in three sections: contacts, personal and life position. Each section
	 * counts its hidden rows in invis and hides its whole container when every row in it is gone.
	 */
	private void SetInfoDialog(View vi, User CU){
		AQuery aq = new AQuery(vi);
		aq.id(R.id._info_ava).image(lib.getPhotoFromUser(CU), false, false, 0, 0, null, R.anim.fadein);
		TextView name = (TextView) vi.findViewById(R.id._user_name);
		TextView bbd =(TextView) vi.findViewById(R.id._bday);
		TextView relation = (TextView) vi.findViewById(R.id._fam_who);
		TextView city = (TextView) vi.findViewById(R.id._city);
		name.setText(lib.getNameFromUser(CU));
		if(CU.birthdate != null && CU.birthdate.length() != 0)
			bbd.setText("День рождения: "+CU.birthdate);
		else
			bbd.setVisibility(View.GONE);
		// A null sex is replaced with 0 before the lookup, so getRetation always receives a value.
		if(CU.sex == null)
			CU.sex = 0;
		// An empty relation string hides both the value and its label view _fampos.
		String S = CU.info.getRetation(CU.sex);
		if(S.length() != 0)
			relation.setText(CU.info.getRetation(CU.sex));
		else{
			relation.setVisibility(View.GONE);
			vi.findViewById(R.id._fampos).setVisibility(View.GONE);
		}
			

		// The literal text "null" is treated as a missing city, the same as null or an empty
		// string.
		if(CU.info.cityString == null || CU.info.cityString.length() == 0 || CU.info.cityString.equals("null"))
			city.setVisibility(View.GONE);
		else
			city.setText("Город: "+CU.info.cityString);
		
//contact info----------------------------------------------------------------------------------------------------		
		View ContactTab = vi.findViewById(R.id.inf_contact_lay);
		aq = new AQuery(ContactTab);
		// The contact section has four rows: mobile, home, skype and hometown. invis == 4
		// therefore means all of them are hidden.
		int invis = 0;
		// Without the has_mobile flag, both phone rows are hidden and counted as two, whatever
		// numbers are present.
		if(CU.has_mobile != null && CU.has_mobile){
			if(CU.mobile_phone != null && CU.mobile_phone.length() != 0)
				aq.id(R.id.txt_m_tel).text(CU.mobile_phone);
			else {
				aq.id(R.id.inf_mobile).gone();
				++invis;
			}

			if(CU.home_phone != null && CU.home_phone.length() != 0)
				aq.id(R.id.txt_h_tel).text(CU.home_phone);
			else {
				aq.id(R.id.inf_home).gone();
				++invis;
			}
		} else {
			aq.id(R.id.inf_mobile).gone();
			aq.id(R.id.inf_home).gone();
			invis += 2;
		}
		if(CU.info.skype != null && CU.info.skype.length() != 0)
			aq.id(R.id.txt_skype).text(CU.info.skype);
		else {
			aq.id(R.id.inf_skype).gone();
			++invis;
		}
		if(CU.info.cityString != null && CU.info.cityString.length() != 0 && !CU.info.cityString.equals("null"))
			aq.id(R.id.txt_home).text(CU.info.cityString);
		else {
			aq.id(R.id.inf_hometown).gone();
			++invis;
		}
		
		if(invis == 4)
			aq.id(R.id.inf_contact_lay).gone();
//Personal info----------------------------------------------------------------------------------------------------		
		View personalTab = vi.findViewById(R.id.inf_personal_lay);
		aq = new AQuery(personalTab);
		invis = 0;
		// Personal texts of 5 characters or fewer count as empty, e.g. "abc" hides the row. Only
		// text longer than 5 characters is shown.
		if(CU.info.activities != null && CU.info.activities.length() > 5)
			aq.id(R.id.inf_txt_act).text(CU.info.activities);
		else {
			aq.id(R.id.inf_activ).gone();
			++invis;
		}
		if(CU.info.interests != null && CU.info.interests.length() > 5)
			aq.id(R.id.inf_txt_inters).text(CU.info.interests);
		else {
			aq.id(R.id.inf_inters).gone();
			++invis;
		}
		if(CU.info.movies != null && CU.info.movies.length() > 5)
			aq.id(R.id.inf_txt_films).text(CU.info.movies);
		else {
			aq.id(R.id.inf_films).gone();
			++invis;
		}
		if(CU.info.tv != null && CU.info.tv.length() > 5)
			aq.id(R.id.inf_txt_tv).text(CU.info.tv);
		else {
			aq.id(R.id.inf_tv).gone();
			++invis;
		}
		if(CU.info.books != null && CU.info.books.length() > 5)
			aq.id(R.id.inf_txt_books).text(CU.info.books);
		else {
			aq.id(R.id.inf_books).gone();
			++invis;
		}
		if(CU.info.games != null && CU.info.games.length() > 5)
			aq.id(R.id.inf_txt_games).text(CU.info.games);
		else {
			aq.id(R.id.inf_games).gone();
			++invis;
		}
		if(CU.info.quotes != null && CU.info.quotes.length() > 5)
			aq.id(R.id.inf_txt_quotes).text(CU.info.quotes);
		else {
			aq.id(R.id.inf_quote).gone();
			++invis;
		}
		if(CU.info.about != null && CU.info.about.length() > 5)
			aq.id(R.id.inf_txt_aboutself).text(CU.info.about);
		else {
			aq.id(R.id.inf_aboutself).gone();
			++invis;
		}
		// The personal section has eight rows, so 8 hidden rows hides the whole section.
		if(invis == 8)
			aq.id(R.id.inf_personal_lay).gone();
//Life position info----------------------------------------------------------------------------------------------------	
		View lifeTab = vi.findViewById(R.id.inf_life_pos);
		aq = new AQuery(lifeTab);
		invis = 0;
		// polit is reused for each derived string in this section; each value is checked right
		// after it is assigned.
		String polit = CU.info.getPolit();
		if(polit != null && polit.length() != 0)
			aq.id(R.id.inf_txt_polit).text(polit);
		else {
			aq.id(R.id.inf_polit).gone();
			++invis;
		}
		if(CU.info.religion != null && CU.info.religion.length() != 0)
			aq.id(R.id.inf_txt_mir).text(CU.info.religion);
		else {
			aq.id(R.id.inf_mir).gone();
			++invis;
		}
		polit = CU.info.getlifeMain();
		if(polit != null && polit.length() != 0)
			aq.id(R.id.inf_txt_main_life).text(polit);
		else {
			aq.id(R.id.inf_main_life).gone();
			++invis;
		}
		polit = CU.info.getPeopleMain();
		if(polit != null && polit.length() != 0)
			aq.id(R.id.inf_txt_main_people).text(polit);
		else {
			aq.id(R.id.inf_main_people).gone();
			++invis;
		}
		// The same getAlcoSmoke mapping turns both the smoking and the alcohol codes into text.
		polit = CU.info.getAlcoSmoke(CU.info.smoking);
		if(polit != null && polit.length() != 0)
			aq.id(R.id.inf_txt_smoke).text(polit);
		else {
			aq.id(R.id.inf_smoke).gone();
			++invis;
		}
		polit = CU.info.getAlcoSmoke(CU.info.alcohol);
		if(polit != null && polit.length() != 0)
			aq.id(R.id.inf_txt_alcogol).text(polit);
		else {
			aq.id(R.id.inf_alcogol).gone();
			++invis;
		}
		
		if(CU.info.inspired_by != null && CU.info.inspired_by.length() != 0)
			aq.id(R.id.inf_txt_impres).text(CU.info.inspired_by);
		else {
			aq.id(R.id.inf_impres).gone();
			++invis;
		}
		// The life-position section has seven rows, counted from politics through inspired_by.
		if(invis == 7)
			aq.id(R.id.inf_life_pos).gone();
		vi.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * A uid of 0 is stored as given; onCreateView then turns it into the current account's id.
	 */
	public static FragmentUserInfo newInstance(Long uid) {
		FragmentUserInfo ef = new FragmentUserInfo();
		final Bundle args = new Bundle();
		args.putLong("uid", uid);
		ef.setArguments(args);
		return ef;
	}
	
	
	/**
	 * The boolean only separates this overload from the uid one; its value is not stored, and only
	 * the gid key is written.
	 */
	public static FragmentUserInfo newInstance(Long gid, Boolean isGroup) {
		FragmentUserInfo ef = new FragmentUserInfo();
		final Bundle args = new Bundle();
		args.putLong("gid", gid);
		ef.setArguments(args);
		return ef;
	}
	public void CloseInGetOut(){
		CloseAfter = true;
	}

	/**
	 * Only non-zero ids are written, so a restored fragment takes the same user or group branch;
	 * the restored bundle takes precedence when onCreateView reads the ids.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(uid != 0)
			outState.putLong("uid", uid);
		if(gid != 0)
			outState.putLong("gid", gid);
	}

}
