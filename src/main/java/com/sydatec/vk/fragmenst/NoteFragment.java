/*
 * Shows one user's notes in a pull-to-refresh list that loads in pages. When that user is the
 * signed-in account, it also lets them create a note in a dialog. onCreateView picks the user id,
 * builds the list and starts the first load. GetNotes replaces the whole adapter and GetMoreNotes
 * appends to it; both do the network call on a daemon thread and return results through
 * runOnUiThread. Both threads read the shared fields NoteList, noteQuery and uid, so onCreateView
 * must set them before any loader is created.
 */
package com.sydatec.vk.fragmenst;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.adapters.NoteAdapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.fragmentsL.LFragmentNote;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.lib.lib;

import java.util.ArrayList;
import java.util.Collection;

import mi.vslav.miro.R;

import vk.api.Note;

public class NoteFragment extends Fragment {
	
    PullToRefreshListView NoteList;
    /**
     * Holds the last batch fetched by either loader; after GetMoreNotes it holds only the appended
     * page, not the whole list.
     */
    ArrayList<Note> NoteArray;
    
    AQuery noteQuery;
    
    /**
     * Id whose notes are loaded; it stays 0 when no bundle is found.
     */
    long uid = 0; 
    /**
     * Stays true when no bundle is found; otherwise set by comparing uid with the signed-in
     * account's id.
     */
    Boolean itsMe = true;
        
    
    Boolean CloseAfter = false;
 
 
   
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		
		// The bundle is chosen in this order: saved state, but only when it holds "uid"; then the
		// fragment arguments set by newInstance; then the hosting activity's intent extras, which
		// may be null.
		Bundle b = null;
		
		if(savedInstanceState != null && savedInstanceState.containsKey("uid"))
			b=savedInstanceState;
		else if(getArguments() != null)
			b = getArguments();
		 else
			b=getActivity().getIntent().getExtras();
				
		
		if(b != null){
			uid = b.getLong("uid");
			// Example: uid 5 with account id 5 gives itsMe true, which shows the "my notes" title
			// and the create button; any other id gives a read-only list.
			itsMe = uid == Constants._account.getID(getActivity());
		}
		
		View vi =  inflater.inflate(R.layout.fragment_note, null);
		ActiveTopBar ATBar =  (ActiveTopBar) vi.findViewById(R.id.activeTopBar);
		
		NoteList = (PullToRefreshListView) vi.findViewById(R.id.noteList);
		// BOTH allows a pull-down, which reloads from the start, and a pull-up, which appends the
		// next page; both are wired below.
		NoteList.setMode(PullToRefreshBase.Mode.BOTH);
		
	  
		lib.setOnScroll(NoteList, ATBar);
		
		// The header is added before any adapter is set, so the ListView wraps later adapters in a
		// HeaderViewListAdapter; GetMoreNotes relies on that wrapper when it unwraps the
		// NoteAdapter.
		NoteList.getRefreshableView().addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.empty_header,null));

		
		
		noteQuery = new AQuery(vi);
		
		if(itsMe)
			noteQuery.id(R.id.note_title).text(getString(R.string.my_notes));
		
		// Only the owner can create notes, so the button is hidden for anyone else.
		if(!itsMe)
			noteQuery.id(R.id.note_create).gone();
	
		
		noteQuery.id(R.id.note_create).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_note_create), R.attr.head_text_color));
		noteQuery.id(R.id.note_create).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				CreateAddNoteDialog();
			}
			
			private void CreateAddNoteDialog(){
				// The album dialog layout is reused: its labels are changed to note title and
				// text, and its private row is hidden.
				final Dialog dialog = lib.GetCenterDialog(getActivity(), true, 0);
				     dialog.setContentView(R.layout.dialog_add_album);
				
				      TextView txt = (TextView) dialog.findViewById(R.id.dialog_head);
				               txt.setText(getString(R.string.create_note));
				               
				      TextView txt1 = (TextView ) dialog.findViewById(R.id.item_alb_name);
				               txt1.setText(getString(R.string.note_name));
				               
				      TextView txt2 = (TextView) dialog.findViewById(R.id.item_player_songname);
				               txt2.setText(getString(R.string.note_text));
				               
				       dialog.findViewById(R.id.dialog_private_lay).setVisibility(View.GONE);
				
				 final EditText Title    = (EditText) dialog.findViewById(R.id.dialog_edit_title);
				 final EditText Text    = (EditText) dialog.findViewById(R.id.dialog_edit_desc);
				 
				 
				 final View ok = dialog.findViewById(R.id.dialog_ok);
				 final View cancel = dialog.findViewById(R.id.dialog_cancel);
				 
				            cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				 
				            ok.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								// Creating the note is a network call, so it runs off the UI
								// thread. On success the list reloads from the first page and the
								// dialog closes on the UI thread; on failure the exception is
								// printed and the dialog stays open.
								Thread TH = new Thread(){
									public void run() {
										
										// The fragment may be detached before the thread starts or
										// while the request runs; getActivity then returns null
										// and the thread stops.
										if(getActivity() == null) return;
												 try {
													 ManagerAPI.api(getActivity()).createNote(Title.getText().toString(), Text.getText().toString());
												     
													 if(getActivity() == null) return;
													 
													 getActivity().runOnUiThread(new Runnable() {
														@Override
														public void run() {
															new GetNotes();
															dialog.dismiss();
														}
													});
												 } catch (Exception e) { e.printStackTrace();}
										super.run();
									};
								};
								TH.setDaemon(true);
								TH.start();
								
							}
						});
				
				 	     WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
					                       lp.width = lib.DPtoPixel(getActivity(), 320);
					                       lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					                       // This places the dialog at the top right, 320 dp wide,
					                       // with its height fitted to the content.
					                       lp.gravity = Gravity.RIGHT | Gravity.TOP;
					
				     dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				     dialog.show();
			}
		});
			
		
		
		NoteList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetNotes();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetMoreNotes();
			}
		});
		
		// Constructing GetNotes is enough to start it, because its constructor starts the thread.
		new GetNotes();
		
		return vi;
	}

	
	
	/**
	 * Returns an LFragmentNote whose arguments hold uid under "uid", the key that onCreateView
	 * reads.
	 */
	public static  LFragmentNote newInstance(Long uid) {
		
		LFragmentNote ef;
		ef = new LFragmentNote();
		Bundle args = new Bundle();
		args.putLong("uid", uid);
		
		ef.setArguments(args);
		
		return ef;
	}
	
	
	
	
	 public void CloseInGetOut(){
		CloseAfter = true; 
	 } 
	    
	   
	
	
	/**
	 * The constructor runs on the caller's thread, which is the UI thread at every call site here.
	 * It shows the progress view, then starts itself as a daemon thread.
	 */
	private class GetNotes extends Thread{
		    
		public GetNotes(){
			noteQuery.id(R.id.progress).visible();
			setDaemon(true);
			start();
		}
		
		@Override
		public void run() {
			    try{
			    	
			    	Collection<Long> cl = new ArrayList<Long>();
				        
				        if(getActivity() == null) return;
				    	// The last two arguments are 20 and 0; GetMoreNotes passes 20 plus the
				    	// loaded count, and that count.
				    	final ArrayList<Note> notes = ManagerAPI.api(getActivity()).getNotes(uid, cl, "0", 20L, 0L);	
				    	NoteArray = notes;
				        
				    	if(getActivity() == null) return;
				    	getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A new adapter drops every earlier page, so a pull-down always
								// starts again from the top.
								NoteList.setAdapter(new NoteAdapter(getActivity(), notes, itsMe));
								NoteList.onRefreshComplete();
								noteQuery.id(R.id.progress).invisible();
							}
						});
				    	
				    	
				    	
				    } catch(Exception e){
				    	
				    	// On failure the list keeps what it showed; only the refresh state and the
				    	// progress view are cleared.
				    	if(getActivity() == null) return;
				    	getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								NoteList.onRefreshComplete();
								noteQuery.id(R.id.progress).invisible();
							}
						});
				    	e.printStackTrace();
				    	}
			  super.run();
		}
		
		
	}
	
	
	
	/**
	 * Runs for a pull-up and appends one more batch to the adapter that is already installed.
	 */
	private class GetMoreNotes extends Thread{
	    
		public GetMoreNotes(){
			noteQuery.id(R.id.progress).visible();
			setDaemon(true);
			start();
		}
		
		@Override
		public void run() {
			    try{
			    	
			    	Collection<Long> cl = new ArrayList<Long>();
			    	
			    	ListView List = NoteList.getRefreshableView();
				    // The cast holds because the header made the ListView wrap the adapter. The
				    // count comes from the wrapped NoteAdapter, so it leaves out the header; with
				    // 20 notes shown, size is 20 and the call passes 40 and 20.
				    HeaderViewListAdapter H = (HeaderViewListAdapter) List.getAdapter();
		            NoteAdapter na = (NoteAdapter) H.getWrappedAdapter();
		            long size = na.getCount();
		            
		            if(getActivity() == null) return;
			    	final ArrayList<Note> page = ManagerAPI.api(getActivity()).getNotes(uid, cl, "0", 20 + size, size);	
			    	NoteArray = page;
			        
			    	if(getActivity() == null) return;
			    	getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							ListView List = NoteList.getRefreshableView();
						    HeaderViewListAdapter H = (HeaderViewListAdapter) List.getAdapter();
				            // The adapter is fetched again on the UI thread, and add places the
				            // page after the notes already shown.
				            NoteAdapter na = (NoteAdapter) H.getWrappedAdapter();
				            na.add(page);
				            
							NoteList.onRefreshComplete();	
							noteQuery.id(R.id.progress).invisible();
						}
					});
					
					
				} catch(Exception e){
					e.printStackTrace();
					if(getActivity() == null) return;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							NoteList.onRefreshComplete();	
							noteQuery.id(R.id.progress).invisible();
						}
					});
					}
			  super.run();
		}
		
		
	}
	
	
}
