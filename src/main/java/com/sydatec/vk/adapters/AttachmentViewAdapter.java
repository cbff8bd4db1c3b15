/*
 * Lists attachments one per row, rendering each through an attachment_photo view in wall mode with
 * its listeners turned off. The adapter works on its own copy of the given list; after
 * removeClick, tapping a row drops that attachment. getArray builds one string per attachment from
 * its type, owner id and item id, so a photo with owner 5 and pid 7 gives "photo5_7".
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sydatec.vk.lib.attachment_photo;

import java.util.ArrayList;
import java.util.Collection;

import mi.vslav.miro.R;

import vk.api.Attachment;

public class AttachmentViewAdapter extends BaseAdapter {
	ArrayList <Attachment> MainArray;
	LayoutInflater _Inflater;
	Activity _Activity;
	Boolean removeClick = false;
	public AttachmentViewAdapter(Activity Activity,ArrayList <Attachment> arrayAttach){
		this._Activity =Activity;
		// The copy means row removals do not change the caller's list.
		this.MainArray = new ArrayList<Attachment>(arrayAttach);
		_Inflater=LayoutInflater.from(_Activity);
	}
	@Override
	public int getCount() {return MainArray.size();}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if(vi == null)vi = _Inflater.inflate(R.layout.dialog_attachment_view, null);
		attachment_photo at = (attachment_photo) vi.findViewById(R.id.att_photo);
		// A one-element list is built because setImages takes a list.
		ArrayList <Attachment> A = new ArrayList<Attachment>();
		A.add(MainArray.get(position));
		if(A.size()!=0){
			at.reset();
			at.dissableAllListners();
			at.setImages(_Activity, A);
			at.IsWall();
			at.ShowTable();
			// The view is hidden when the attachment produced nothing to show.
			if(at.isEmpty())
				at.setVisibility(View.GONE);			
		}else	{
			at.reset();
			at.setVisibility(View.GONE);
		}
		if(removeClick){
			vi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is the one captured when this row was bound.
					MainArray.remove(position);
					notifyDataSetChanged();
				}
			});
		}

		
		return vi;
	}
	public Collection<String> getArray() {
		ArrayList<String> AS = new ArrayList<String>();
		for(int i=0;i<MainArray.size();i++){
			Attachment a = MainArray.get(i); 
			// Types other than audio, video, photo and doc produce an empty string, so the result
			// keeps one entry per attachment.
			String att = "";
			if(a.type.compareTo("audio")==0)
				att =a.type+a.audio.owner_id+"_"+a.audio.aid;
			if(a.type.compareTo("video")==0)
				att =a.type+a.video.owner_id+"_"+a.video.vid;
			if(a.type.compareTo("photo")==0)
				att =a.type+a.photo.owner_id+"_"+a.photo.pid;
			if(a.type.compareTo("doc")==0)
				att =a.type+a.document.owner_id+"_"+a.document.did;
			AS.add(att);
			}
		return AS;	}
	public void removeClick() {
		removeClick = true;	
	}
	public Collection<? extends Attachment> getAttachArray() {
		// Returns the live internal list, so it reflects rows removed by tapping.
		return MainArray;
	}
	
}
