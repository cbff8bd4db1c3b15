/*
 * Lists notes showing each note's title, its text rendered from HTML and its date, and lets the
 * owner delete a note with a long press. Deletion removes the row at once and calls the server on
 * a background thread. On failure, it puts the note back on the UI thread near its old index.
 */
package com.sydatec.vk.adapters;

import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.lib.lib;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;
import vk.api.Note;

public class NoteAdapter extends BaseAdapter{

	ArrayList<Note> noteArray;
	LayoutInflater _Inflater;
	FragmentActivity _Activity;
	/**
	 * Only when true do rows get the long-press delete action.
	 */
	Boolean itsMe;
	public NoteAdapter(FragmentActivity activity,	ArrayList<Note> objects,  Boolean ItsMe) {
		_Activity = activity;
		noteArray = new ArrayList<Note>(objects);
		this.itsMe=ItsMe;
		_Inflater =  LayoutInflater.from(_Activity);
		 
	}
	
	@Override
	public int getCount() {
		return noteArray.size();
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
	    if (vi==null)  vi= _Inflater.inflate(R.layout.adapter_note, null);
	    final Note cn =noteArray.get(position);
	    AQuery aq=new AQuery(vi);
	    // The position is captured at bind time for the delete dialog; the dialog's confirm action
	    // removes this index.
	    final int pos=position;
	    aq.id(R.id.anote_title).text(cn.title);
	    aq.id(R.id.anote_text).text(Html.fromHtml(cn.text));
	    aq.id(R.id.anote_when).text(lib.getDataFrom(_Activity, cn.date,true));
		vi.setContentDescription(""+position);
		aq.id(R.id.anote_title).getView().setContentDescription(""+position);
		// `id()` made the title view the current view, so the click reset and the touch listener
		// apply to the title. The listener returns false, so touches still reach the row.
		aq.clicked(null);
		aq.getView().setOnTouchListener(new View.OnTouchListener() {
			   @Override
			   public boolean onTouch(View v, MotionEvent event) {
				   return false;
			   }
			 });
		if (itsMe)
		vi.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				lib.showSimpleDialogOKCancelDel(_Activity, _Activity.getString(R.string.dialog_remove_note), new Runnable() {

					@Override
					public void run() {
						
						remove(pos);
					}
				});
				return true;
			}});

	    return vi;
	    
	}
	public void add(ArrayList<Note> arrayList){
		noteArray.addAll(arrayList);
		notifyDataSetChanged();
	}
	
	/**
	 * The note is read before it is removed, because delete needs it. The list changes at once,
	 * and the note is put back if the server delete fails.
	 */
	public void remove( int pos){

		// The `indexOf` inside `delete` runs here, before the removal, so it finds the note's
		// position in the full list.
		NoteAdapter.this.delete(noteArray.get(pos));
		noteArray.remove(pos);
        notifyDataSetChanged();
	}
	
	private void delete(final Note note) {
		// The deletion runs off the UI thread. Failures are printed, and the removed row is
		// restored.
		final int index = noteArray.indexOf(note);
		Thread TH=new Thread(){
			public void run() {
				boolean deleted = false;
				try {
					ManagerAPI.api(_Activity).deleteNote(note.nid);
					deleted = true;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (KException e) {
					e.printStackTrace();
				}
				if (!deleted) restore(index, note);
				super.run();
			}
		};
		// As a daemon, the thread does not keep the process alive while the request is pending.
		TH.setDaemon(true);
		TH.start();
	   
    }

	private void restore(final int index, final Note note) {
		_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The stored index is clamped to the current size, since the list may have shrunk
				// meanwhile. For example, index 5 with 3 notes left puts the note at index 3, the
				// end.
				noteArray.add(Math.max(0, Math.min(index, noteArray.size())), note);
				notifyDataSetChanged();
			}
		});
	}
}
