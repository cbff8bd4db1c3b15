/*
 * Backs a list of audio tracks: each row comes from the audio item layout and is filled by
 * audio_manager.setAudio, which gets the activity, the track, the row, the animation flag, the
 * position, this adapter and the whole list. As a Recipient, it is registered with
 * RecipientsManager by Reg and removed by UnReg, and it receives messages in send. A type 4
 * message carrying an Audio stores that track's aid in the static focusedChild and refreshes the
 * list. Every refresh switches row animation off for two seconds.
 */
package com.sydatec.vk.adapters;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sydatec.vk.gui.audio_manager;
import com.sydatec.vk.interfaces.Recipient;
import com.sydatec.vk.lib.RecipientsManager;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Audio;

public class Tracklist_adapter extends BaseAdapter implements Recipient {
	 LayoutInflater _Inflater = null;
	 public  ArrayList<Audio> audioArray = null;
	 /**
	  * Static, so every adapter instance shares the focused track id; it is -1 until a track is
	  * focused.
	  */
	 public  static long focusedChild = -1;
	 boolean searchMode = false;
	 boolean animate = true;
	 
	 @Override
	public int getCount() {
		return audioArray.size();
	}

	@Override
	public Object getItem(int position) {


		return null;
	}

	@Override
	public long getItemId(int position) {
		 
		return 0;
	}
	 long MaxTime = 0;
	 FragmentActivity _Activity = null;
	 @Override
	 public void notifyDataSetChanged() {
		 animate = false;
	     super.notifyDataSetChanged();
	     new Handler().postDelayed(new Runnable() {
	    	 
	         @Override
	         public void run() {
	            animate = true;
	         }
	    }, 2 * 1000);
	 }

	

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View vi = convertView;   
		 
		 long start = System.currentTimeMillis();
	       
		 
		 // A recycled view is reused only when it carries no tag; a missing or tagged view is
		 // replaced by a newly inflated row.
		 if(vi==null || vi.getTag()!=null)
	       vi = _Inflater.inflate(R.layout.attachement_audio_item, null);
		 Audio current = audioArray.get(pos);
		  
		audio_manager.setAudio(_Activity, current, vi, animate, pos, this, audioArray);
		
		 long end = System.currentTimeMillis();
		 long time = (end - start);
		 // MaxTime keeps the slowest row bind seen so far, in milliseconds, and is logged on every
		 // call.
		 if(time>MaxTime)MaxTime = time;
		  
		 Log.v("Max audio time", "time - " + MaxTime); 
		 return vi;
	}

	 public Tracklist_adapter(FragmentActivity _activity, ArrayList<Audio> audioLIst, boolean searchmode){
		 _Activity = _activity;
		 emptyText = _Activity.getString(R.string.load_audio_empty);
		 // Copies the caller's list, so later changes to that list do not reach the adapter.
		 audioArray = new ArrayList<Audio>(audioLIst);
		 _Inflater = LayoutInflater.from(_activity);
		 searchMode = searchmode;
	 }
	
	
	 String emptyText ;
	 public void SetEmptyText(String txt){
		 emptyText = txt;
	 } 
	  
	 
	

	@Override
	public void send(int type, Object object) {
		switch (type) {
		case 4:
			if (object != null) {
				Audio song = ((Audio) object);
				focusedChild = song.aid;
				notifyDataSetChanged();
			}
		}
		
	}

	@Override
	public void Reg() {
		RecipientsManager.getInstance().RegisterRecipient(this);
	}

	@Override
	public void UnReg() {
		RecipientsManager.getInstance().UnRegisterRecipient(this);
	}
	
	
	 
}
