/*
 * Shows a user's notes in a pull-to-refresh list by filling in the PullFragment hooks. The
 * ...InThread hooks fetch notes in pages of 20 through ManagerAPI into the shared NoteArray, and
 * the Apply hooks hand that list to a NoteAdapter. uid, read in onCreateView, picks whose notes
 * are fetched. itsMe, true when uid matches the signed-in account, goes to the adapter and decides
 * the title. The history and search hooks do nothing. A floating button opens a dialog that
 * creates a note on a daemon thread, then starts a LoadingThread and closes the dialog.
 */
package com.sydatec.vk.fragmentsL;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.NoteAdapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.gui.FlyButton;
import com.sydatec.vk.interfaces.PullFragment;
import com.sydatec.vk.lib.lib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;
import vk.api.Note;

public class LFragmentNote extends PullFragment{
	/**
	 * Owner of the notes. It stays 0 if no bundle is found.
	 */
	public long uid = 0;
	ArrayList<Note> NoteArray;
	/**
	 * Starts true, so it stays true when no bundle supplies a uid.
	 */
	Boolean itsMe=true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = "LNote"; 
        // The view is kept across calls. It must be detached from its old parent before it is
        // returned, because Android throws IllegalStateException when a view that still has a
        // parent is added to a new container.
        if (vi != null) {
            ViewParent parent = vi.getParent();
            if (parent instanceof ViewManager) {
                ViewManager viewManager = (ViewManager) parent;
                viewManager.removeView(vi);
            }
            return vi;
        }else{
        	Bundle b = null;
    		// Saved state is used only if it holds "uid". Otherwise the fragment arguments are
    		// used, then the host activity's intent extras.
    		if(savedInstanceState!=null && savedInstanceState.containsKey("uid"))
    			b = savedInstanceState;
    		else
    			if(getArguments()!=null)
    				b = getArguments();
    			else
    				b = getActivity().getIntent().getExtras();
    		if(b!=null){ 
		    	    uid = b.getLong("uid");	
		    	    itsMe = uid==Constants._account.getID(getActivity());
    		}
            Setparams(inflater,R.layout.fragment_note,R.id.noteList);
            // The guard stops a second empty header from being added if the list already has two
            // or more headers.
            if(((ListView)getRefreshableView()).getHeaderViewsCount()<2){
            	((ListView)getRefreshableView()).addHeaderView(inflater.inflate(R.layout.empty_header, null));
            }
            return vi;       
        }                 
	}
	@Override
	public boolean initPullObject() {
		return super.initPullObject();
	}
	@Override
	protected void ActivateSearchHead() {}
	@Override
	protected boolean GetFromHistory() {return false;}
	@Override
	protected boolean SaveHistoryInThread() {return false;}
	@Override
	protected Object LoadAdditionHistoryInThread() throws KException, IOException, JSONException {return null;}
	@Override
	protected void ApplyHistoryLoading(Object ident) {}
	@Override
	protected void LoadingItemsInThread() throws KException, IOException, JSONException {
		// An empty collection is passed on every call.
		Collection<Long> cl = new ArrayList<Long>();
		if(getActivity()!=null){
		NoteArray = ManagerAPI.api(getActivity()).getNotes(uid, cl, "0",20L, 0L);
		// A page shorter than 20 means the server had no more notes, so listIsEnd is called.
		if(NoteArray.size()<20)
			listIsEnd();
		}
	}
	@Override
	protected void ApplyLoading() {
		if(getActivity()!=null){
			NoteAdapter NA = new NoteAdapter(getActivity(),NoteArray,itsMe);
			setAdapter(NA);
		}
	}
	@Override
	protected void AddLoadingItemsInThread() throws KException, IOException, JSONException {
		Collection<Long> cl = new ArrayList<Long>();
		// The adapter set by ApplyLoading must already exist here. Its count is the number of
		// notes already shown.
		NoteAdapter na = (NoteAdapter)getAdapter();
		long size = na.getCount();
		if(getActivity()!=null){
			ArrayList<Note> Note;
	        // The values depend on the current count. For example, with 20 notes shown this passes
	        // 40 and 20.
	        Note = ManagerAPI.api(getActivity()).getNotes(uid,cl,"0",20+size, size);
	        if(Note.size()<20)
	        	listIsEnd();
			// The new page is appended to NoteArray, which ApplyAddLoading then passes to the
			// adapter.
			NoteArray.addAll(Note);
		}
	}
	@Override
	protected void ApplyAddLoading() {
		NoteAdapter na = (NoteAdapter)getAdapter();		
		na.add(NoteArray);
	}
	@Override
	protected void SearchLoadInThread(String q) throws KException,IOException, JSONException {}
	@Override
	protected void ApplySearch() {}
	@Override
	protected void ErrorSearchItems() {}
	@Override
	protected void ErrorLoadingItems() {}
	@Override
	protected void ErrorAddLoadingItems() {}
	
	@Override
	protected void initFlyButton() {
		FlyButton FB =(FlyButton)aQuery.id(R.id.RootImage).getView();
		if(FB!=null){
			FB.setVisibility(View.VISIBLE);
	        FB.SetImageRes(lib.getIntFromTheme(getActivity(), R.attr.ic_note_create),new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CreateAddNoteDialog();
				}
	        });
		}
	}
	@Override
	protected void initTopBarButtons() {
		// The title changes only for the signed-in user's own notes.
		if(itsMe)
			aQuery.id(R.id.note_title).text(getString(R.string.my_notes));
		if(!itsMe)
			aQuery.id(R.id.note_create).gone();
		// The create button in the top bar is hidden in every case, so notes are created only from
		// the floating button.
		aQuery.id(R.id.note_create).gone();
	}
	
	private void CreateAddNoteDialog(){
		// The dialog reuses the album layout. The labels are retitled for a note, and the privacy
		// row is hidden.
		final android.app.Dialog dialog =lib.GetCenterDialog(getActivity(), true,0);
							dialog.setContentView(R.layout.dialog_add_album);							
		TextView txt = (TextView)dialog.findViewById(R.id.dialog_head);
			txt.setText(getString(R.string.create_note));
		TextView txt1 = (TextView)dialog.findViewById(R.id.item_alb_name);
			txt1.setText(getString(R.string.note_name));
		TextView txt2 = (TextView)dialog.findViewById(R.id.item_player_songname);
			txt2.setText(getString(R.string.note_text));
		dialog.findViewById(R.id.dialog_private_lay).setVisibility(View.GONE);
		final EditText Title = (EditText)dialog.findViewById(R.id.dialog_edit_title);
		final EditText Text = (EditText)dialog.findViewById(R.id.dialog_edit_desc);
		View ok = dialog.findViewById(R.id.dialog_ok);
		View cancel = dialog.findViewById(R.id.dialog_cancel);
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {dialog.dismiss();
						}
					});
					ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {							
							// The network call runs off the UI thread. Daemon status keeps the
							// thread from holding the process open.
							Thread TH = new Thread(){
								public void run() {
									if(getActivity()!=null){
										try {
											ManagerAPI.api(getActivity()).createNote(Title.getText().toString(),Text.getText().toString());
											// The fragment may have detached during the request,
											// so the activity is checked again before posting back
											// to it.
											if(getActivity()==null)
												return;
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {													
													new LoadingThread();
													dialog.dismiss();
												}
											});
										} catch (Exception e) {e.printStackTrace();}
										
								super.run();}
							}};		
								TH.setDaemon(true);
								TH.start();
						}
					});
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// The dialog is 320dp wide, converted to pixels, and centred, with the keyboard shown.
		lp.width = lib.DPtoPixel(getActivity(), 320);
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.getWindow().setWindowAnimations(R.style.FadeDialogAnimation);
		dialog.show();
	}


}
