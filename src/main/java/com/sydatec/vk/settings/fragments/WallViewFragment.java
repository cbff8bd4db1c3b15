/*
 * Tutorial page offering two previews of the user's own profile header, full and compact. Each
 * preview shows the supplied picture, or the launcher icon when none is given. Tapping a preview
 * stores the "SIMPLE_MY_PROFILE" flag and asks the owning SettingMainFragment to show the next
 * step.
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

import mi.vslav.miro.R;

public class WallViewFragment extends Fragment{
	Drawable draw;
	SettingMainFragment _Fragment;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vi = inflater.inflate(R.layout.set_tut_wall, null);
		// The owner passed to newInstance is kept; the parent fragment is used only when that
		// field is null.
		if (_Fragment == null && getParentFragment() instanceof SettingMainFragment)
			_Fragment = (SettingMainFragment) getParentFragment();
		
		View v1 = (View) vi.findViewById(R.id.set_full);	
		AQuery aq = new AQuery(v1);
		if (draw!=null) aq.id(R.id.head_ava).image(draw);
		else aq.id(R.id.head_ava).image(R.drawable.ic_launcher_web);
		
		View v2 = (View) vi.findViewById(R.id.set_mini);		
		aq = new AQuery(v2);		
		if (draw!=null) aq.id(R.id.head_ava).image(draw);
		else aq.id(R.id.head_ava).image(R.drawable.ic_launcher_web);
		
		v1.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View view) {
				// The full preview stores false and the compact one below stores true, each before
				// advancing the tutorial.
				Settings.SetTriger(getActivity(), "SIMPLE_MY_PROFILE", false);
				_Fragment.NextFragment();
			}
		});
		v2.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View view) {
				Settings.SetTriger(getActivity(), "SIMPLE_MY_PROFILE", true);
				_Fragment.NextFragment();
			}
		});
		
		return(vi);
	}
	public static Fragment newInstance(Drawable profileDraw, SettingMainFragment settingMainFragment){
		WallViewFragment ef = new WallViewFragment();
		ef.draw = profileDraw;
		ef._Fragment = settingMainFragment;
		Bundle args = new Bundle();
		ef.setArguments(args);
		return(ef);
	}
	
	
}
