/*
 * Builds a two-page friends pager for a user id taken from saved state, arguments or the
 * activity's intent. When that id is 0 or the current account's own, the bottom bar's fly buttons
 * are wired to friend requests, user search and possible friends. The inner adapter reads the
 * outer fields userid, PagerSize and ABBarPager, so every page fragment shares one bottom bar. For
 * id 0, a background thread fetches friend requests and then swaps in a fresh adapter on the UI
 * thread.
 */
package com.sydatec.vk.fragmenst;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.fragmentsL.LFriendFragmentList;
import com.sydatec.vk.gui.ActiveBottomBar;
import com.sydatec.vk.gui.FlyButton;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;

public class FriendsPager extends Fragment {

	ViewPager pager;
	ActiveBottomBar ABBarPager;
	long userid = 0;
	int PagerSize = 2;
	boolean CloseOnExit = false;

	@Override
	public void onDestroy(){
		  // ABBarPager stays null if the fragment is destroyed before onCreateView found it.
		  if(ABBarPager!=null){
		     ABBarPager.UnReg();
		  }
		  // Dropping the cached view makes the next onCreateView inflate and wire a new one
		  // instead of returning this one.
		  vi=null;
		  super.onDestroy();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Reuse the already built view, detaching it from its old parent
		if(vi!=null){
			ViewParent parent = vi.getParent();
            if(parent instanceof ViewManager){
                ViewManager viewManager =
                   (ViewManager)parent;
                viewManager.removeView(vi);
            }
           return vi;
		}
vi = inflater.inflate(R.layout.fragment_friends_pager,null);
		Bundle bundle;
		// Saved state is used only when it holds "uid"; otherwise arguments, then intent extras,
		// are used. With none of them, userid stays 0.
		if (savedInstanceState != null && savedInstanceState.containsKey("uid")) {
			bundle = savedInstanceState;
		} else if (getArguments() != null) {
			bundle = getArguments();
		} else
			bundle = getActivity().getIntent().getExtras();

		if (bundle != null) {

			// A missing key yields 0, which turns on both the fly menu and the friend-request
			// fetch below.
			userid = bundle.getLong("uid", 0);
		}
		

		ABBarPager = (ActiveBottomBar) vi.findViewById(R.id.BottomBar);
		
		
		// Any other user id gets the pager without these menu buttons.
		if((userid==0)||(userid==Constants._account.getID(getActivity()))){
       if(ABBarPager!=null){
		AQuery aq = new AQuery(ABBarPager);
		FlyButton LB = (FlyButton) aq.id(R.id.RootImage).getView();
		LB.setVisibility(View.VISIBLE);
		final OnClickListener closeClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				ABBarPager.hideMenu();
			}
		};

		final OnClickListener openClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				ABBarPager.showMenu();
			}
		};

		// openClick calls showMenu and closeClick calls hideMenu; both images come from theme
		// attributes resolved through lib.
		LB.SetImageRes(
				lib.getIntFromTheme(getActivity(),
						R.attr.fly_menu_friend),
				lib.getIntFromTheme(getActivity(), R.attr.fly_menu_close),
				openClick, closeClick);
		FlyButton Request = (FlyButton)aq.id(R.id.Action3).getView();
		Request.SetImageRes(lib.getIntFromTheme(getActivity(),R.attr.fly_menu_friend_req), new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMainScreen.ChangeMidFragmenTo(FriendFragment.newInstance());
				
			}
		});
		FlyButton Search = (FlyButton)aq.id(R.id.Action2).getView();
		Search.SetImageRes(lib.getIntFromTheme(getActivity(),R.attr.fly_menu_friend_search), new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMainScreen.ChangeMidFragmenTo(FragmentUserSearch.newInstance(true));
				
			}
		});
		FlyButton MaybeFriends = (FlyButton)aq.id(R.id.Action1).getView();
		MaybeFriends.SetImageRes(lib.getIntFromTheme(getActivity(), R.attr.fly_menu_friend_maybe), new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMainScreen.ChangeMidFragmenTo(FriendFragment.newMaybeInstance());
			}
		});
       }
		}
		pager = (ViewPager) vi.findViewById(R.id.pager);
		pager.setAdapter(new friendsPager(getFragmentManager(),false));
		// The theme attribute resolves to a color resource id, which getColor turns into the strip
		// background; the text color on the next step follows the same path.
		vi.findViewById(R.id.srt).setBackgroundColor(getActivity().getResources().getColor(lib.getIntFromTheme(getActivity(), R.attr.global_alpha)));
		PagerTitleStrip titleStrip = (PagerTitleStrip)vi.findViewById(R.id.srt);
		titleStrip.setTextColor(getResources().getColor(lib.getIntFromTheme(getActivity(),R.attr.head_text_color)));

		
		// An explicit own id shows the menu but skips this fetch; only 0 triggers it.
		if (userid == 0) {
			final Thread Th = new Thread() {
				public void run() {
					try {
						// The thread can outlive the fragment's attachment, so getActivity is
						// checked before each use, and a detached fragment ends the thread early.
						if(getActivity()==null) return;
						ArrayList<Object[]>req = ManagerAPI.api(getActivity()).getRequestsFriends();
						// A non-empty list is forwarded to RecipientsManager recipient 2 on the UI
						// thread; an empty one is not, but the adapter is still replaced below.
						final boolean hasRequests = req.size()==0?false:true;
						if(hasRequests){
						if(getActivity()!=null)
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								RecipientsManager.getInstance().SendToRecipient(2, req);
								
							}
						});
						}
						if(getActivity()==null) return;
						final boolean hasrequest = hasRequests;
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								// The view or the manager may be gone by the time this runs on the
								// UI thread.
								if(pager==null) return;
								if(getFragmentManager()==null) return;
								pager.setAdapter(new friendsPager(getFragmentManager(),hasrequest));
								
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

			};
			Th.setDaemon(true);
			Th.start();
	
		}
		pager.setAdapter(new friendsPager(getFragmentManager(),false));
		return vi;
	}

	public class friendsPager extends FragmentStatePagerAdapter {

		public friendsPager(FragmentManager fm, boolean needRequest) {
			super(fm);
			if (userid != 0)
				PagerSize = 2;
			else
				PagerSize = 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Java matches cases by value, not by order, so default handles every size other than
			// 4 and 2. With PagerSize at 2, position 0 gets the "online" title, position 1 gets
			// "all", and any other position returns null.
			switch (PagerSize) {
			case 4:
				switch (position) {
				case 0:
					return getString(R.string.fr_req);
				case 1:
					return getString(R.string.fr_online);
				case 2:
					return getString(R.string.fr_my_all);
				case 3:
					return getString(R.string.fr_search);
				}
				break;
			default:
				switch (position) {
				case 0:
					return getString(R.string.fr_online);
				case 1:
					return getString(R.string.fr_my_all);
				case 2:
					return getString(R.string.fr_search);
				}
				break;
			case 2:
				switch (position) {
				case 0:
					return getString(R.string.fr_online);
				case 1:
					return getString(R.string.fr_all);
				}
				break;
			}

			return null;
		}

		@Override
		public Fragment getItem(int position) {
			{


				switch (position) {

				// Position 0 passes true and position 1 passes false, in the same order as the
				// titles, and each page gets the shared bottom bar.
				case 0: {
					LFriendFragmentList fr1 = FriendFragment.newInstance(
							userid, true);
				
					fr1.SetCustomBottomBar(ABBarPager);

					return fr1;
				}

				case 1: {

					LFriendFragmentList fr2 = FriendFragment.newInstance(
							userid, false);
					fr2.SetCustomBottomBar(ABBarPager);

					return fr2;
				}
				default:
				{
					return EmptyFragment.newInstance();
				}

				}
			}

		}

		/**
		 * Both overloads are empty, so the adapter never removes pages itself. With two pages and
		 * ViewPager's default offscreen limit of one, both pages stay in range.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public int getCount() {
			return PagerSize;
		}

	}

	/**
	 * putLong unboxes the Long, so a null uid throws NullPointerException.
	 */
	public static FriendsPager newInstance(Long uid) {
		FriendsPager f = new FriendsPager();

		Bundle args = new Bundle();

		args.putLong("uid", uid);
		f.setArguments(args);
		return f;
	}

	View vi = null;
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
