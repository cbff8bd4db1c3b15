/*
 * Shows one static page of the settings tutorial by inflating a fixed layout; it keeps no state
 * and wires no listeners.
 */
package com.sydatec.vk.settings.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mi.vslav.miro.R;

public class CashImageFragment extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vi = inflater.inflate(R.layout.set_tut_main, null);
		return vi;
	}
	/**
	 * Builds an instance with an empty argument Bundle, so no data reaches this page.
	 */
	public static Fragment newInstance(){
		CashImageFragment ef = new CashImageFragment();
		Bundle args = new Bundle();
		ef.setArguments(args);
		return(ef);
	}
	
}
