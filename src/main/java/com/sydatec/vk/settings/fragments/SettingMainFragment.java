/*
 * Drives a step-by-step settings tutorial inside R.id.set_frame. Each NextFragment call shows the
 * page for the current TutPos and then advances it, going through the welcome, wall, friend-avatar
 * and theme pages before handing off to the skip listener. Child pages call NextFragment on this
 * fragment when the user makes a choice. A back-stack listener keeps TutPos in step with the pages
 * the user pops with Back.
 */
package com.sydatec.vk.settings.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import mi.vslav.miro.R;

public class SettingMainFragment extends Fragment {
	AQuery aq;
	int TutPos = 0;
	View.OnClickListener SkipListener = null;
	Drawable profileDraw=null;
	private int backCount = 0;
	/**
	 * A drop in the back-stack count rewinds TutPos by the number of popped entries. Example:
	 * after pages 0 to 2 TutPos is 3; one Back pop shows the wall page again and sets TutPos to 2,
	 * so Next re-shows the friend-avatar page.
	 */
	private final FragmentManager.OnBackStackChangedListener backListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			int count = getFragmentManager().getBackStackEntryCount();
			if (count < backCount) {
				TutPos -= backCount - count;
			}
			backCount = count;
		}
	};
	@Override
	public void onDestroyView() {
		getFragmentManager().removeOnBackStackChangedListener(backListener);
		super.onDestroyView();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState == null) { 
			
			if (getArguments() != null) {
				savedInstanceState = getArguments();
			} else {
				savedInstanceState = getActivity().getIntent().getExtras();
			}
		}
		View vi = inflater.inflate(R.layout.help_setting_dialog, null);
		aq = new AQuery(vi);
		aq.id(R.id.set_skip).clicked(SkipListener);
		aq.id(R.id.set_next).clicked(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				NextFragment();
			}
		});
		// The baseline count is recorded before listening, so only later pops rewind TutPos;
		// NextFragment then shows step 0 right away.
		backCount = getFragmentManager().getBackStackEntryCount();
		getFragmentManager().addOnBackStackChangedListener(backListener);
		NextFragment();
		return(vi);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
	protected void NextFragment() {
		Fragment frag = null;
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		switch (TutPos) {
			case 0:
				frag = WelcomeFragment.newInstance();
				// The welcome page is added without a back-stack entry, while steps 1 to 3 replace
				// the current page and are each recorded, so Back undoes them one at a time.
				ft.add(R.id.set_frame, frag);	
				break;
			case 1:
				frag = WallViewFragment.newInstance(profileDraw, SettingMainFragment.this);
				ft.replace(R.id.set_frame, frag);				
				ft.addToBackStack(null);
				break;
			case 2:
				frag = FriendAvaFragment.newInstance(profileDraw, SettingMainFragment.this);
				ft.replace(R.id.set_frame, frag);				
				ft.addToBackStack(null);			
				break;
			case 3:
				frag = ThemeSetFragment.newInstance();
				ft.replace(R.id.set_frame, frag);				
				ft.addToBackStack(null);
				aq.id(R.id.set_next).text(getActivity().getString(R.string.done));
				break;
			// Step 4 ends the tutorial through the skip listener; the transaction committed below
			// is then empty, as it is for any later TutPos.
			case 4: SkipListener.onClick(getView()); break;
			default:
				break;			
		}
		TutPos++;
		ft.commit();
	}
	public static SettingMainFragment newInstance(Drawable profileDraw, View.OnClickListener skipListener){
		SettingMainFragment ef = new SettingMainFragment();
		ef.profileDraw = profileDraw;
		ef.SkipListener = skipListener;
		Bundle args = new Bundle();
		ef.setArguments(args);
		return(ef);
	}
	
}
