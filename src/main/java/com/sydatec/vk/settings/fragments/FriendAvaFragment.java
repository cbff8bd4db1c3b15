/*
 * Tutorial page that previews how friends are listed and lets the user choose the grid or list
 * layout. onCreateView fills four sample entries with an avatar, a profile name and an online
 * status. It then wires two buttons that each store the "UsersViews" flag and ask the owning
 * SettingMainFragment to show the next step. The owner comes from newInstance or, failing that,
 * from the parent fragment, and is cached in _Fragment.
 */
package com.sydatec.vk.settings.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Settings;

import java.util.ArrayList;

import mi.vslav.miro.R;

public class FriendAvaFragment extends Fragment{
	Drawable profileDraw;
	SettingMainFragment _Fragment;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vi = inflater.inflate(R.layout.set_tut_fr_ava, null);
		AQuery aq = new AQuery(vi);
		// Order matters: indexes 0 and 1 (p1, p3) may show the user's own picture, while 2 and 3
		// (p2, g1) always show the launcher icon.
		ArrayList<View> ProfArray = new ArrayList<View>();
		ProfArray.add(aq.id(R.id.p1).getView());
		ProfArray.add(aq.id(R.id.p3).getView());
		ProfArray.add(aq.id(R.id.p2).getView());
		ProfArray.add(aq.id(R.id.g1).getView());
		for (int i=0;i<ProfArray.size();i++)
		{
			View view = ProfArray.get(i);
			AQuery aqq = new AQuery(view);
			if (i==0 || i==1){
				if (profileDraw != null) aqq.id(R.id.ava_image).image(profileDraw);
				else aqq.id(R.id.ava_image).image(R.drawable.ic_launcher_web);
			}
			if (i==2 || i==3) aqq.id(R.id.ava_image).image(R.drawable.ic_launcher_web);
			
			aqq.id(R.id.ava_name).text(getActivity().getString(R.string.user_profile));
			aqq.id(R.id.ava_status).text(getActivity().getString(R.string.online_text));
		}
		
		aq.id(R.id.set_grid).clicked(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// The grid button stores true and the list button below stores false; if no owner
				// is found, the flag is still saved but the tutorial does not advance.
				Settings.SetTriger(getActivity(), "UsersViews", true);
				SettingMainFragment parent = parentFragment();
				if (parent != null) parent.NextFragment();	
			}
		});
		aq.id(R.id.set_list).clicked(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Settings.SetTriger(getActivity(), "UsersViews", false);
				SettingMainFragment parent = parentFragment();
				if (parent != null) parent.NextFragment();	
			}
		});
		return(vi);
	}
	/**
	 * Returns the cached owner and looks at getParentFragment only while the field is still null;
	 * the result is null when neither source is a SettingMainFragment.
	 */
	private SettingMainFragment parentFragment() {
		if (_Fragment == null && getParentFragment() instanceof SettingMainFragment) {
			_Fragment = (SettingMainFragment) getParentFragment();
		}
		return _Fragment;
	}
	public static Fragment newInstance(Drawable drawable, SettingMainFragment settingMainFragment){
		FriendAvaFragment ef = new FriendAvaFragment();
		ef.profileDraw = drawable;		
		ef._Fragment = settingMainFragment;
		Bundle args = new Bundle();
		ef.setArguments(args);
		return(ef);
	}
	
}
