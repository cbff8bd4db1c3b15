package com.sydatec.vk.settings.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mi.vslav.miro.R;

/**
 * First tutorial page: a welcome text. It sets no listeners and stores no settings.
 */
public class WelcomeFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.set_tut_welcome, null);
	}

	public static Fragment newInstance() {
		WelcomeFragment wf = new WelcomeFragment();
		wf.setArguments(new Bundle());
		return wf;
	}
}
