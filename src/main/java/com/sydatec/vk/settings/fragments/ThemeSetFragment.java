/*
 * Tutorial page for appearance and navigation preferences: a theme spinner, an animation checkbox
 * and three radio buttons for the Back-key behaviour. The spinner and radio buttons take their
 * start state from Settings, and every control writes the user's change straight back, so the page
 * keeps no state of its own. Missing values are first filled with defaults: R.style.MainTheme for
 * "STYLE_APP" and 0 for "ON_BACK_DOIT_INT".
 */
package com.sydatec.vk.settings.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.lib.lib;

import java.util.ArrayList;

import mi.vslav.miro.R;

public class ThemeSetFragment extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vi = inflater.inflate(R.layout.set_tut_theme_set, null);
		final ArrayList<Integer> Themes = Constants.getThemes();
		
		final Spinner theme_profile= (Spinner) vi.findViewById(R.id.s_profile_view);
		
		// Seeding the stored theme first means a first run starts on the main theme.
		if (Settings.getIntFromPref(getActivity(), "STYLE_APP") == null) Settings.setIntFromPref(getActivity(), "STYLE_APP", R.style.MainTheme);
		
		// Selects the spinner row whose theme id equals the stored one. If the stored id is not in
		// the list, the spinner keeps its default row; if the list holds duplicates, the last
		// match wins.
		for (int i=0; i<Themes.size(); i++){
			if (Themes.get(i).equals(Settings.getIntFromPref(getActivity(), "STYLE_APP"))) theme_profile.setSelection(i);
		}	
		
		theme_profile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {				
			@Override
	        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				Activity act = getActivity();
				// The chosen theme is set on the activity before the check, which passes that same
				// activity to lib.getIntFromTheme. On refusal the stored theme is set again, the
				// spinner moves back to it, and nothing is saved.
				act.setTheme(Themes.get(pos));
				// As in the settings: a full-only theme is refused in the free build.
				if (getResources().getBoolean(lib.getIntFromTheme(act, R.attr.full_app_theme)) && !lib.isfull(act)) {
					lib.showDialogFullV(act, "Выбранная вами тема доступна только в полной версии приложения. Вы можете приобрести ее в Google Play");
					Integer st = Settings.getIntFromPref(act, "STYLE_APP");
					act.setTheme(st);
					theme_profile.setSelection(Themes.indexOf(st));
					return;
				}
				// Only a permitted choice reaches this line and is saved under "STYLE_APP".
				Settings.setIntFromPref(getActivity(), "STYLE_APP", Themes.get(pos));
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
		
		CheckBox AppAnimate = (CheckBox) vi.findViewById(R.id.s_animating);
		
		AppAnimate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {					
			@Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saves the checkbox state under "ANIM_DIALOG_APP" on every toggle.
				Settings.SetTriger(getActivity(), "ANIM_DIALOG_APP", isChecked);
			}
		});
		
		
		RadioButton exit_back		= (RadioButton) vi.findViewById(R.id.s_back_to_exit);
		RadioButton menu_back 		= (RadioButton) vi.findViewById(R.id.s_back_to_menu);
		RadioButton ebanoe_upravlenie= (RadioButton) vi.findViewById(R.id.s_ebanoe_upravlenie);
		
		// Stored values map as 0 to menu_back, 1 to exit_back and 2 to ebanoe_upravlenie; any
		// other value leaves all three unchecked. The buttons are checked before their listeners
		// are attached, so restoring the state writes nothing back.
		if (Settings.getIntFromPref(getActivity(), "ON_BACK_DOIT_INT") != null){
			int pos = Settings.getIntFromPref(getActivity(), "ON_BACK_DOIT_INT");
						
			switch(pos){
				case 0: menu_back.setChecked(true); break;
				case 1: exit_back.setChecked(true); break;
				case 2: ebanoe_upravlenie.setChecked(true); break;
			}				
		} else {
			Settings.setIntFromPref(getActivity(), "ON_BACK_DOIT_INT", 0);
			menu_back.setChecked(true);
		}
		
		exit_back.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {					
			@Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each listener writes only when its own button becomes checked, so an uncheck
				// event never overwrites the stored value.
				if (isChecked) Settings.setIntFromPref(getActivity(), "ON_BACK_DOIT_INT", 1);
			}
		});
		
		menu_back.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {					
			@Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) Settings.setIntFromPref(getActivity(), "ON_BACK_DOIT_INT", 0);
			}
		});
		
		ebanoe_upravlenie.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {					
			@Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) Settings.setIntFromPref(getActivity(), "ON_BACK_DOIT_INT", 2);
			}
		});
		
		return(vi);
	}
	public static Fragment newInstance(){
		ThemeSetFragment ef = new ThemeSetFragment();
		Bundle args = new Bundle();
		ef.setArguments(args);
		return(ef);
	}
	
}
