/*
 * Backs a news-feed list with one header row followed by one card per feed item, and looks up each
 * item's author in user and group maps. The constructor copies the feed's items and maps, and
 * `addNews`, `ReplaceNews` and `getAdditionalInfo` later merge or swap in new data, each ending
 * with `notifyDataSetChanged`. `getView` uses the `NewsReplacer` helpers to fill a card and
 * attaches three click handlers. The like handler changes the shared `NewsItem` in place, so later
 * rebinds show its new count.
 */
package com.sydatec.vk.adapters;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmenst.FragmentSingleWallItem;
import com.sydatec.vk.gui.NewsReplacer;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import vk.api.Group;
import vk.api.NewsItem;
import vk.api.Newsfeed;
import vk.api.User;
import vk.interfac.WallNews;

public class NewsAdapter extends BaseAdapter {

	/**
	 * Keyed by user id; `getView` passes it to `NewsReplacer` to resolve item authors, and
	 * `addNews` only adds users that are not present yet.
	 */
	public Map<Long,User> MapUser=new HashMap<Long, User>();
	/**
	 * Keyed by group id; `getView` looks up groups with the absolute value of an item's
	 * `source_id`, so a negative source id finds its group under a positive key.
	 */
	Map<Long,Group> MapGroup=new HashMap<Long, Group>();
	private SoftReference<Map<String,Long>> repostmap = new SoftReference<Map<String,Long>>(new HashMap<String, Long>());
	ArrayList<String> reposts = new ArrayList<String>();

	String emptyText;
	LayoutInflater _inflater; 
	FragmentActivity _Activity;
	ArrayList<NewsItem> _items;
	/**
	 * Layout resource chosen by `setCustomView`; while it stays null, cards use the default layout
	 * or pre-made views, and tapping "read full" opens the single-item fragment.
	 */
	private Integer customView=null;
	/**
	 * Pre-inflated card views, used before any fresh inflation; `getView` takes them from the
	 * front and removes each one as it is used.
	 */
	private ArrayList<View> arrayView=new ArrayList<View>();
	
	public NewsAdapter(FragmentActivity activity,Newsfeed nf) {
		// If either argument is null, every field stays unset, so `_items` and `_inflater` are
		// null and `getCount` reports 0 rows.
		if (nf==null||activity==null)return;
		_Activity = activity;
		emptyText =_Activity.getString(R.string.load_news_empty);
		_items=new ArrayList<NewsItem>(nf.items);
		MapGroup =new HashMap<Long, Group>( nf.mapGroup);
		MapUser =new HashMap<Long, User>( nf.mapUser);
		if(activity!=null)
			_inflater = LayoutInflater.from(activity);
	}

	public void setCustomView(int view) {
		customView=view;
	}
	public int getCustomView(){
		return customView;
	}

	public void setArrayView(ArrayList<View> array){
		arrayView=array;
	}
	@Override
	public int getCount() {
		// one extra row for the empty header at position 0
		if (_items == null
				|| _inflater == null || _items.size() == 0)
				return 0;
		// Row 0 is the header, so row k shows `_items[k-1]`; for example, 3 items give 4 rows.
		return _items.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// The header is inflated fresh each time and tagged. A recycled view with a non-null tag
		// is then never reused as a card, because the check below replaces it.
		if(position==0){
			vi=_inflater.inflate(R.layout.empty_header, null);
			vi.setTag(new String("OO"));
			return vi;
		}
		// Card views are left untagged, so only a null view or a recycled header leads to a new
		// card view. The source order is: custom layout, then one queued view from `arrayView`,
		// then the default layout.
		if (vi == null||vi.getTag()!=null) {
			if (customView == null) {
				if (arrayView == null || arrayView.size() == 0)
					vi = _inflater.inflate(R.layout.llay_news_card, null);
				else
				{
					vi = arrayView.get(0);
					arrayView.remove(0);
				}
			} else {
				vi = _inflater.inflate(customView, null);

			}
		}
		AQuery aq=new AQuery(vi);
		// `position - 1` skips the header row.
		final NewsItem newsItem = _items.get(position-1);
		final Group g=MapGroup.get(Math.abs(newsItem.source_id));
		NewsReplacer.placeHead(_Activity,aq,MapUser,MapGroup,newsItem);
		NewsReplacer.setHeadMenu(_Activity, aq, newsItem,this,false,null,MapUser,MapGroup,null);
			
		NewsReplacer.placeTagAttachText(_Activity, aq, newsItem,true);
		// The three handlers are built on every bind, so each one holds the item and maps current
		// at that moment.
		NewsReplacer.placeBottom(_Activity,aq, newsItem,new likeClick(newsItem,newsItem.GetSourceId()),
				new NewsCommentClick(newsItem,g),
				new fullReadClick(newsItem,MapUser,MapGroup));
		lib.applyColorFilter(_Activity, lib.getIntFromTheme(_Activity, R.attr.ic_menu),R.attr.icon_color_wall);

		return vi;
	}
	private void findAllTextView(View v)
	{
		for (int i=0;i<((ViewGroup)v).getChildCount();i++)
		{
			View a=((ViewGroup) v).getChildAt(i);
			if (a instanceof ViewGroup)
				findAllTextView(a);
			else if (a instanceof TextView)
				if(Settings.getIntFromPref(_Activity,"WALL_TEXTSIZE_APP")!=null)
				((TextView)a).setTextAppearance(_Activity, Settings.getIntFromPref(_Activity,"WALL_TEXTSIZE_APP"));
		}

	}


	
	public void setEmptyText(String string) {
		emptyText = string;
	}

	public void getAdditionalInfo( Map<Long, User> uA, Map<Long, Group> gA) {
		if (uA != null) {
			MapUser.putAll(uA);
			}
				
		if (gA != null) {
			MapGroup.putAll(gA);
		}
		notifyDataSetChanged();
	}

	/**
	 * Merges a further page of the feed. An item is added only when no held item has the same
	 * `post_id`. Because matches are checked against the growing `_items`, a repeat inside `nf` is
	 * also dropped.
	 */
	public void addNews(Newsfeed nf)
	{
		//check
		for (int j=0;j<nf.items.size();j++)
		{
			boolean have =false;
			for (int i=0;i<_items.size();i++)
			if(_items.get(i).post_id==nf.items.get(j).post_id) have=true;
			if (!have)
				_items.add(nf.items.get(j));
		}
		
		// Users already known are kept (the first copy wins), while groups below are overwritten
		// (the last copy wins).
		for (int i=0;i<nf.profiles.size();i++)
			if(!MapUser.containsKey(nf.profiles.get(i).uid))
			MapUser.put(nf.profiles.get(i).uid,nf.profiles.get(i));
		Log.v("SIZE",""+MapGroup.size());//DEBUG
		for (int i=0;i<nf.groups.size();i++)
			MapGroup.put(nf.groups.get(i).gid,nf.groups.get(i));		
		Log.v("SIZE",""+MapGroup.size());//DEBUG
		
		notifyDataSetChanged();
	}
	
	/**
	 * The old maps are cleared before new copies replace the fields, so any handler that still
	 * holds the old map objects now sees them empty.
	 */
	public void ReplaceNews(Newsfeed nf) {
		_items.clear();
		MapGroup.clear();
		MapUser.clear();
		_items.addAll(nf.items);
		MapGroup =new HashMap<Long, Group>( nf.mapGroup);
		MapUser =new HashMap<Long, User>( nf.mapUser);
		notifyDataSetChanged();
	}

	/**
	 * Opens the comments screen for a post, passing along the group that was found for it (null
	 * when built with the one-argument constructor).
	 */
	public static class NewsCommentClick implements View.OnClickListener
	{
		WallNews _wallNews;
		Group G;
		public NewsCommentClick(WallNews newsItem) {
			this._wallNews=newsItem;
		}
		public NewsCommentClick(WallNews newsItem, Group g) {
			this._wallNews=newsItem;
			G=g;
		}
		@Override
		public void onClick(View v) {
			if(_wallNews!=null)
			ActivityMainScreen.OpenFragmentComment(_wallNews,G);
		}
	}

	public class fullReadClick implements View.OnClickListener
	{
		WallNews newsItem;
		Map<Long,User> mapUser;
		Map<Long,Group> mapGroup;
		public fullReadClick(WallNews newsItem, Map<Long, User> mapUser, Map<Long, Group> mapGroup) {
			this.newsItem=newsItem;
			this.mapUser=mapUser;
			this.mapGroup=mapGroup;
		}
		@Override
		public void onClick(View v) {
			// With a custom layout set, taps do nothing.
			if(customView==null)
			ActivityMainScreen.openFragmentCustom(FragmentSingleWallItem.
					newInstance(newsItem, mapUser, mapGroup));
		}
		
	}

	/**
	 * Toggles the current user's like on a post: it updates the button icon and text, changes
	 * `user_like` and `like_count` on the shared item, and sends the like or unlike through
	 * `ActivityMainScreen`.
	 */
	public class likeClick implements View.OnClickListener{
		NewsItem currentM;
		Long source_id;
		public likeClick(NewsItem newsItem,long sourceId) {
			currentM=newsItem;
			source_id=sourceId;
		}

		@Override
		public void onClick(View v) {
			Drawable like_on=lib.applyColorFilter(_Activity, lib.getIntFromTheme(_Activity, R.attr.button_like_on),R.attr.icon_color_wall);
			Drawable like_non=lib.applyColorFilter(_Activity, lib.getIntFromTheme(_Activity, R.attr.button_like_empty),R.attr.icon_color_wall);
			Drawable like_liked;
			// When the theme uses the same resource for "on" and "liked", the liked icon is told
			// apart by tinting it with `like_color_filter`; otherwise the liked drawable is used
			// as it is.
			if(lib.getIntFromTheme(_Activity, R.attr.button_like_on)==lib.getIntFromTheme(_Activity, R.attr.button_like_liked))
			like_liked=lib.applyColorFilter(_Activity, lib.getIntFromTheme(_Activity, R.attr.button_like_liked),R.attr.like_color_filter);
			else
				like_liked=_Activity.getResources().getDrawable(lib.getIntFromTheme(_Activity, R.attr.button_like_liked));
			if (!currentM.user_like){
				((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, null,like_liked, null);
			  currentM.user_like=true;
			  currentM.like_count++;
			  ActivityMainScreen.likeThis(source_id, currentM.post_id, currentM.type);
			}else{
		((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, null,like_on, null);
			  currentM.user_like=false;
			  currentM.like_count--;
			  ActivityMainScreen.disslikeThis(source_id, currentM.post_id, currentM.type);
			}
			// A count of 0 shows the plain label and the empty icon in place of the one just set.
			// For example, unliking a post with 1 like gives 0, and the button returns to its
			// empty state.
			if (currentM.like_count==0)
			{
				((Button) v).setText(_Activity.getResources().getString(R.string._d_like));
				((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, null,like_non, null);
			}	else
				((Button) v).setText(_Activity.getResources().getString(R.string._d_like_count)+" "+
						currentM.like_count);
		}
		
	}

}
