/*
 * Backs a list of group discussion topics, each row showing the author's avatar, the last
 * updater's avatar and name, the last comment, a lock icon for closed topics, the title, the
 * creation date and the comment count. Long-pressing a row is enabled for group admins, and for
 * other users only on topics they created: it vibrates and slides in the remove control, and
 * remove_run hides that control again after two seconds. Tapping mini_attach_title slides the row
 * out, then drops the topic from the list and deletes it on the server from a background daemon
 * thread. Tapping the row itself opens that topic's comments.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Group;
import vk.api.GroupTopic;
import vk.api.GroupTopicList;
import vk.api.KException;
import vk.api.User;

public class group_topic_adapter extends BaseAdapter{
	
	ArrayList<GroupTopic> topicList=new  ArrayList<GroupTopic>();
	Activity _Discussion;
	LayoutInflater _Inflater;
	Map<Long,User> UserMap;
	Group CG;
	Boolean is_admin=false; 
	
	/**
	 * Copies the topic list and builds a uid-to-User map from AU, so each row can look up its
	 * creator and its last updater by id.
	 */
	public group_topic_adapter(Activity groupDiscussion,GroupTopicList g_TOPIC,Group CG){
		_Discussion=groupDiscussion;
		topicList=new ArrayList<GroupTopic>(g_TOPIC.TopicList);
		_Inflater=LayoutInflater.from(_Discussion);
		UserMap=new HashMap<Long, User>();
		for(int i=0;i<g_TOPIC.AU.size();i++)
			UserMap.put(g_TOPIC.AU.get(i).uid, g_TOPIC.AU.get(i));
		// is_admin is read once here, so a later change to CG.is_admin does not affect which rows
		// offer deletion.
		is_admin=CG.is_admin;
		this.CG=CG;
		
	}
	
	@Override
	public int getCount() {
		return topicList.size();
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
		View vi=convertView;
		// A recycled row may still hold listeners from another topic, so every listener below is
		// set again or cleared explicitly.
		if(convertView==null){
			vi=_Inflater.inflate(R.layout.item_group_topic, null);
		}
		final GroupTopic GT= topicList.get(position); 
		final AQuery aq=new AQuery(vi);
		ThrederImage.SetThreadmage(_Discussion,aq.id(R.id.topic_author).getImageView(), lib.getPhotoFromUserList(UserMap.get(GT.created_by),_Discussion), true,false);
		String url="";
		// A positive updated_by selects that user's photo; otherwise the group's photo is used, so
		// updated_by 0 shows the group avatar.
		if(GT.updated_by>0)
			url=lib.getPhotoFromUserList(UserMap.get(GT.updated_by),_Discussion);
		else
			url=lib.getPhotoFromGroup(CG);
		ThrederImage.SetThreadmage(_Discussion,aq.id(R.id.comment_ava).getImageView(), url, true, false);
		aq.id(R.id.comment_sender).text(lib.getNameFromUser(UserMap.get(GT.updated_by)));
		aq.id(R.id.comment_text).text(lib.parseWallMessage(_Discussion,null,GT.last_comment));
		if(GT.is_closed==1)
			aq.id(R.id.i_disscurssion_lock).visible();
		else
			aq.id(R.id.i_disscurssion_lock).gone();
		aq.id(R.id.i_disscurssion_title).text(GT.title);
		String S=_Discussion.getString(R.string.will_created)+" "+lib.getDataFrom(_Discussion,GT.created,true);
		aq.id(R.id.i_disscussion_date).text(S);
		aq.id(R.id.i_disscussion_ccount).text(""+GT.comments);
		vi.setContentDescription(""+position);
		// The position is captured at bind time and used later, when the slide-out animation
		// finishes.
		final int pos=position;
		// Each bind starts with the remove control hidden, including on recycled rows.
		aq.id(R.id.remove_item).invisible();
		aq.id(R.id.mini_attach_title).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				aq.id(R.id.remove_item).gone();
				aq.id(R.id.root).animate(R.anim.push_left_out, new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Removal waits for the slide-out animation to end, so the row vanishes
						// only after it has moved off screen.
						remove(pos);				
					}
				});
				
			}
		});
		if(is_admin){
			vi.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					((Vibrator) _Discussion.getSystemService(_Discussion.VIBRATOR_SERVICE)).vibrate(100);
					aq.id(R.id.remove_item).visible().animate(R.anim.push_left_in);
					new Handler().postDelayed(new remove_run(aq),2000);
				
					return true;
				}
			});
		} else if (GT.created_by==Constants._account.getID(_Discussion)){
			vi.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					((Vibrator) _Discussion.getSystemService(_Discussion.VIBRATOR_SERVICE)).vibrate(100);
					aq.id(R.id.remove_item).visible().animate(R.anim.push_left_in);
					new Handler().postDelayed(new remove_run(aq),2000);
				
					return true;
				}
			});
		} else {
			// Clears any long-click listener a recycled row may carry from a deletable topic.
			vi.setOnLongClickListener(null);
		}
		vi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityMainScreen.OpenFragmentComment(GT, CG);
			}
		});
		return vi;
	}
	/**
	 * Hides the remove control with push_right_out only if it is still showing, so the animation
	 * is not replayed when a tap has already hidden it.
	 */
	public class remove_run implements Runnable {
		AQuery aq;
		public remove_run(AQuery aq) {
			this.aq=aq;
		}

		@Override
		public void run() {
			if(aq.id(R.id.remove_item).getView().getVisibility()!=View.GONE){
				aq.id(R.id.remove_item).gone().animate(R.anim.push_right_out);
			}
		}
		
	}
	/**
	 * Replaces the whole list with a copy of the given topics rather than appending to it.
	 */
	public void add(ArrayList<GroupTopic> g_TOPIC) {
		topicList=new ArrayList<GroupTopic>(g_TOPIC);
		notifyDataSetChanged();
	}
	/**
	 * The topic is read before it is removed from the list, because removing it shifts every later
	 * index down by one.
	 */
	public void remove(int pos){
		delete(topicList.get(pos));
		topicList.remove(pos);
		notifyDataSetChanged();
	}

	/**
	 * Runs the server call off the UI thread. Errors are only printed, and the row, already
	 * removed from the list, is not restored.
	 */
	private void delete(final GroupTopic groupTopic){
		Thread TH=new Thread(){

			@Override
			public void run() {
				try {
					ManagerAPI.api(_Discussion).deleteGroupTopic(groupTopic.gid, groupTopic.tid);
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
		TH.setDaemon(true);
		TH.start();
	}
}
