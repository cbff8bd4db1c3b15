/*
 * Shows a list of posts, each with its head, text and a table of recent comments parsed from the
 * post's stored JSON. The constructor indexes the feed's profiles and groups by id, and `getView`
 * fills the post head with `SetMessagehead` and then the comment table with `SetCommentPath`.
 * Tapping a row or its comment control opens the full comments screen.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableLayout;

import com.androidquery.AQuery;
import com.sydatec.vk.fragmentsL.L_S_FragmentComment;
import com.sydatec.vk.gui.NewsReplacer;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vk.api.Comment;
import vk.api.Group;
import vk.api.NewsItem;
import vk.api.Newsfeed;
import vk.api.User;

public class NewsCommentAdapter extends BaseAdapter {
	Map<Long,User> MapUser=new HashMap<Long, User>();
	Map<Long,Group> MapGroup=new HashMap<Long, Group>();
	ArrayList<NewsItem> newsArray = null;
	ArrayList<String> reposts = new ArrayList<String>();
	long uid;
	LayoutInflater _inflater;
	Activity _Activity;
	String empty="Загружается список..";
	public NewsCommentAdapter(Activity activity,Long uid, Newsfeed nfIO) {
		_Activity = activity;
		this.uid=uid;
			this.newsArray = new ArrayList<NewsItem>(nfIO.items);
			for (int i=0;i<nfIO.profiles.size();i++)
				MapUser.put(nfIO.profiles.get(i).uid,nfIO.profiles.get(i));
			
			for (int i=0;i<nfIO.groups.size();i++)
				MapGroup.put(nfIO.groups.get(i).gid,nfIO.groups.get(i));
	
		_inflater = LayoutInflater.from(_Activity);
	}

	@Override
	public int getCount() {
		return newsArray.size();
		}


	@Override
	public Object getItem(int i) {	
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
	    // Recycled rows are reused as they are; `SetCommentPath` clears their old comment table
	    // before adding new rows.
	    if (convertView==null)  vi= _inflater.inflate(R.layout.adatper_news_comment, null);
	    AQuery aq=new AQuery(vi);
	    final NewsItem newsitem=newsArray.get(position);
		SetMessagehead(newsitem,vi,aq,position);
		 SetCommentPath(newsitem, vi, aq, position);

			vi.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ActivityMainScreen.OpenFragmentComment(newsitem);
				}
				
			});
		return vi;
	}

	private void SetCommentPath(NewsItem newsitem, View vi, AQuery aq,
			int position) {

				// The table is emptied and made visible on each bind, because a recycled row may
				// still hold another post's comments or be hidden after an earlier parse failure.
				TableLayout root = (TableLayout)
				aq.id(R.id.news_coment_lay).getView();
				root.removeAllViews();			
				root.setVisibility(View.VISIBLE);

				aq.id(R.id.news_comment_count).text(_Activity.getString(R.string.last_comment));
				try {

					JSONArray JA=new JSONArray(newsitem.comments_json);
					for (int i=0;i<JA.length();i++){
						// Array entries that are not JSON objects give null and are skipped.
						JSONObject o=JA.optJSONObject(i);
						if(o!=null)
							{
							Comment c=Comment.parse(o);
							placeComment(root,c);
							}
					}
				} catch (JSONException e) {
					// Any rows added before the failure stay in the table but are hidden along
					// with it.
					root.setVisibility(View.GONE);
					e.printStackTrace();
					}

	}
	private  void placeComment(TableLayout root, Comment currentComment ){
				View vi=_inflater.inflate(R.layout.adapter_comment_small, null);
				vi.setTag("toDel");
				// The comment is wrapped in a one-element list so that the shared renderer can
				// draw it at index 0.
				ArrayList<Comment> AC=new ArrayList<Comment>();
				AC.add(currentComment);
                // A negative `from_id` stores the matching group in the static
                // `L_S_FragmentComment.CG`, which is shared state; each comment placed overwrites
                // it.
                if (currentComment.from_id<0)
                	L_S_FragmentComment.CG=MapGroup.get(Math.abs(currentComment.from_id));
				commentAdapter.PlaceComment(_Activity, vi, 0,
						AC, -1, MapUser, null, null, null);
				root.addView(vi);
	}
		

	private void SetMessagehead(final NewsItem newsItem, View vi, AQuery aq, final int position) {
		NewsReplacer.placeHead(_Activity, aq, MapUser, MapGroup,newsItem);

		NewsReplacer.placeTagAttachText(_Activity, aq, newsItem,false);

		NewsReplacer.setHeadMenu(_Activity, aq, newsItem,this,false,-1l,MapUser,MapGroup,null);
		NewsReplacer.placeBottom(_Activity, aq, newsItem,null,
				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						ActivityMainScreen.OpenFragmentComment(newsItem);
					}
			
		},null);
		// The bottom bar and menu are filled in and then hidden, so a comment row shows only the
		// head and text.
		vi.findViewById(R.id.wall_bottom).setVisibility(View.GONE);
		vi.findViewById(R.id.wall_news_menu).setVisibility(View.GONE);
		 
	}
	

	/**
	 * Unlike `addNews`, this overwrites existing users as well as groups, then redraws the list.
	 */
	public void getAdditionalInfo( ArrayList<User> uA, ArrayList<Group> gA)
	{
		for (int i=0;i<uA.size();i++)
			MapUser.put(uA.get(i).uid,uA.get(i));
		
		
		for (int i=0;i<gA.size();i++)
			MapGroup.put(gA.get(i).gid,gA.get(i));
		
		notifyDataSetChanged();
	}

	
    /**
     * Same merge rules as `NewsAdapter.addNews`: items are skipped on a matching `post_id`, known
     * users are kept, and groups are overwritten.
     */
    public void addNews(Newsfeed nf)
    {
    	//check
    	for (int j=0;j<nf.items.size();j++)
		{
			boolean have =false;
			for (int i=0;i<newsArray.size();i++)
			if(newsArray.get(i).post_id==nf.items.get(j).post_id) have=true;
			if (!have)
				newsArray.add(nf.items.get(j));
		}
    	
    	for (int i=0;i<nf.profiles.size();i++)
    		if(!MapUser.containsKey(nf.profiles.get(i).uid))
    		MapUser.put(nf.profiles.get(i).uid,nf.profiles.get(i));

    	Log.v("SIZE",""+MapGroup.size());//DEBUG
		for (int i=0;i<nf.groups.size();i++)
			MapGroup.put(nf.groups.get(i).gid,nf.groups.get(i));		
		Log.v("SIZE",""+MapGroup.size());//DEBUG

    	notifyDataSetChanged();
    }

	public void setEmptyText(String string) {
		empty= string;
		
	}
	
}
