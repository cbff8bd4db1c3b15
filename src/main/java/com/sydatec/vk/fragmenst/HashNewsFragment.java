/*
 * Shows a paged news search feed for one of several hashtags, or for free text typed in a search
 * dialog, chosen from a picker whose last entry opens that dialog. Loading runs on daemon threads:
 * newsLoader (or Searching) fetches the first page, setNewsAdapter installs it on the UI thread,
 * and addinfoLoader then fetches profile and group details that SetAdditionalNewsAdapter hands to
 * the adapter. Reaching the last row starts lastItemNewsLoader, which asks for the next page from
 * the stored feed's news_from cursor and appends it through setUpdateAdapter. The flags newsIsLoad
 * and lastUpdate keep first-page and next-page loads from overlapping, and feedGen lets a page
 * that arrives after the feed was switched be dropped.
 */
package com.sydatec.vk.fragmenst;

import android.annotation.SuppressLint;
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.adapters.NewsAdapter;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.lib.lib;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Group;
import vk.api.KException;
import vk.api.Newsfeed;
import vk.api.User;

public class  HashNewsFragment extends Fragment{
	/**
	 * Most recently received page, static so it is shared by every instance; its news_from is the
	 * cursor the next-page load continues from, and each first-page and next-page result replaces
	 * it.
	 */
	static public Newsfeed        gnf               = null;
	/**
	 * First visible row, written by the scroll listener that setNewsAdapter installs.
	 */
	static Integer lastPos = null;
	static boolean MyNews = true;
	PullToRefreshListView 		_newsList       = null;
	AQuery 						NewsQuery 		= null;
	/**
	 * lastUpdate is true while a next-page load is pending or after an empty page, which blocks
	 * further next-page loads; newsIsLoad is true from the start of a first-page load until
	 * setNewsAdapter or errors runs.
	 */
	boolean lastUpdate = false, newsIsLoad = false;
	/**
	 * Index into HashTags of the selected entry; -1 until onCreateView sets it to 0.
	 */
	int CurrentPos = -1;
	/**
	 * Tags from the arguments followed by the localized search label, so the last index always
	 * means free-text search.
	 */
	ArrayList<String> HashTags;
	/**
	 * Last text submitted in the search dialog; kept after another entry is picked and reused if
	 * the search entry is picked again.
	 */
	String searchText = null;
	/**
	 * Bumped whenever the feed is switched by a picker choice or a new search; next-page loads
	 * capture it and drop their result if it has changed.
	 */
	int feedGen = 0;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Example: tags "a","b" give HashTags "a","b",label, so CurrentPos 2 with searchText "cats"
	 * queries "cats", while CurrentPos 1 queries "b". If the search entry is chosen before any
	 * text was submitted, the label itself is the query.
	 */
	private String currentQuery() {
		if (CurrentPos == HashTags.size() - 1 && searchText != null) return searchText;
		return HashTags.get(CurrentPos);
	}
	
	/**
	 * Failure path shared by first-page loads and searches: replaces the list with an empty feed
	 * showing the load error text and clears newsIsLoad so a later refresh can start again.
	 */
	Runnable errors = new Runnable() {
		@Override
		public void run() {
			NewsQuery.id(R.id.progress).invisible();
			// The adapter gets empty lists rather than null ones, so it holds a feed with no rows.
			Newsfeed nf = new Newsfeed();
	    	nf.groups = new ArrayList<Group>();
	    	nf.items = new ArrayList<>();
	    	nf.profiles = new ArrayList<User>();
	    	
			if (getActivity() != null) {
				NewsAdapter NA = new NewsAdapter(getActivity(), nf);
				NA.setEmptyText(getString(R.string.news_load_error));
				_newsList.setAdapter(NA);
			}
			_newsList.onRefreshComplete();
			newsIsLoad = false;
		}
	};

	/**
	 * When an animation it is attached to ends, shows the root view with the fade-in animation.
	 */
	Animation.AnimationListener ani = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			NewsQuery.id(R.id.root).visible().animate(R.anim.frag_fadein);
		}
	};
	/**
	 * An empty text starts nothing and leaves the dialog as it is. The dialog is dismissed from
	 * the worker thread once the request ends, unless the activity is gone by then, in which case
	 * the thread returns first.
	 */
	private void Searching(final Dialog dialog, View progress, View btn_search, EditText text_to_search) {
		if (text_to_search.getText().length() == 0)
			return;
		// The dialog shows its progress and hides its search button while the request runs.
		progress.setVisibility(View.VISIBLE);
        btn_search.setVisibility(android.view.View.GONE);
        final String text = text_to_search.getText().toString();
        // Stored before the request so later pull-to-refresh and next-page loads through
        // currentQuery use this text while the search entry is selected.
        searchText = text;
        // Invalidates any next-page result still pending for the previous feed.
        feedGen++;
        if(text.length() != 0) {
            Thread TH = new Thread() {
            	@Override
            	public void run() {
            		try {
            			if (getActivity() == null) return;
            			// First page of the search, with the same arguments newsLoader uses and no
            			// cursor.
            			gnf = ManagerAPI.api(getActivity()).searchNews(text, 0, 5, -1, null);
            			if (getActivity() == null) return;
            			getActivity().runOnUiThread(new setNewsAdapter(gnf));
            		} catch (MalformedURLException e) {
            			Log.v("News error",""+e.getMessage());
            			if (getActivity() == null) return;
            			getActivity().runOnUiThread(errors);
            			e.printStackTrace();
            		} catch (IOException e) {
            			Log.v("News error",""+e.getMessage());
            			if (getActivity() == null) return;
            			getActivity().runOnUiThread(errors);
            			e.printStackTrace();
            		} catch (JSONException e) {
            			Log.v("News error",""+e.getMessage());
            			if (getActivity() == null) return;
            			getActivity().runOnUiThread(errors);
            			e.printStackTrace();
            		} catch (KException e) {
            			Log.v("News error",""+e.getMessage());
            			if (getActivity() == null) return;
            			getActivity().runOnUiThread(errors);
            			e.printStackTrace();
            		} 
            		super.run();
            		// Reached after success, or after a failure handled while the activity was
            		// still present.
            		dialog.dismiss();
            	};
            };
            TH.setDaemon(true);
            TH.start();
        }
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
		View vi = (View)inflater.inflate(R.layout.fragment_news_head, null);
    	_newsList = (PullToRefreshListView) vi.findViewById(R.id.newsList);
		// Starts on the first entry, the first tag.
		CurrentPos = 0;
        // Only pulling down does anything: it reloads the first page, and does nothing while a
        // first-page load is already running.
        _newsList.setOnRefreshListener(new OnRefreshListener2<ListView>() {
        	@Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new newsLoader();
			}
        });
    	NewsQuery = new AQuery(vi);
    	// Rebuilt from the arguments on each view creation, so the search label is appended once
    	// to a fresh copy rather than to a list that already holds it.
    	HashTags = new ArrayList<String>(getArguments().getStringArrayList("tags"));
    	HashTags.add(getString(R.string.search));
		// Snapshot used both as picker items and for the header texts; index i of data matches
		// index i of HashTags.
		final String [] data = new String[HashTags.size()];
		for (int i = 0; i < HashTags.size(); i++) {
			data[i] = HashTags.get(i);
		}
		
		NewsQuery.id(R.id.news_clicker).clicked(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCustomTitle(null);
				builder.setItems(data, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(final DialogInterface d, int i) {
						_newsList.setEmptyView(null);
						FragmentManager fm = getActivity().getSupportFragmentManager();
						FragmentTransaction fTrans = fm.beginTransaction();
						NewsQuery.id(R.id.news_spin).text(data[i]);
						NewsQuery.id(R.id.news_title_text).text(data[i]);
						// Set before any loader is created so currentQuery reads the new entry.
						CurrentPos = i;
						feedGen++;
						// Clears the list at once so rows of the previous feed are not shown while
						// the new one loads.
						Newsfeed nf = new Newsfeed();
				    	nf.items = new ArrayList<>();
				    	nf.profiles = new ArrayList<User>();
				    	nf.groups = new ArrayList<Group>();
						if (getActivity() != null) {
							_newsList.setAdapter(new NewsAdapter(getActivity(), nf));
						}
						// the last entry is the search item, which opens the search dialog
						if (i == HashTags.size()-1) {
							// Search dialog pinned to the top with the keyboard forced visible;
							// its text field and its button both go through Searching.
							final Dialog dialog = lib.GetCenterDialog(getActivity(), true, 0);
							
							WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
							lp.gravity = Gravity.TOP;
							
							dialog.getWindow().setAttributes(lp);
							dialog.setContentView(R.layout.xml_search_dialog);
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							final EditText text_to_search = (EditText) dialog.findViewById(R.id.dialog_search_edit);
							final View progress = (View) dialog.findViewById(R.id.dialog_search_progress);
							final ImageButton btn_search = (ImageButton) dialog.findViewById(R.id.dialog_search_btn_searching);
							btn_search.setImageDrawable(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_search), R.attr.head_text_color));
							text_to_search.setOnEditorActionListener(new OnEditorActionListener() {
								@Override
								public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
									// Accepts the keyboard's search or done action and a hardware
									// Enter key-down, so one press starts one search; other
									// actions return false and keep their default handling.
									if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
										Searching(dialog, progress, btn_search, text_to_search);
										return true;
									}
									return false;
								}
							});
							btn_search.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Searching(dialog, progress, btn_search, text_to_search);
								}
							});
							dialog.show();
							// Closes the picker; the search dialog stays open until Searching's
							// thread dismisses it.
							d.dismiss();
						} else {
							// For a tag, its first page is requested straight away.
							new newsLoader();
							fTrans.commit();
							d.dismiss();
						}
					}
				});
				
				Activity _activity = getActivity();
				final Dialog dialog = builder.create();
				
				// Places the picker at the top right, 48 dp below the top, without dimming the
				// screen behind it and with the keyboard hidden.
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.gravity = Gravity.RIGHT | Gravity.TOP;
				lp.y = lib.DPtoPixel(_activity, 48);
				lp.dimAmount = 0;
				
				dialog.getWindow().setAttributes(lp);
			    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			    dialog.show();
			}
		});
		
        NewsQuery.id(R.id.news_spin).text(data[0]);
        
        // The header's spinner background is tinted with the theme's head text color.
        NewsQuery.id(R.id.news_spin).getTextView().setBackgroundDrawable(lib.applyColorFilter(getActivity(), R.drawable.spin_alter, R.attr.head_text_color));
        NewsQuery.id(R.id.news_title_text).text(data[0]);
        
        // Starts a next-page load when the last row shows, unless one is pending or an empty page
        // ended paging; with no feed yet the loader starts and returns at once.
        _newsList.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
        	@Override public void onLastItemVisible() {
        		if (gnf == null || !lastUpdate) {
        			new lastItemNewsLoader();
                }
        	}
        });
        
        NewsQuery.id(R.id.news_up).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scrolls back to the first row.
				_newsList.getRefreshableView().setSelection(0);
			}
		});
        
        NewsQuery.id(R.id.news_update).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the button, empties the list and asks for the first page again.
				NewsQuery.id(R.id.news_update).animate(R.anim.fadeout).gone();
				Newsfeed nf = new Newsfeed();
		    	nf.items = new ArrayList<>();
		    	nf.profiles = new ArrayList<User>();
		    	nf.groups = new ArrayList<Group>();
				if (getActivity() != null) {
					_newsList.setAdapter(new NewsAdapter(getActivity(), nf));
				}
				new newsLoader();
			}
		});
        
        // The list starts empty, then the first page of the first tag is requested.
        Newsfeed nf = new Newsfeed();
    	nf.items = new ArrayList<>();
    	nf.profiles = new ArrayList<User>();
    	nf.groups = new ArrayList<Group>();
		if (getActivity() != null) {
			_newsList.setAdapter(new NewsAdapter(getActivity(), nf));
		}
		new newsLoader();
		return vi;
	}
	
	/**
	 * The arguments carry a copy of the tags so onCreateView can rebuild the list when the
	 * fragment is recreated.
	 */
	public static HashNewsFragment newInstance(ArrayList<String> tags){
		HashNewsFragment f = new HashNewsFragment();
		f.HashTags = new ArrayList<String>(tags);
		Bundle args = new Bundle();
		args.putStringArrayList("tags", new ArrayList<String>(tags));
		f.setArguments(args);
		return f;
	}

	/**
	 * Runs on the UI thread with a freshly loaded first page: installs it as a new adapter, ends
	 * the pull-to-refresh state, starts the profile and group lookup and clears newsIsLoad.
	 */
	class setNewsAdapter implements Runnable {
    	Newsfeed nf;
    	setNewsAdapter(Newsfeed gnf) {
    		nf = gnf;
    	}
		@Override
		public void run() {
			NewsQuery.id(R.id.progress).invisible();

			// The scroll listener is installed only once a page has arrived; the up and update
			// buttons show when the first visible row index is above 1 and hide again near the
			// top.
			_newsList.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScroll(AbsListView _view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					lastPos = firstVisibleItem;
	                if (firstVisibleItem > 1) {
	                	NewsQuery.id(R.id.news_update).visible();
	                	NewsQuery.id(R.id.news_up).visible();
	                } else {
	                	NewsQuery.id(R.id.news_update).gone();
	                	NewsQuery.id(R.id.news_up).gone();
	                }
	            }
	            @Override
	            public void onScrollStateChanged(AbsListView view, int scrollState) {
	            }
			});
			@SuppressWarnings("deprecation")
			NewsAdapter NA = new NewsAdapter(getActivity(), nf);
			_newsList.setAdapter(NA);
			_newsList.onRefreshComplete();
			new addinfoLoader(nf);
			newsIsLoad = false;
		}
    }
    
    /**
     * First-page loader; creating one starts it, so callers write new newsLoader() and keep no
     * reference.
     */
    private class newsLoader extends Thread {
    	public newsLoader() {
    		setDaemon(true);
    		// Reset even when no load starts, so next-page loading is allowed again after a
    		// refresh.
    		lastUpdate = false;
    		// If a first-page load is already running, the thread is never started and the request
    		// is dropped; newsIsLoad stays true until setNewsAdapter or errors clears it on the UI
    		// thread.
    		if (!newsIsLoad) {
    			NewsQuery.id(R.id.progress).visible();
    			start();
    			newsIsLoad = true;
    		}
    	}
    	@Override
    	public void run() {
    		
    		try {
    			// Each check returns early when the fragment is detached, since getActivity() is
    			// needed both for the API and for posting to the UI thread; an early return also
    			// skips the online-status call below.
    			if (getActivity() == null) return;
    			gnf = ManagerAPI.api(getActivity()).searchNews(currentQuery(), 0, 5, -1, null);
    			if (getActivity() == null) return;
    			getActivity().runOnUiThread(new setNewsAdapter(gnf));
    		} catch (MalformedURLException e) {
    			Log.v("News error",""+e.getMessage());
    			if (getActivity() == null) return;
    			getActivity().runOnUiThread(errors);
    			e.printStackTrace();
    		} catch (IOException e) {
    			Log.v("News error",""+e.getMessage());
    			if (getActivity() == null) return;
    			getActivity().runOnUiThread(errors);
    			e.printStackTrace();
    		} catch (JSONException e) {
    			Log.v("News error",""+e.getMessage());
    			if (getActivity() == null) return;
    			getActivity().runOnUiThread(errors);
    			e.printStackTrace();
    		} catch (KException e) {
    			Log.v("News error",""+e.getMessage());
    			if (getActivity() == null) return;
    			getActivity().runOnUiThread(errors);
    			e.printStackTrace();
    		} 
    		// After the fetch, whether it succeeded or failed, the user is marked online unless
    		// the OFFLINE_WORK_APP setting is on; any error here is only printed.
    		try {
    			if (!Settings.getrSet(getActivity(), "OFFLINE_WORK_APP", false)) {
    				ManagerAPI.api(getActivity()).setOnlineMe();
    			}
    		} catch (Exception e1) {
    			e1.printStackTrace();
    		}
    		super.run();
    	};
    }
    /**
     * Fetches details for the authors of one page and starts itself from the constructor, so new
     * addinfoLoader(nf) is enough; nf's groups and profiles lists must be non-null.
     */
    public class addinfoLoader extends Thread {
    	Newsfeed nf;
    	public addinfoLoader(Newsfeed nf) {
    		this.nf = nf;
    		setDaemon(true);
    		start();
    	}
    	@Override
    	public void run() {
    		ArrayList<String> f = new ArrayList<String>();
    		f.add("id");
    		
    		ArrayList<String> L = new ArrayList<String>();
    		ArrayList<String> Groups = new ArrayList<String>();
    		for (int i = 0; i < nf.groups.size(); i++) {
    			Groups.add(""+nf.groups.get(i).gid);
    		}
    		for (int i = 0; i < nf.profiles.size(); i++) {
    			L.add(""+nf.profiles.get(i).uid);
    		}
    		try {
    			// The profile and group requests run one after the other; a null result is treated
    			// as an empty list.
    			ArrayList<User> UA = ManagerAPI.api(getActivity()).getProfiles(L, null, "");
    			if (UA == null) UA = new ArrayList<User>();
    			ArrayList<Group> G = ManagerAPI.api(getActivity()).getGroups(Groups, null, "place");
    			if (G == null) G = new ArrayList<Group>();
    			// Keyed by id, so a duplicated id keeps the last entry returned.
    			Map<Long, User> um = new HashMap<Long, User>();
				for (int i = 0; i < UA.size(); i++) {
					um.put(UA.get(i).uid, UA.get(i));
				}
				Map<Long, Group> gm = new HashMap<Long, Group>();
				for (int i = 0; i < G.size(); i++) {
					gm.put(G.get(i).gid, G.get(i));
				}
				if (getActivity() != null) {
					getActivity().runOnUiThread(new SetAdditionalNewsAdapter(um, gm));
				}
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
    	};
    }
    /**
     * UI-thread step that passes fetched profiles and groups, copied in the constructor, to
     * whichever adapter is shown when it runs.
     */
    private class SetAdditionalNewsAdapter implements Runnable {
		Map<Long, User> UA;
		Map<Long, Group>  GA;

		public SetAdditionalNewsAdapter(Map<Long, User> uA, Map<Long, Group> g) {
			UA = new HashMap<Long, User>(uA);
			GA = new HashMap<Long, Group>(g);
		}
		@Override
		public void run() {
			// The pull-to-refresh list wraps its adapter for header views, so the list's adapter
			// is a HeaderViewListAdapter and the NewsAdapter is the wrapped one.
			ListView L = _newsList.getRefreshableView(); 
			if (L != null) {
				@SuppressWarnings("unchecked")
				HeaderViewListAdapter MAA = (HeaderViewListAdapter) L.getAdapter();
				if (MAA != null) {
					NewsAdapter MA = (NewsAdapter) MAA.getWrappedAdapter();
					if (MA != null) MA.getAdditionalInfo(UA, GA);
				}
			}
			// The copies are emptied after the hand-off.
			UA.clear();
			GA.clear();
		}
	}
    
    /**
     * Next-page loader, started from its constructor; it records feedGen and sets lastUpdate at
     * once, so further last-row events start nothing until this page is handled.
     */
    private class lastItemNewsLoader extends Thread {
    	private final int gen;
    	public lastItemNewsLoader() {
    		gen = feedGen;
    		lastUpdate = true;
    		setDaemon(true);
    		start();
    	}
    	@Override
    	public void run() {
    		try {
    			if (gnf == null) return;
    			if (gnf.items == null) return;
    			long date = gnf.items.get(gnf.items.size() - 1).date;
    			String nf = gnf.news_from;
    			// Same query with gnf's news_from as the cursor, so pages continue from the last
    			// one received.
    			final Newsfeed page = ManagerAPI.api(getActivity()).searchNews(currentQuery(), 0, 5, -1, nf);
    			Log.v("","");
    			if (getActivity() == null) return;
    			// An empty page leaves lastUpdate true, which stops further next-page loads until
    			// a first-page load resets it.
    			if (page.items.size() != 0)
    				getActivity().runOnUiThread(new Runnable() {
    					@Override public void run() {
    						// A page from a feed that was replaced meanwhile is dropped.
    						if (gen != feedGen) return;
    						// Replacing gnf moves the cursor forward, so the next load asks for
    						// the page after this one.
    						gnf = page;
    						new setUpdateAdapter(page).run();
    					}
    				});
    			else 
    				lastUpdate = true;
    		} catch (Exception e1) {
    			// Any failure only hides the progress indicator; lastUpdate stays true, so paging
    			// stays stopped until a first-page load.
    			e1.printStackTrace();
    			if (getActivity() != null) {
    				getActivity().runOnUiThread(new Runnable() {
    					@Override public void run() {
    						NewsQuery.id(R.id.progress).invisible();
    					}
    				});
    			}
    		}
    		super.run();
    	};
    }
    /**
     * UI-thread step for a next page: appends its rows to the current adapter, allows the
     * following page by clearing lastUpdate, and fetches profiles and groups for the new rows
     * only.
     */
    private class setUpdateAdapter implements Runnable {
    	Newsfeed nf;
    	public setUpdateAdapter(Newsfeed nf) {
    		this.nf = nf;
    	}
		@Override
		public void run() {

			NewsQuery.id(R.id.progress).invisible();
			@SuppressWarnings("unchecked")
			HeaderViewListAdapter MAA = (HeaderViewListAdapter) _newsList.getRefreshableView().getAdapter();
			NewsAdapter NA = (NewsAdapter) MAA.getWrappedAdapter();
			NA.addNews(nf);
			lastUpdate = false;
			new addinfoLoader(nf);
			
		}
    }
}
