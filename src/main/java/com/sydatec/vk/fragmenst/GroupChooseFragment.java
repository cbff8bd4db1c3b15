/*
 * Lets the user pick a group category from a popup list at the top right and shows the matching
 * list under groups_choose. Each choice removes the fragment tagged "group_leader" and adds its
 * replacement in one transaction on the activity's fragment manager, so the container holds one
 * such fragment at a time. It also points the srch button at the new fragment's SC listener, or
 * hides the button for user search. A hidden spinner carries a three-entry handler that does the
 * same swap. The inflated view is cached in vi and returned on later calls until onDestroy clears
 * it.
 */
package com.sydatec.vk.fragmenst;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.fragmentsL.LGroupFragment;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.lib;

import mi.vslav.miro.R;

public class GroupChooseFragment extends Fragment {
	@Override
	public void onDestroy(){
		  // Clearing the cache lets the next onCreateView build a fresh view with new listeners.
		  vi=null;
		  super.onDestroy();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
	}

	   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

Bundle bundle  = null;
		if (savedInstanceState != null) {
			 bundle  = savedInstanceState;
	}else if (getArguments() != null) {
		 bundle = getArguments();
	} else
		bundle = getActivity().getIntent().getExtras();

		// Reuse the shared view, detaching it from its old parent
		if(vi!=null){
			ViewParent parent = vi.getParent();
            if(parent instanceof ViewManager){
				ViewManager viewManager =
				   (ViewManager)parent;
				viewManager.removeView(vi);
            }
           return vi;
		}
     
		vi = inflater.inflate(R.layout.fragment_groups_my_spin, null);
		AQuery aq = new AQuery(vi);
		ActiveTopBar Group = (ActiveTopBar)vi.findViewById(R.id.activeTopBarGroup);
		Spinner sp = (Spinner)vi.findViewById(R.id.spinner);


		
		// The dialog is built on every tap, so it always uses the current activity and the current
		// groups_array.
		aq.id(R.id.group_clicker).clicked(new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
				builder.setCustomTitle(null).setItems(R.array.groups_array, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			        	   
			                // The 'which' argument contains the index position
			                // of the selected item
			        	   FragmentManager fm = getActivity().getSupportFragmentManager();
			        	   FragmentTransaction fTrans = fm.beginTransaction();
			        	   // The label is set from the same array the dialog lists, so index which
			        	   // maps to the text the user tapped.
			        	   String [] list = getActivity().getResources().getStringArray(R.array.groups_array);
			        	   aq.id(R.id.groups_spin).text(list[which]);
			       			// Removing by tag in the same transaction as the add keeps one
			       			// "group_leader" fragment in groups_choose. On the first choice
			       			// nothing is found, and only the add runs.
			       			if (fm.findFragmentByTag("group_leader") != null) {
									fTrans.remove(fm.findFragmentByTag("group_leader"));
							}			       			
			       			// Entries 0 and 1 show groups through newInstance with false and true,
			       			// entries 2 and 3 show events through newInstanceEvent with true and
			       			// false, and entry 4 shows user search.
			       			switch (which) {
							case 0:
							{
								LGroupFragment GP = GroupFragment.newInstance(Constants._account.getID(getActivity()), false,Group);
							GP.noActive();
							aq.id(R.id.srch).visible();
							// The search button is rebound to the new fragment's SC, so it acts on
							// the list now shown.
							aq.id(R.id.srch).clicked(GP.SC);
							fTrans.add(R.id.groups_choose, GP, "group_leader");
								break;
							}
							case 1:
							{
								LGroupFragment GPF = GroupFragment.newInstance(Constants._account.getID(getActivity()), true,Group);
								GPF.noActive();
								GPF.SetActiveBar(Group);
								aq.id(R.id.srch).visible();
								aq.id(R.id.srch).clicked(GPF.SC);

								fTrans.add(R.id.groups_choose, GPF, "group_leader");
			       			 
								break;
								
							}
							case 2:
							{
								LGroupFragment GPFE = GroupFragment.newInstanceEvent(Constants._account.getID(getActivity()), true,Group);
								GPFE.noActive();
								GPFE.SetActiveBar(Group);
								aq.id(R.id.srch).visible();
								aq.id(R.id.srch).clicked(GPFE.SC);

								fTrans.add(R.id.groups_choose, GPFE, "group_leader");
								
								break;	
							}
							case 3:
							{
								LGroupFragment GPFV = GroupFragment.newInstanceEvent(Constants._account.getID(getActivity()), false,Group);
								GPFV.noActive();	
								GPFV.SetActiveBar(Group);
								aq.id(R.id.srch).visible();
								aq.id(R.id.srch).clicked(GPFV.SC);

								fTrans.add(R.id.groups_choose, GPFV, "group_leader");
							}
							break;
							case 4:
							{
								Fragment userSearch = FragmentUserSearch.newInstance(false, true);
								// User search supplies no SC handler, so the search button is
								// hidden instead of rebound.
								aq.id(R.id.srch).gone();
								
								fTrans.add(R.id.groups_choose,
										userSearch,
										"group_leader");
							}
							break;
							}
					    	  
			       			// An index outside 0 to 4 commits only the removal, which leaves the
			       			// container empty.
			       			fTrans.commit();


			           dialog.dismiss();
			           }
			    });

				Activity _activity = getActivity();

				Dialog dialog = builder.create();

				android.view.WindowManager.LayoutParams lp = dialog.getWindow()
						.getAttributes();

				int dlgheight = (int) _activity.getResources().getDimension(
						R.dimen.dialog_size);
				int dlgwidth = (int) _activity.getResources().getDimension(
						R.dimen.dialog_size_height);

				   // The window sits at the top right, 48 dp below the top edge, with no dimming
				   // behind it and the soft keyboard kept hidden.
				   lp.gravity = Gravity.TOP | Gravity.RIGHT ;

				lp.y = lib.DPtoPixel(_activity, 48);

				lp.dimAmount = 0;

				dialog.getWindow().setAttributes(lp);
				dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				dialog.show();

				
			}
		});
       
			   
			// Before any choice is made, the label shows the first array entry.
			String [] list = getActivity().getResources().getStringArray(R.array.groups_array);
			  aq.id(R.id.groups_spin).text(list[0]);
			// The label background is the spin_alter drawable tinted with the theme's head text
			// color.
			aq.id(R.id.groups_spin).getTextView().setBackgroundDrawable(lib.applyColorFilter(getActivity(), R.drawable.spin_alter, R.attr.head_text_color));
			ActiveTopBar bar = (ActiveTopBar) vi.findViewById(R.id.activeTopBarGroup);
		// INVISIBLE keeps the spinner's layout space while hiding it; any selection it reports
		// still runs the listener below.
		sp.setVisibility(View.INVISIBLE);
		sp.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View itemView,
					int position, long id) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction fTrans = fm.beginTransaction();

				// Position 0 mirrors dialog entry 0, including the srch rebind. Position 1 adds
				// groups without a top bar or rebind, and position 2 adds user search. Any other
				// position commits an empty transaction.
				switch (position) {
				case 0:
						if (fm.findFragmentByTag("group_leader") != null) {
								fTrans.remove(fm.findFragmentByTag("group_leader"));
						}
						LGroupFragment GP = GroupFragment.newInstance(Constants._account.getID(getActivity()), false,Group);
						GP.noActive();
						aq.id(R.id.srch).clicked(GP.SC);
						fTrans.add(R.id.groups_choose, GP, "group_leader");
					break;
				case 1:

					if (fm.findFragmentByTag("group_leader") != null) {
							fTrans.remove(fm.findFragmentByTag("group_leader"));
					}
		       			
						fTrans.add(R.id.groups_choose, GroupFragment.newInstance(Constants._account.getID(getActivity()), true), "group_leader");
		       			 

					break;
				
				case 2:
					
					if (fm.findFragmentByTag("group_leader") != null) {
							fTrans.remove(fm.findFragmentByTag("group_leader"));
					}
						
						

						fTrans.add(R.id.groups_choose, FragmentUserSearch.newInstance(false), "group_leader");
					break;
			
				}
				fTrans.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

			return vi;
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();
	}


	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The empty arguments bundle makes getArguments non-null, so onCreateView takes it over the
	 * intent extras when there is no saved state.
	 */
	public static GroupChooseFragment newInstance() {
		GroupChooseFragment ef = new GroupChooseFragment();

		Bundle args = new Bundle();

		ef.setArguments(args);

		return ef;
	}

	/**
	 * This instance's view: a main screen created anew gets a fragment and a view of its own.
	 */
	View vi = null;



}
