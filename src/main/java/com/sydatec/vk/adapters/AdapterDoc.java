/*
 * Shows a document list below two blank header rows, so each list position is two more than its
 * document's index. Rows are filled by FragmentDocs.SetDocLayout, which receives this adapter as
 * the callback used to remove a document. more replaces the whole contents rather than appending
 * to them.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sydatec.vk.fragmenst.FragmentDocs;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Document;

public class AdapterDoc extends BaseAdapter implements callBackDoc{
	LayoutInflater _Inflater;
	ArrayList<Document> Adoc;
	Activity _Activity;
	
	public AdapterDoc(FragmentActivity FG,ArrayList<Document> doc) {
		_Activity=FG;
		_Inflater = LayoutInflater.from(_Activity);
		Adoc=new ArrayList<Document>(doc);
	}

	@Override
	public int getCount() {
		// The two extra rows are the blank headers.
		return Adoc.size() + 2;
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
	public View getView(int pos, View vi, ViewGroup parent) {
		// Header rows are always freshly inflated and tagged with an empty string, which marks
		// them as unsuitable for reuse as document rows.
		if(pos<2){
				vi = _Inflater.inflate(R.layout.empty_header, null);
				vi.setTag("");
			return vi;
		}
		
		// Document rows carry no tag, so a recycled view that has one is a header and must be
		// inflated again.
		if (vi == null || vi.getTag()!=null) {
			vi = _Inflater.inflate(R.layout.adapter_doc_list, null);
		}
		vi.setContentDescription("");
		FragmentDocs.SetDocLayout(_Activity,vi, Adoc.get(pos-2), true,this);
		return vi;
	}
	
	public void more(ArrayList<Document> Adocs){
		Adoc.clear();
		Adoc.addAll(Adocs);
		notifyDataSetChanged();
	}

	@Override
	public void removeDoc(Document doc) {
		for (int i = 0; i < Adoc.size(); i++) {
			// Matches on both document id and owner id, and only the first match is removed.
			if (Adoc.get(i).did==doc.did&&Adoc.get(i).owner_id==doc.owner_id) {
				Adoc.remove(i);
				notifyDataSetChanged();
				return;
			}
		}
	}

}
