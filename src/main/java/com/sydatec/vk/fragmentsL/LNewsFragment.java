/*
 * Shows a news feed in a pull-to-refresh list and switches it between the personal feed, a
 * recommended feed, a filtered personal feed and a news search. Every mode reads and writes the
 * single Newsfeed in ActivityMainScreen.gnf. The *InThread methods fetch into it, and the Apply*
 * methods then hand it to a NewsAdapter. The static MyNews and news_filter fields pick the mode,
 * and a non-null q makes paging continue the search instead of the feed. The unfiltered personal
 * feed is cached through lib.HistorySaver, and a pull merges newer items above the cached top
 * item.
 */
package com.sydatec.vk.fragmentsL;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.NewsAdapter;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.interfaces.PullFragment;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;
import vk.api.NewsItem;
import vk.api.Newsfeed;

public class LNewsFragment extends PullFragment{
	/**
	 * Filter string passed to getNews; null means no filter. Because it is static, the chosen mode
	 * survives recreating the fragment.
	 */
	static String news_filter = null;
	/**
	 * True selects getNews (the personal feed) and false selects getRecomendNews or search. Read
	 * together with news_filter, it labels the header and decides whether the feed is cached.
	 */
	static boolean MyNews = true;
	@Override
	public void onDestroy() {
	// Drops the view reference so the destroyed fragment no longer points at its layout.
	vi = null;
		super.onDestroy();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// TAG and initSize are set before Setparams, which receives the head layout and the list id.
	// The returned vi is the view that onDestroy clears.
	TAG = "LNews";
	initSize = 3;
	Setparams(inflater, R.layout.fragment_news_head, R.id.newsList);
		return vi;
	}

	@Override
	public View initAdapterView() {
	// Inflated with a null parent and handed to each NewsAdapter through setArrayView in
	// ApplyLoading.
	return LayoutInflater.from(getActivity()).inflate(R.layout.llay_news_card, null);
	}

	@Override
	protected void LoadingItemsInThread() throws KException, IOException, JSONException {
		// Personal mode gets profiles with the requested fields in one call. Recommended mode
		// collects the returned uids and fetches them again through getProfiles with the same
		// field list, replacing the profile list.
		if(MyNews){
		ActivityMainScreen.gnf = ManagerAPI.api(getActivity()).getNews(0, 20, -1, null, news_filter, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50");
		} else {
			ActivityMainScreen.gnf = ManagerAPI.api(getActivity()).getRecomendNews(0,20,-1,null);
			ArrayList<String> L = new ArrayList<String>();
			for(int i = 0; i < ActivityMainScreen.gnf.profiles.size(); i++){
				L.add(""+ActivityMainScreen.gnf.profiles.get(i).uid);
			}
			ActivityMainScreen.gnf.profiles = ManagerAPI.api(getActivity()).getProfiles(L, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50", "");
		}
	}
	@Override
	protected void ApplyLoading() {
	// A new adapter over the whole shared feed, used for first loads, search results and cached
	// history.
	NewsAdapter NA = new NewsAdapter(getActivity(), ActivityMainScreen.gnf);
	NA.setArrayView(adapterView);
	setAdapter (NA);
	onRefreshComplete();
	}
	@Override
	protected void AddLoadingItemsInThread() throws KException, IOException, JSONException {
		// With no feed loaded yet, nothing is fetched and the method returns without error.
		if(ActivityMainScreen.gnf != null && ActivityMainScreen.gnf.items != null){
		// Paging starts from the date of the last item. The next request covers the 2678400
		// seconds (31 days) up to one second before that date, so the item itself is not fetched
		// again.
		long date = ActivityMainScreen.gnf.items.get(ActivityMainScreen.gnf.items.size() - 1).date;
			
		// While a search is active, paging continues the search with 15 results per request. Its
		// profiles are fetched again with the full field list, as for recommended news.
		if(q != null){
			Newsfeed nf = ManagerAPI.api(getActivity()).searchNews(q, date - 2678400, 15, date - 1, ActivityMainScreen.gnf.news_from);
			ArrayList<String> L = new ArrayList<String>();
			for(int i = 0; i < nf.profiles.size(); i++){
				L.add(""+nf.profiles.get(i).uid);
			}
			nf.profiles = ManagerAPI.api(getActivity()).getProfiles(L, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50", "");
			ActivityMainScreen.gnf.groups.addAll(nf.groups);
			ActivityMainScreen.gnf.profiles.addAll(nf.profiles);
			ActivityMainScreen.gnf.items.addAll(nf.items);
			return;
		}
		Newsfeed nf;
		if(MyNews){
		 nf = ManagerAPI.api(getActivity()).getNews(date - 2678400, ActivityMainScreen.gnf.news_offset, date-1, ActivityMainScreen.gnf.news_from, news_filter,
					"uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50");
		} else {
			nf = ManagerAPI.api(getActivity()).getRecomendNews(date - 2678400,ActivityMainScreen.gnf.news_offset,date-1,ActivityMainScreen.gnf.news_from);
			ArrayList<String> L = new ArrayList<String>();
			for(int i = 0; i < nf.profiles.size(); i++){
				L.add(""+nf.profiles.get(i).uid);
			}
			nf.profiles = ManagerAPI.api(getActivity()).getProfiles(L, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50", "");
		}
				// New groups, profiles and items are appended to the shared lists, and
				// ApplyAddLoading then passes that same feed to the adapter.
				ActivityMainScreen.gnf.groups.addAll(nf.groups);
				ActivityMainScreen.gnf.profiles.addAll(nf.profiles);
				ActivityMainScreen.gnf.items.addAll(nf.items);
		}
	}
	@Override
	protected void ApplyAddLoading() {
	NewsAdapter NA = (NewsAdapter) getAdapter();
	// addNews receives the whole shared feed, not just the page that was appended.
	NA.addNews(ActivityMainScreen.gnf);
	}
	@Override
	protected void SearchLoadInThread(String q) throws KException, IOException, JSONException {
		// Storing q here switches AddLoadingItemsInThread to search paging until q is set back to
		// null.
		this.q = q;
		ActivityMainScreen.gnf = ManagerAPI.api(getActivity()).searchNews(q, 0, 5, -1, null);
	}
	@Override
	protected void ApplySearch() {
		ApplyLoading();
	}
	@Override
	protected void ErrorSearchItems() {
		lib.showSuperToast(getActivity(), "Произошла ошибка при поиске");
		showProgress(false);
	}
	@Override
	protected void ErrorLoadingItems() {
	    // A failed first load shows a full-size centred placeholder with the no_news text instead
	    // of a toast.
	    TextView textView = new TextView(getActivity());
	    textView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
	    textView.setPadding(40, 40, 40, 40);
	    textView.setGravity(Gravity.CENTER);
	    textView.setText(getActivity().getResources().getString(R.string.no_news));
	    setEmptyView(textView);
	    showProgress(false);
	}
	@Override
	protected void ErrorAddLoadingItems() {
	lib.showSuperToast(getActivity(), "Произошла подгрузке новостей");
	showProgress(false);
	}
	@Override
	protected void initFlyButton() {
	}
	@Override
	protected void initTopBarButtons() {
		// Opens a menu of news_array entries. Indices 0 to 3 map to personal, recommended,
		// personal with the friend and photo filter, and search.
		aQuery.id(R.id.news_clicker).clicked(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCustomTitle(null)
				.setItems(R.array.news_array, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// Clears any placeholder left by a failed load before the new mode is
						// shown.
						setEmptyView(null);
						FragmentManager fm = getActivity().getSupportFragmentManager();
						FragmentTransaction fTrans = fm.beginTransaction();
						String[] ss = getActivity().getResources().getStringArray(R.array.news_array);
						aQuery.id(R.id.news_spin).text(ss[which]);
						aQuery.id(R.id.news_title_text).text(ss[which]);
						switch(which){
						case 0:
							news_filter = null;
							MyNews = true;
							break;
						case 1:
							// news_filter is cleared, and the recommended request does not
							// pass it.
							news_filter = null;
							MyNews = false;
							break;
						case 2:
							news_filter = "friend, wall_photo, photo_tag, photo";
							MyNews = true;
							break;
						case 3:
							MyNews = false;
								// Search starts from an empty adapter and loads nothing until a
								// query is submitted. The handler returns before the reload below.
								Newsfeed nf = new Newsfeed();
								nf.items = new ArrayList<NewsItem>();
								nf.profiles = new ArrayList<>();
								nf.groups = new ArrayList<>();
								if(getActivity() != null) setAdapter (new NewsAdapter(getActivity(), nf));
							
								ATBar.SearchVisible(true, true);
							// Closing search goes back to the unfiltered personal feed and reloads
							// it; its paging is the feed's again.
							aQuery.id(R.id.dialog_search_close).clicked(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        AQuery aq = new AQuery(ATBar);
                                        aq.id(R.id.search_view).gone();
                                        aq.id(R.id.full_head).gone();
                                        ActivityMainScreen.CloseKeyboard(getActivity());
                                        news_filter = null;
                                        MyNews = true;
                                        q = null;
                                        Newsfeed nf = new Newsfeed();
										nf.items = new ArrayList<NewsItem>();
										nf.profiles = new ArrayList<>();
										nf.groups = new ArrayList<>();
                                        
                                        aQuery.id(R.id.news_spin).text(ss[0]);
                                        aQuery.id(R.id.news_title_text).text(ss[0]);
                                        if(getActivity() != null) setAdapter (new NewsAdapter(getActivity(), nf));
                    
                                        new LoadingThread();
                                }
							});
							ActivateSearchHead();
                            d.dismiss();
							return;
						}
						// Only modes 0 to 2 reach here. The list is emptied at once, q is cleared
						// so paging follows the feed again, and a LoadingThread is constructed for
						// the new mode.
						Newsfeed nf = new Newsfeed();
						nf.items = new ArrayList<NewsItem>();
						nf.profiles = new ArrayList<>();
						nf.groups = new ArrayList<>();
						if(getActivity() != null) setAdapter (new NewsAdapter(getActivity(), nf));
						
						q = null;
						new LoadingThread();
						fTrans.commit();
						d.dismiss();
					}
				});
				Activity activity = getActivity();
				Dialog dialog = builder.create();
				// The menu drops in at the top right, 48 dp below the top, without dimming the
				// screen and with the keyboard kept hidden.
				dialog.getWindow().setWindowAnimations(R.style.PopupDialogAnimation);
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.gravity = Gravity.TOP | Gravity.RIGHT;
				lp.y = lib.DPtoPixel(activity, 48);
				lp.dimAmount = 0f;
				dialog.getWindow().setAttributes(lp);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				dialog.show();
			}
		});
		String[] ss = getActivity().getResources().getStringArray(R.array.news_array);
		// Restores the header label from the static mode after recreation. A state matching no
		// branch, such as search chosen after the filtered feed, leaves the labels unchanged here.
		if(news_filter == null && MyNews){
			aQuery.id(R.id.news_spin).text(ss[0]);
			aQuery.id(R.id.news_title_text).text(ss[0]);
		} else if(!MyNews && news_filter == null){
			aQuery.id(R.id.news_spin).text(ss[1]);
			aQuery.id(R.id.news_title_text).text(ss[1]);
		} else if(MyNews && news_filter != null){
			aQuery.id(R.id.news_spin).text(ss[2]);
			aQuery.id(R.id.news_title_text).text(ss[2]);
		}
		aQuery.id(R.id.news_spin).getTextView().setBackgroundDrawable(lib.applyColorFilter(getActivity(), R.drawable.spin_alter, R.attr.head_text_color));
        ImageButton up = (ImageButton) aQuery.id(R.id.news_up).getView();
		ImageButton update = (ImageButton) aQuery.id(R.id.news_update).getView();
        up.setImageDrawable(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_uparrow), R.attr.head_text_color));
        update.setImageDrawable(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_update_butt), R.attr.head_text_color));
		aQuery.id(R.id.news_up).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                    ((ListView)getRefreshableView()).setSelection(0);
            }
		});
		aQuery.id(R.id.news_update).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
            		// Empties the list and reloads without changing the mode, the filter or q.
            		Newsfeed nf = new Newsfeed();
					nf.items = new ArrayList<NewsItem>();
					nf.profiles = new ArrayList<>();
					nf.groups = new ArrayList<>();
					if(getActivity() != null) setAdapter (new NewsAdapter(getActivity(), nf));
					
					new LoadingThread();
            }

		});
	}
	@Override
	public boolean initPullObject() {
		// With neither an adapter nor a loaded feed, an empty adapter is set and false is
		// returned. Otherwise the adapter is rebuilt over the shared feed and true is returned.
		if(getAdapter() == null && ActivityMainScreen.gnf == null){
			Newsfeed nf = new Newsfeed();
			nf.items = new ArrayList<NewsItem>();
			nf.profiles = new ArrayList<>();
			nf.groups = new ArrayList<>();
			if(getActivity() != null) setAdapter(new NewsAdapter(getActivity(), nf));
			return false;
		} else {
			
			int old = 0;
			if(getRefreshableView() != null) old = getRefreshableView().getScrollY();
			setAdapter (new NewsAdapter(getActivity(), ActivityMainScreen.gnf));
			// A saved position of null or 0 just fades the list in. Otherwise the list returns to
			// lastPos and, on API 14 and later, is nudged down 100 pixels and then moved to y 0,
			// taking 200 ms each way.
			if(lastPos == null || lastPos == 0){
				new AQuery(PullObject).animate(R.anim.fadein);
			} else {
				setSelection(lastPos);
				if (Build.VERSION.SDK_INT >= 14){
					PullObject.animate().yBy(100).setDuration(200).setListener(new AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
						@Override
						@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						public void onAnimationEnd(Animator animation) {
							PullObject.animate().y(0).setDuration(200).setListener(null).start();
						}
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					}).start();
				}
			
			}
			return true;
		}
	}
	@Override
	protected void ActivateSearchHead() {
		final EditText text_to_search = (EditText) ATBar.findViewById(R.id.dialog_search_edit);
		// The edit requests focus first; the keyboard is toggled only when the activity reports a
		// focused view.
		text_to_search.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null && getActivity().getCurrentFocus() != null)
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		final ImageButton btn_search = (ImageButton) ATBar.findViewById(R.id.dialog_search_btn_searching);
		text_to_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {    
			public boolean onEditorAction(TextView v, int actionId,  KeyEvent event) {
				// The done action and the search button both call Searching with the edit field.
				// Other editor actions return false and are left to default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {       
					boolean handled = false;
					Searching(text_to_search);
					handled = true;
					return handled;	     
				}
			return false;
			}  
		});
		btn_search.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Searching(text_to_search);	
			}
		});
	}
	@Override
	protected boolean GetFromHistory() {
		// Cached history is used only in personal mode; recommended and search modes always load
		// fresh.
		if((!MyNews)) return false;
		if(getActivity() == null) return false;
		// gnf takes the cached feed even when that feed then proves too old and false is returned.
		ActivityMainScreen.gnf = lib.HistorySaver.getNewsHistory(getActivity());
		if(ActivityMainScreen.gnf != null){
			long newsdate = ActivityMainScreen.gnf.items.get(0).date;
			// The cutoff is 18000000 ms (five hours) before now, divided by 1000 to match item
			// dates in seconds. For example, a top item dated three hours ago is used, while one
			// dated six hours ago returns false.
			long Hour6ago = (System.currentTimeMillis()-18000000)/1000;
			Log.v("", "News - "+ lib.getDataFrom(getActivity(), newsdate, true));
			Log.v("", "Ago - "+ lib.getDataFrom(getActivity(), Hour6ago, true));
			if(Hour6ago > newsdate){
				Log.v("", "Новость слишком старая я обновляю заново");
				return false;
			}
			// ApplyLoading touches views, so it is posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ApplyLoading();
				}
			});
			return true;
		}
		return false;
	}
	@Override
	protected boolean SaveHistoryInThread() {
		// Only the unfiltered personal feed is written to history. The method returns false in
		// every case.
		if(MyNews && news_filter == null) lib.HistorySaver.SaveNewsHistory(getActivity(), ActivityMainScreen.gnf);
		return false;
	}
	@Override
	protected Object LoadAdditionHistoryInThread() throws KException, IOException, JSONException {
		// Returns null, meaning nothing to merge, when there is no cached feed, it is empty, or
		// the fragment is detached.
		if((ActivityMainScreen.gnf == null) || (ActivityMainScreen.gnf.items == null) || (ActivityMainScreen.gnf.items.size() == 0) || (getActivity() == null)) return null;
		NewsItem item;
		if(ActivityMainScreen.gnf.items.get(0) instanceof NewsItem) item = ActivityMainScreen.gnf.items.get(0);
		else return null;
		

		// Temp starts with empty lists, so the first loop pass fetches the newest page.
		Newsfeed Temp = new Newsfeed();
		Temp.profiles = new ArrayList<>();
		Temp.items = new ArrayList<NewsItem>();
		Temp.groups = new ArrayList<>();
		// Pages backwards from the newest news until the cached top item turns up; a page with
		// no items ends the search with null.
		while(positionOf(Temp, item) == -1){
			if(Temp.items.size() == 0){
				Temp = ManagerAPI.api(getActivity()).getNews(0, 20, -1, null, news_filter, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50");
				// If the newest fetched item matches the cached top item, nothing is new and null
				// is returned.
				if(Temp.items != null && Temp.items.size() != 0 && Temp.items.get(0).compareTo(item)) return null;
				if(Temp.items == null || Temp.items.size() == 0) return null;
			} else {
				// Later passes page older with the same 2678400-second window, using Temp's own
				// news_offset and news_from.
				long date = Temp.items.get(Temp.items.size()-1).date;
				Newsfeed nf = ManagerAPI.api(getActivity()).getNews(date-2678400, Temp.news_offset, date-1,Temp.news_from,news_filter,"uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50");
				if(nf.items == null || nf.items.size() == 0) return null;
				Temp.profiles.addAll(nf.profiles);
				Temp.groups.addAll(nf.groups);
				Temp.items.addAll(nf.items);
			}
		}
		// Keeps only the items above the cached top item, then appends the whole cached feed. For
		// example, fetched A, B, C, X with X the cached top gives A, B, C, then X and the rest of
		// the cache.
		Temp.items = new ArrayList<NewsItem>(Temp.items.subList(0, positionOf(Temp, item)));
		Temp.items.addAll(ActivityMainScreen.gnf.items);
		Temp.profiles.addAll(ActivityMainScreen.gnf.profiles);
		Temp.groups.addAll(ActivityMainScreen.gnf.groups);
		// The shared lists are cleared and refilled rather than replaced, so gnf keeps the same
		// list objects. The old top item is then returned as a marker.
		ActivityMainScreen.gnf.items.clear();
		ActivityMainScreen.gnf.profiles.clear();
		ActivityMainScreen.gnf.groups.clear();
		ActivityMainScreen.gnf.items.addAll(Temp.items);
		ActivityMainScreen.gnf.profiles.addAll(Temp.profiles);
		ActivityMainScreen.gnf.groups.addAll(Temp.groups);
		return item;
	}

	@Override
	protected void ApplyHistoryLoading(Object ident) {
		// A null marker only ends the refresh; a NewsItem marker means new items were merged above
		// it.
		if(ident == null) onRefreshComplete();
		else if(ident instanceof NewsItem){
			NewsAdapter NA = (NewsAdapter) getAdapter();
			NA.ReplaceNews(ActivityMainScreen.gnf);
			// The old top item's index equals the number of new items. For example, three new
			// items put it at 3, so the small bar is shown and SetPosition receives 3.
			int pos = positionOf(ActivityMainScreen.gnf, (NewsItem) ident);
			if(pos <2) ATBar.ShowFull();
			else ATBar.ShowSmall();
			SetPosition(pos);
			Log.v("","");
			onRefreshComplete();
		}
	}
	
	/**
	 * Returns the index of the first item whose compareTo with ident is true, or -1 when none
	 * matches or the list is empty. compareTo gives a boolean match here, not an ordering.
	 */
	private int positionOf(Newsfeed gnf, NewsItem ident) {
		for(int i =0; i < gnf.items.size(); i++){
			if(gnf.items.get(i).compareTo(ident)) return i;
		}
		return -1;
	}
}
