/*
 * Shows a news feed in a pull-to-refresh list, loading pages through ManagerAPI on daemon threads
 * and posting each result back to the UI thread in a Runnable. A top-bar menu picks the feed mode
 * by setting the static MyNews and news_filter fields, then starts a fresh newsLoader; the search
 * item goes through Searching instead. The static gnf holds the last loaded Newsfeed beyond the
 * life of the view, so onCreateView can rebuild the adapter from it and restore lastPos. When the
 * last row becomes visible, lastItemNewsLoader appends an older page into gnf and hands it to
 * setUpdateAdapter.
 */
package com.sydatec.vk.fragmenst;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.adapters.NewsAdapter;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.fragmentsL.LNewsFragment;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.lib;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Group;
import vk.api.KException;
import vk.api.Newsfeed;
import vk.api.User;

public class NewsFragment extends Fragment {
	
	/**
	 * Fresh loads replace this feed, and lastItemNewsLoader appends pages into it. Because it is
	 * static, it outlives the view, and onCreateView shows it again instead of loading when it is
	 * non-null.
	 */
	public static Newsfeed gnf = null;
	/**
	 * List position restored in onCreateView; only a non-null, non-zero value causes setSelection
	 * and the bounce animation.
	 */
	static Integer lastPos = null ;
	/**
	 * Type filter passed to getNews; null means unfiltered. Menu item 2 sets a comma-separated
	 * list, item 0 clears it, and item 1 leaves it unchanged.
	 */
	static String news_filter = null;
	/**
	 * Picks getNews when true and getRecomendNews when false, in both newsLoader and
	 * lastItemNewsLoader.
	 */
	static boolean MyNews = true;
	PullToRefreshListView _newsList = null;
	AQuery NewsQuery = null;
	/**
	 * This blocks a second page load while lastItemNewsLoader runs. setUpdateAdapter clears
	 * it, and lastItemNewsLoader clears it when it fails or finds no feed.
	 */
	boolean lastUpdate = false;
	/**
	 * This is true while a newsLoader is running. setNewsAdapter, errors and newsLoader itself
	 * are the only places that reset it. If it stays true, every later newsLoader is silently
	 * skipped.
	 */
	boolean newsIsLoad = false;
	/**
	 * The query whose results the list holds, or null for the feed; paging follows it.
	 */
	String q = null;
    /**
     * Root view inflated in onCreateView and released in onDestroy.
     */
    View vi = null ;
	
	@Override
	public void onDestroy() {
        vi = null;
		super.onDestroy();
	}
	
	/**
	 * Searches for the dialog's text on a daemon thread; empty text returns before any UI change.
	 * The first page asks searchNews for 5 items with 0, -1 and null for the remaining arguments,
	 * and the dialog is dismissed after the request ends.
	 */
	private void Searching(final Dialog dialog ,View progress , View btn_search, EditText text_to_search){
		final String text = text_to_search.getText().toString() ;
		
		if (text.length()==0) return ;
		progress.setVisibility(View.VISIBLE);
		btn_search.setVisibility(View.GONE);
		
		Thread TH = new Thread(){
			public void run() {
				try {
					if (getActivity()==null) return;
					
					// Set before the request, so lastItemNewsLoader pages through this query
					// rather than the feed.
					q = text;
					NewsFragment.gnf = ManagerAPI.api(getActivity()).searchNews(text, 0, 5 , -1L, null) ;
					
					if (getActivity()==null) return;
					
					// The adapter swap and the newsIsLoad reset must run on the UI thread, so the
					// result goes through setNewsAdapter.
					getActivity().runOnUiThread(new setNewsAdapter(gnf)) ;
					
				} catch (MalformedURLException e) {
					Log.v("News error",e.getMessage()+"") ;
			        if (getActivity()==null) return;
					getActivity().runOnUiThread(errors) ;
					e.printStackTrace();
				} catch (IOException e) {
					Log.v("News error",e.getMessage()+"") ;
			        if (getActivity()==null) return;
					getActivity().runOnUiThread(errors) ;
					e.printStackTrace();
				} catch (JSONException e) {
					Log.v("News error",e.getMessage()+"") ;
			        if (getActivity()==null) return;
					getActivity().runOnUiThread(errors) ;
					e.printStackTrace();
				} catch (KException e) {
					Log.v("News error",e.getMessage()+"") ;
			        if (getActivity()==null) return;
					getActivity().runOnUiThread(errors) ;
					e.printStackTrace();
				}
				super.run();
				dialog.dismiss();
			};
		};
		TH.setDaemon(true);
		TH.start();
	}
	
    /**
     * Runs each time the view is created; the fragment instance is retained, so the listeners are
     * rebound to a new list while q, lastUpdate and newsIsLoad carry over.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
    	vi = inflater.inflate(R.layout.fragment_news_head,null);
		_newsList = (PullToRefreshListView) vi.findViewById(R.id.newsList) ;
		
		_newsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down reloads the first page. Pull-up does nothing, because paging comes
                // from the last-item listener instead.
                new newsLoader();
            }
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		
		// Keeps this instance, and with it the non-static fields, across activity recreation.
		setRetainInstance(true) ;
		
		ActiveTopBar atBar = (ActiveTopBar) vi.findViewById(R.id.activeTopBar) ;
		
		lib.setOnScroll(_newsList,atBar) ;
		
		_newsList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {	
			@Override
			public void onLastItemVisible() {
				// Repeated last-item callbacks during one page load start only one loader, since
				// the loader's constructor sets lastUpdate at once.
				if (!lastUpdate)
					new lastItemNewsLoader() ;
			}
		}) ;

		NewsQuery = new AQuery(vi) ;
		// Hidden at first; loaders show it, and the runnables they post hide it again.
		NewsQuery.id(R.id.progress).invisible() ;
		NewsQuery.id(R.id.news_clicker).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()) ;
				// Item index picks the mode: 0 is the own feed without a filter, 1 is recommended,
				// 2 is the own feed with the type filter, and 3 is search. Items 0 to 2 fall
				// through to clearing the list and starting newsLoader.
				builder.setCustomTitle(null).setItems(R.array.news_array, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface d, int which) {
						_newsList.setEmptyView(null) ;
						
						FragmentManager fm = getActivity().getSupportFragmentManager() ;
						FragmentTransaction fTrans = fm.beginTransaction();
						
						String[] ss = getActivity().getResources().getStringArray(R.array.news_array);
						// The spinner label and the title both show the chosen item's text.
						NewsQuery.id(R.id.news_spin).text(ss[which]) ;
						NewsQuery.id(R.id.news_title_text).text(ss[which]) ;
						
						switch (which) {
						case 0:
							news_filter = null;
							MyNews = true;
							break;
						case 1:
							// Only MyNews changes, because getRecomendNews takes no filter;
							// news_filter keeps its old value for when the own feed returns.
							MyNews = false;
							break;
						case 2:
							news_filter = "friend, wall_photo, photo_tag, photo";
							MyNews = true ;
							break;
						case 3:
							// The list is emptied with a blank feed before the search dialog
							// opens.
							final Newsfeed nf = new Newsfeed();
					         
					        nf.items = new ArrayList<>();
					        nf.profiles = new ArrayList<>();
					        nf.groups = new ArrayList<>();
					         
					        if (getActivity()!=null)
					        	_newsList.setAdapter(new NewsAdapter(getActivity(), nf)) ;
							
					        final Dialog dialog = lib.GetCenterDialog(getActivity(),true,0);
					        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
					        // The search dialog is pinned to the top of the window with the
					        // keyboard forced visible.
					        lp.gravity = Gravity.TOP ;
					        dialog.getWindow().setAttributes(lp) ;
					        dialog.setContentView(R.layout.xml_search_dialog);
							dialog.getWindow().
								setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE) ;
							final EditText text_to_search = (EditText) dialog.findViewById(R.id.dialog_search_edit) ;
							
							final View progress = (View) dialog.findViewById(R.id.dialog_search_progress) ;
							
							final ImageButton btn_search = (ImageButton) dialog.findViewById(R.id.dialog_search_btn_searching) ;
							btn_search.
								setImageDrawable(lib.applyColorFilter(getActivity(), 
																	lib.getIntFromTheme(getActivity(), R.attr.ic_search), 
																	R.attr.head_text_color));
							
							text_to_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {          
							    @Override
							    public boolean onEditorAction(TextView v,
							    							  int actionId,
							    							  KeyEvent event) {
							        // The Search action, the Done action, or a hardware Enter
							        // key-down starts the search; returning true consumes the
							        // event.
							        if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
							        	(actionId == EditorInfo.IME_ACTION_DONE)   ||
							        	(event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
							                event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
							        {
							        	Searching(dialog,progress,btn_search,text_to_search);
							            return true;
							        }
							        return false;
							    }
							 });
							
							btn_search.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Searching(dialog,progress,btn_search,text_to_search);
								}
							});
							
							dialog.show() ;
							
							d.dismiss() ;
							
							// Returns before the shared reload below, so choosing search starts no
							// newsLoader and commits no transaction.
							return ;
						default: break;
						}
						
						// An empty feed first, so the list clears at once while newsLoader
						// fetches.
						final Newsfeed nf = new Newsfeed();
				         
				        nf.items = new ArrayList<>();
				        nf.profiles = new ArrayList<>();
				        nf.groups = new ArrayList<>();
				         
				        if (getActivity()!=null)
				        	_newsList.setAdapter(new NewsAdapter(getActivity(), nf)) ;
						
						// Also resets q to null, so paging goes back to the feed; if a load is
						// already running, nothing starts and q keeps its value.
						new newsLoader();
						
						fTrans.commit();
						d.dismiss();
					}
				});
				
				Activity _activity = getActivity() ;
				
				android.app.Dialog dialog = builder.create();
		        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		        // The menu sits at the top right, 48dp down, with no dimming behind it.
		        lp.gravity = Gravity.RIGHT | Gravity.TOP ;
		        lp.y = lib.DPtoPixel(_activity, 48) ;
		        lp.dimAmount = 0 ;
		        dialog.getWindow().setAttributes(lp) ;
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN) ;
		        dialog.show();
			}
		});
		
		// Restores the title from the mode fields using menu indices 0, 1 and 2. A search leaves
		// those fields unchanged, so a view recreated after a search shows the mode chosen before
		// it.
		String[] ss = getActivity().getResources().getStringArray(R.array.news_array) ;
		
		if ((news_filter == null) && MyNews) {
			NewsQuery.id(R.id.news_spin).text(ss[0]) ;
			NewsQuery.id(R.id.news_title_text).text(ss[0]) ;
		}
		else if (!MyNews) {
			NewsQuery.id(R.id.news_spin).text(ss[1]) ;
			NewsQuery.id(R.id.news_title_text).text(ss[1]) ;
		}
		else if (MyNews && news_filter!=null){
			NewsQuery.id(R.id.news_spin).text(ss[2]) ;
			NewsQuery.id(R.id.news_title_text).text(ss[2]) ;
			
		}
		NewsQuery.id(R.id.news_spin).getTextView().setBackgroundDrawable(lib.applyColorFilter(getActivity(),R.drawable.spin_alter,R.attr.head_text_color)) ;
		
		// A load runs only when there is neither an adapter nor a cached feed; otherwise the
		// cached gnf is shown again without a request.
		if ((_newsList.getRefreshableView().getAdapter()==null) &&
			(gnf==null)) {
	         final Newsfeed nf = new Newsfeed();
	         
	         nf.items = new ArrayList<>();
	         nf.profiles = new ArrayList<>();
	         nf.groups = new ArrayList<>();
	         
	         if (getActivity()!=null)
	        	 _newsList.setAdapter(new NewsAdapter(getActivity(), nf)) ;
			
			new newsLoader();
		}
		else {
			_newsList.getRefreshableView().getScrollY() ;
			
			_newsList.setAdapter(new NewsAdapter(getActivity(), gnf)) ;
			
			// Jumps to the saved row, then on SDK 14 and above moves the list 100 px down over 200
			// ms and, once that ends, to y 0 over another 200 ms.
			if ((lastPos!=null && lastPos!=0)){ 
				_newsList.getRefreshableView().setSelection(lastPos) ;
				
				if (Build.VERSION.SDK_INT >= 14) {
					_newsList.animate().yBy(100).setDuration(200).setListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							_newsList.animate().y(0).setDuration(200).setListener(null).start();
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					}).start();
				}
			}
			else {
				// Without a saved position, the list fades in instead.
				AQuery A = new AQuery(_newsList) ;
				A.animate(R.anim.fadein) ;
			}
		}
		
		ImageButton up = (ImageButton) NewsQuery.id(R.id.news_up).getView() ;
		ImageButton update = (ImageButton) NewsQuery.id(R.id.news_update).getView() ;
		
		up.setImageDrawable(lib.applyColorFilter(getActivity(),
												lib.getIntFromTheme(getActivity(),R.attr.ic_uparrow),
												R.attr.head_text_color)) ;
		update.setImageDrawable(lib.applyColorFilter(getActivity(),
												  lib.getIntFromTheme(getActivity(), R.attr.ic_update_butt), 
												  R.attr.head_text_color)) ;
		
		NewsQuery.id(R.id.news_up).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps straight to the first row, with no smooth scroll.
				_newsList.getRefreshableView().setSelection(0) ;
			}
		});
		
		NewsQuery.id(R.id.news_update).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Clears the list and reloads the first page of the current mode; newsLoader also
				// resets q when it starts.
				final Newsfeed nf = new Newsfeed();
		         
		        nf.items = new ArrayList<>();
		        nf.profiles = new ArrayList<>();
		        nf.groups = new ArrayList<>();
		         
		        if (getActivity()!=null)
		        	_newsList.setAdapter(new NewsAdapter(getActivity(), nf)) ;
				
				new newsLoader();
			}
		});
		
		return vi ;
	}
	
	@Override
	public void onResume() {
		super.onResume() ;
	}
	
	/**
	 * Posted by Searching's catch blocks: it shows an empty feed with the load-error text, ends
	 * the pull-to-refresh state, hides progress and clears newsIsLoad. The adapter is replaced
	 * only while attached, but the other steps run in either case.
	 */
	Runnable errors = new Runnable(){
		public void run()
		{
			Newsfeed nf = new Newsfeed() ;
			nf.groups = new ArrayList<>();
			nf.items = new ArrayList<>();
			nf.profiles = new ArrayList<>();
	         NewsAdapter NA ;
			
			if (getActivity()!=null) {
				NA = new NewsAdapter(getActivity(),nf) ;
				NA.setEmptyText(getString(R.string.news_load_error)) ;
				_newsList.setAdapter(NA) ;
			}
			_newsList.onRefreshComplete() ;
			NewsQuery.id(R.id.progress).invisible() ;
			newsIsLoad = false ;
		}
	};
	
	
	/**
	 * When an animation ends, this makes the root view visible and fades it in.
	 */
	Animation.AnimationListener ani = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			NewsQuery.id(R.id.root).visible().animate(R.anim.frag_fadein);
		}
	};
	
	/**
	 * Returns a new LNewsFragment with an empty argument Bundle, not an instance of this class.
	 */
	public static Fragment newInstance() {
		Fragment f = new LNewsFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }
	
	/**
	 * Posted to the UI thread with a newly loaded first page. It replaces the adapter rather than
	 * appending to it, ends the refresh state, hides progress and clears newsIsLoad so that the
	 * next newsLoader can start.
	 */
	class setNewsAdapter implements Runnable
	{
		Newsfeed nf ;
		setNewsAdapter(Newsfeed gnf) {
			this.nf = gnf ;
		}
		
		@Override
		public void run() {
			final NewsAdapter NA = new NewsAdapter(getActivity(),nf) ;
			_newsList.setAdapter(NA) ;
			
			_newsList.onRefreshComplete() ;
			NewsQuery.id(R.id.progress).invisible();
			newsIsLoad = false ;
		}
		
	}
	
	/**
	 * Creating an instance is enough to load, because the constructor starts the thread itself.
	 * When newsIsLoad is already set, nothing starts, so overlapping pull, menu and update
	 * requests collapse into one load. The flag is set here on the caller's thread and cleared
	 * in runnables posted to the UI thread, or by the loader when the fragment is detached.
	 */
	private class newsLoader extends Thread {
		
		public newsLoader(){
			this.setDaemon(true);
			if (!newsIsLoad) {
				// Cleared only when a load actually starts, so paging after it follows the feed.
				q = null;
				start() ;
				newsIsLoad = true ;
				NewsQuery.id(R.id.progress).visible() ;
			}
		}
		
		public void run(){
         try {
			
        	 // With no activity there is nothing to post back to, so the flag is cleared here on
        	 // the worker thread.
        	 if (getActivity()==null) { newsIsLoad = false ; return; }
        	 
        	 // The first page passes 0, 20, -1 and null where the paging call passes the time
        	 // window bounds, news_offset and news_from.
        	 if (MyNews)
        		 gnf = ManagerAPI.api(getActivity()).getNews(0, 20, -1, null, news_filter,
                         "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50") ;
        	 else gnf = ManagerAPI.api(getActivity()).getRecomendNews(0, 20, -1, null) ;
        	 
             // Only each profile's uid is used here. The profiles are fetched again with the full
             // field list, and that result replaces gnf.profiles.
             ArrayList<String> L = new ArrayList<String>() ;
             for (int i=0 ; i < gnf.profiles.size() ; i++) {
            	 L.add(""+gnf.profiles.get(i).uid) ;
            	 }
             gnf.profiles = ManagerAPI.api(getActivity()).
                     getProfiles(L, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50", "") ;
        	 
        	 if (getActivity()==null) { newsIsLoad = false ; return ; }
        	 
        	 getActivity().runOnUiThread(new setNewsAdapter(gnf)) ;
        	 
         } catch (Exception e) {
        	 
        	 // Any failure ends here, including a null feed. While attached, the posted runnable
        	 // resets the flag and progress and installs an empty view whose click starts a new
        	 // load.
        	 if (getActivity() == null) newsIsLoad = false ;
        	 if (getActivity() != null) {
        		 getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						newsIsLoad = false ;
						NewsQuery.id(R.id.progress).invisible() ;
						_newsList.onRefreshComplete() ;
						_newsList.setEmptyView(lib.getEmptyView(getActivity(), R.string.no_news, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								new newsLoader();
							}
						})) ;
					}
				});
        	 }
        	 
				e.printStackTrace();
			} 
         super.run();
		}	
	}
	
	/**
	 * Fetches full profiles for a feed's uids on a daemon thread that the constructor starts, then
	 * posts them to SetAdditionalNewsAdapter. An empty uid list returns before any request or UI
	 * update.
	 */
	public class addinfoLoader extends Thread {
		Newsfeed nf = null ;
		
		public addinfoLoader(Newsfeed nf) {
			this.nf = nf;
			setDaemon(true);
			start() ;
		}
		
		public void run() {
			ArrayList<String> L = new ArrayList<String>() ;
			for (int i=0 ; i < nf.profiles.size(); i++)
				 L.add(""+nf.profiles.get(i).uid) ;
			if( L.size()==0 ) {
				super.run() ;
				return ; } 
	         try {
	        	 ArrayList<User> UA = new ArrayList<User>
	        	 			(ManagerAPI.api(getActivity()).
	                         getProfiles(L, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50", "")) ;
	        	 
	        	 if (getActivity()!=null)
	        		 getActivity().runOnUiThread(new SetAdditionalNewsAdapter(UA, null)) ;
	        	 
	         } catch (Exception e) {
	        	 
	        	 // On failure, a centred no-news text with 40 px padding becomes the list's empty
	        	 // view, and progress is hidden.
	        	 if (getActivity() != null) {
	        		 getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TextView textView = new TextView(getActivity()) ;
							textView.setLayoutParams(new WindowManager.LayoutParams(-1, -1)) ;
							textView.setPadding(40, 40, 40, 40) ;
							textView.setGravity(Gravity.CENTER) ;
							NewsQuery.id(R.id.progress).invisible() ;
							textView.setText(getActivity().getResources().getString(R.string.no_news)) ;
							_newsList.setEmptyView(textView) ;
						}
					});
	        	 }
	        	 
					e.printStackTrace();
				} 
	         super.run();
		}	
	}
	
	/**
	 * Merging happens in the constructor, on whichever thread builds it (the worker in
	 * addinfoLoader): copies of the users, and of the groups or an empty list when g is null, are
	 * appended to gnf. run() later clears only these copies, so the entries already added to gnf
	 * stay.
	 */
	private class SetAdditionalNewsAdapter implements Runnable
	{
		ArrayList<User> UA ;
		ArrayList<Group> GA ;
		
		public SetAdditionalNewsAdapter(ArrayList<User> uA, ArrayList<Group> g){
			this.UA = new ArrayList<User>(uA) ;
			if (g!=null) GA = new ArrayList<Group>(g) ;
			else  GA = new ArrayList<Group>() ;
			gnf.profiles.addAll(UA) ;
			gnf.groups.addAll(GA) ;
		}
		
		@Override
		public void run() {
			ListView L = (ListView)_newsList.getRefreshableView() ;
			NewsAdapter MA ;
			
			if (L!=null)
			{
				// The cast expects the list to wrap its adapter in a HeaderViewListAdapter, with
				// the NewsAdapter inside it.
				HeaderViewListAdapter MAA = (HeaderViewListAdapter)	L.getAdapter() ;
				
				if (MAA!=null) {
					MA = (NewsAdapter)	MAA.getWrappedAdapter() ;
				}
			}
			
			UA.clear(); GA.clear() ;
			
		}
	}
	
	/**
	 * Loads the next older page and appends it to gnf. The constructor sets lastUpdate, starts the
	 * thread and shows progress, all on the thread that saw the last item.
	 */
	private class lastItemNewsLoader extends Thread {
		public lastItemNewsLoader(){
			lastUpdate = true ;
			this.setDaemon(true);
			start() ;
			NewsQuery.id(R.id.progress).visible() ;
		}
		public void run(){
         try {
        	 // Nothing is cached yet, so the guard is cleared and progress is hidden without a
        	 // request.
        	 if ((gnf == null) || (gnf.items == null)) {
        		 lastUpdate = false ;
        		 if (getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
        			 public void run() {
        				 NewsQuery.id(R.id.progress).invisible() ;
        			 }
        		 });
        		 return ;
        	 }
        	 
        	 // The date of the last item anchors the window. An empty items list throws here and
        	 // lands in the catch, which clears the guard.
        	 long date = gnf.items.get(gnf.items.size()-1).date ;
        	 
        	 // Example: with date 5,000,000 the window runs from 5,000,000 − 2,678,400 = 2,321,600
        	 // to 4,999,999. A search page asks for 15 items.
        	 Newsfeed nf;
        	 
        	 // next page: the 31 days before the oldest loaded item, of the results or the feed
        	 if (q != null)
        		 nf = ManagerAPI.api(getActivity()).searchNews(q, date - 86400*31, 15, date - 1, gnf.news_from) ;
        	 else if (MyNews)
        		 nf = ManagerAPI.api(getActivity()).getNews(date - 86400*31,
        				 									gnf.news_offset,
        				 									date - 1,
        				 									gnf.news_from,
        				 									news_filter,
        		                 							"uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50") ;
        	 else nf = ManagerAPI.api(getActivity()).getRecomendNews(date - 86400*31,
																	gnf.news_offset,
																	date - 1,
																	gnf.news_from) ;
        	 // The new page's profiles are fetched again with the full field list before they are
        	 // merged.
        	 ArrayList<String> L = new ArrayList<String>() ;
        	 
        	 for (int i=0 ; i < nf.profiles.size() ; i++)
        		 L.add(""+nf.profiles.get(i).uid) ;
        	 
        	 nf.profiles = ManagerAPI.api(getActivity()).
        			 getProfiles(L, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50", "") ;
        	 
        	 // Appends into the shared gnf on this worker thread before the UI update is posted;
        	 // setUpdateAdapter then receives that same gnf, now holding every loaded page.
        	 gnf.groups.addAll(nf.groups) ;
        	 gnf.profiles.addAll(nf.profiles) ;
        	 gnf.items.addAll(nf.items) ;
        	 
        	 Log.v("","") ;
        	 
        	 if (getActivity()!=null) getActivity().runOnUiThread(new setUpdateAdapter(gnf)) ;
        	 
         } catch (Exception e) {
        	 
        	 // On failure, a no-news text replaces the list's empty view, and progress is hidden
        	 // twice: once in this runnable and once in the one posted below.
        	 if (getActivity() != null) {
        		 getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView textView = new TextView(getActivity()) ;
						textView.setLayoutParams(new WindowManager.LayoutParams(-1, -1)) ;
						textView.setPadding(40, 40, 40, 40) ;
						textView.setGravity(Gravity.CENTER) ;
						NewsQuery.id(R.id.progress).invisible() ;
						textView.setText(getActivity().getResources().getString(R.string.no_news)) ;
						_newsList.setEmptyView(textView) ;
					}
				});
        	 }
        	 
				e.printStackTrace();
				// Cleared so that the next time the last row shows, another page load can start.
				lastUpdate = false ;
				super.run();
				if (getActivity()!=null) getActivity().runOnUiThread(new Runnable() {	
					public void run() {
						NewsQuery.id(R.id.progress).invisible() ;
					}
				});
			}	
		}
	}
	
	/**
	 * Runs on the UI thread after a page load. It takes the NewsAdapter out of the list's
	 * HeaderViewListAdapter, hands it the feed through addNews, then clears lastUpdate and hides
	 * progress.
	 */
	private class setUpdateAdapter implements Runnable
	{
		Newsfeed nf;
		public setUpdateAdapter(Newsfeed nf) {
			this.nf = nf ;
		}
		
		@Override
		public void run() {
			NewsAdapter MA ;
			HeaderViewListAdapter MAA = (HeaderViewListAdapter) _newsList.getRefreshableView().getAdapter() ;
			MA = (NewsAdapter) MAA.getWrappedAdapter() ;
			
			new HashMap<>(MA.MapUser) ;
			
			MA.addNews(nf);
			
			// lastUpdate is cleared only after addNews, so no further page load starts while this
			// one is being applied.
			lastUpdate = false ;
			NewsQuery.id(R.id.progress).invisible() ;
		}
		
	}

}
