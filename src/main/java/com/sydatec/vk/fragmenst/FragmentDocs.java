/*
 * Shows one owner's documents in a pull-to-refresh grid and binds each document row, with handlers
 * to download, add or remove, share with a friend, and view GIFs. Pages of 20 are fetched on
 * daemon threads through ManagerAPI, and the results are applied on the UI thread by small
 * Runnable classes. The fields workout and endList are shared between these threads and runnables:
 * one load runs at a time, and paging stops once a short or empty page arrives. Uploading runs
 * through a file chooser, uploadDoc and a recipient notification of type 21, which makes the
 * registered fragment reload its first page.
 */
package com.sydatec.vk.fragmenst;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.thinkti.android.filechooser.FileChooser;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.sydatec.vk.adapters.AdapterDoc;
import com.sydatec.vk.adapters.user_list_adapter;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.fragmentsL.LFragmentDoc;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.interfaces.Recipient;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Document;
import vk.api.KException;
import vk.api.User;

public class FragmentDocs extends Fragment implements Recipient
{
	PullToRefreshGridView DocsList;
	AQuery docQuery;
	/**
	 * Passed as the first argument of every getDocumenst call; 0 unless set from outside, as
	 * newInstance does.
	 */
	long owner_id = 0;
	/**
	 * True while a load thread is running; every result, empty and error runnable clears it on the
	 * UI thread.
	 */
	boolean workout = false;
	/**
	 * Set once a page comes back with fewer than 20 items or empty; MoreLoadDoc then starts
	 * nothing, and a LoadDoc clears it again.
	 */
	boolean endList = false;

    @Override
    public void onDestroy() {
        // Drops the registration made when the upload chooser was opened, so a later type-21
        // notification does not reach a destroyed fragment.
        UnReg();
        super.onDestroy();
    }

    /**
     * The owner id is written straight into the field of the new LFragmentDoc; the argument bundle
     * stays empty.
     */
    public static LFragmentDoc newInstance(Long profile) {
		LFragmentDoc f = new LFragmentDoc();
		Bundle args = new Bundle();
		f.owner_id = new Long(profile);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vi = inflater.inflate(R.layout.fragment_friends_grid, null);
		DocsList = (PullToRefreshGridView) vi.findViewById(R.id.friendsList);
		ActiveTopBar ATBar = (ActiveTopBar) vi.findViewById(R.id.activeTopBar);
		docQuery = new AQuery(vi);
		docQuery.id(R.id.friends_title).text(getString(R.string.home_panel_docs));
		// The search slot of the shared grid layout is reused as the upload button, with a theme
		// icon tinted to the header text colour.
		docQuery.id(R.id.friend_search).image(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_upload_file), R.attr.head_text_color));
		docQuery.id(R.id.friend_search).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showChooser();
				
			}
			private void showChooser() {
				   Intent intent = new Intent(ActivityMainScreen._instance, FileChooser.class);
				   ArrayList<String> extensions=new ArrayList<String>();
				   // The result comes back to the activity under request code 6384, not to this
				   // fragment.
				   ActivityMainScreen._instance.startActivityForResult(intent, 6384);
				   // Registers before any upload is started, so the type-21 notification sent
				   // after the save reaches send() and reloads the grid.
				   Reg();
				}
		});
		lib.setOnScroll(DocsList, ATBar);
		// The column count comes from an integer resource, so it can differ between screen
		// configurations.
		DocsList.getRefreshableView().setNumColumns(getResources().getInteger(R.integer.video_in_row));
		DocsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// The constructor itself starts the thread, so creating the object is the whole
				// call; it does nothing while another load is running.
				new LoadDoc();
			}
		});
		DocsList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				new MoreLoadDoc();				
			}
		});
		// First page loaded as soon as the view exists.
		new LoadDoc();

		
		return vi;
	}
	/**
	 * Loads the first page of 20 and replaces the grid adapter; used for the first show,
	 * pull-to-refresh and reload after upload.
	 */
	public class LoadDoc extends Thread
	{
		public LoadDoc() {
			setDaemon(true);
			
			if(!workout)
			{
				start();
				// Clearing endList here lets paging resume after a refresh that follows a short
				// page.
				endList = false;
				docQuery.id(R.id.progress).visible();
				workout = true;
			}
		}
		@Override
		public void run() {
			try  {
				// The fragment may have been detached while the thread waited, so getActivity() is
				// checked before each use.
				if(getActivity()==null) return;
				   Log.v("User",""+owner_id);
				ArrayList<Document> AD = ManagerAPI.api(getActivity()).getDocumenst(owner_id, 20, 0);
				
				// An empty or null page is turned into EmptyException so the catch block tells it
				// apart from network or parse failures.
				if(AD==null||AD.size()==0) throw new EmptyException("LOW");
				if(getActivity()==null) return;
				getActivity().runOnUiThread(new SetAdapterDoc(AD));
				
			}
			
			catch(Exception e) {
				// For an empty page both EmptyAdapterDoc and ErrorAdapterDoc are posted, because
				// there is no else; any other exception posts only ErrorAdapterDoc.
				if(e instanceof EmptyException)
				{
					if(getActivity()==null) return;
					getActivity().runOnUiThread(new EmptyAdapterDoc());
				}
				if(getActivity()==null) return;
				getActivity().runOnUiThread(new ErrorAdapterDoc());
			}
			
			super.run();
		}
	}
	/**
	 * Appends the next page to the current adapter, using the adapter's item count as the offset.
	 */
	public class MoreLoadDoc extends Thread
	{
		public MoreLoadDoc() {
			setDaemon(true);
			
			// A thread is started only when the end is not reached and no load is marked running.
			// When the end was reached, workout is cleared.
			if(!endList&&!workout)
			{
				start();
				docQuery.id(R.id.progress).visible();
				workout = true;
			}
			if(endList) { workout = false; }
		}
		@Override
		public void run() {
			try  {
				// With no adapter yet (the first load has not finished or failed) there is no
				// offset to page from, so the thread ends and workout stays set.
				if(getActivity()==null||DocsList.getRefreshableView()==null||DocsList.getRefreshableView().getAdapter()==null) return;
				int count = DocsList.getRefreshableView().getAdapter().getCount();
				// With 40 items shown the call gets count+20 = 60 and 40 as its last two
				// arguments.
				ArrayList<Document> AD = ManagerAPI.api(getActivity()).getDocumenst(owner_id,count+20, count);
				if(AD==null||AD.size()==0) throw new EmptyException("LOW");
				if(getActivity()==null) return;
				getActivity().runOnUiThread(new SetMoreAdapterDoc(AD));
				
				
			}
			
			catch(Exception e) {
				// An empty page marks the end of the list; the second runnable below is posted too
				// and clears workout and the refresh indicator.
				if(e instanceof EmptyException)
				{
					if(getActivity()==null) return;
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							endList = true;
							docQuery.id(R.id.progress).invisible();
						}
					});
				}
				if(getActivity()==null) return;
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						workout = false;
						DocsList.onRefreshComplete();
						docQuery.id(R.id.progress).invisible();
						
					}
				});
			}
			
			super.run();
		}
	}
	/**
	 * Appends a fetched page to the existing AdapterDoc; it is built on the loader thread and run
	 * on the UI thread.
	 */
	public class SetMoreAdapterDoc implements Runnable
	{
		ArrayList<Document> AD;
		public SetMoreAdapterDoc(ArrayList<Document> aD) {
			AD = new ArrayList<Document>(aD);
			// A page shorter than 20 means no further pages, so endList is set already when the
			// runnable is built.
			if(AD.size()<20)
				endList = true;
		}
		@Override
		public void run() {
			DocsList.onRefreshComplete();
			docQuery.id(R.id.progress).invisible();
			
			workout = false;
			// Assumes the grid still holds the AdapterDoc set by SetAdapterDoc; more() adds the
			// new items to it.
			AdapterDoc adapt = (AdapterDoc) DocsList.getRefreshableView().getAdapter();
			adapt.more(AD);
			
		}
		
	}
	/**
	 * Only resets the loading state; the grid keeps what it showed before.
	 */
	public class ErrorAdapterDoc implements Runnable
	{

		@Override
		public void run() {
			workout = false;
			DocsList.onRefreshComplete();
			docQuery.id(R.id.progress).invisible();
			
		}
		
		
	}
	
	/**
	 * Does the same reset as ErrorAdapterDoc and leaves the current adapter in place.
	 */
	public class EmptyAdapterDoc implements Runnable
	{

		@Override
		public void run() {
			workout = false;
			DocsList.onRefreshComplete();
			docQuery.id(R.id.progress).invisible();
			
		}
		
	}
	
	/**
	 * Replaces the grid contents with a fresh AdapterDoc holding the first page.
	 */
	public class SetAdapterDoc implements Runnable
	{
		ArrayList<Document> AD;
		public SetAdapterDoc(ArrayList<Document> aD) {
			AD = new ArrayList<Document>(aD);
			if(AD.size()<20)
				endList = true;
		}
		@Override
		public void run() {
			DocsList.onRefreshComplete();
			docQuery.id(R.id.progress).invisible();
			workout = false;
			// A new adapter per first page, so refresh drops every item loaded by earlier paging.
			DocsList.setAdapter(new AdapterDoc(getActivity(),AD));
		}
		
	}
	
	/**
	 * Thrown and caught only inside the loader threads to signal an empty page.
	 */
	public class EmptyException extends Exception 
	{

		private static final long serialVersionUID = 7387058208300258206L;
		public EmptyException(String message) {
			super(message);
		}
		
	}
	
	/**
	 * Binds one document row: name, size, a preview chosen by extension, and, when EnableListners
	 * is true, the save, add or remove, share, menu and GIF viewer handlers. AQuery calls on ids
	 * the layout lacks have no effect, so several row layouts can share this method.
	 */
	public static void SetDocLayout(final Activity activity,View vi,final Document document, boolean EnableListners, final AdapterDoc adapter) {
		final AQuery aq = new AQuery(vi);
		// A row whose view has a content description counts as one already in the user's
		// documents, which switches the add button to remove.
		final boolean is_myaudio = (vi.getContentDescription()!=null)?true:false;
		aq.id(R.id.doc_name).text(document.title);
		
		lib.applyColorFilter(activity, 
				lib.getIntFromTheme(activity, R.attr.ic_menu), R.attr.icon_color_wall);
		// Bytes to KB, then to MB from 1024 KB up: 3,670,016 bytes is 3584.0 KB, 3584/1024 = 3.5,
		// shown as "3.5" with the MB string.
		double size = document.size/1024.0;
		if(size<1024)
		{
			aq.id(R.id.doc_size).text("  "+fmt(size)+" "+activity.getResources().getString(R.string.size_kb));
		}
		else
		{
			size = size/1024.0;
			aq.id(R.id.doc_size).text("  "+fmt(size)+" "+activity.getResources().getString(R.string.size_mb));
		}
		
		// Extension groups are checked in order with equalsIgnoreCase; an extension in no group
		// gets the generic file icon.
		if(document.ext.equalsIgnoreCase("gif")||
				document.ext.equalsIgnoreCase("jpeg")||
						document.ext.equalsIgnoreCase("jpg")||
								document.ext.equalsIgnoreCase("png")||
										document.ext.equalsIgnoreCase("bmp"))
		{	
			lib.DPtoPixel(activity, 48);
			// Image files load their URL into the preview with AQuery's memory cache off and file
			// cache on.
			aq.id(R.id.doc_preview).image(document.url, false, true);
			lib.applyColorFilter(activity,
					android.R.drawable.ic_menu_gallery, 
					R.attr.icon_color_wall);
		}
		else
		if(document.ext.equalsIgnoreCase("pptx")||
				document.ext.equalsIgnoreCase("ppt")||
						document.ext.equalsIgnoreCase("xlsx")||
								document.ext.equalsIgnoreCase("xls")||
										document.ext.equalsIgnoreCase("doc")||
												document.ext.equalsIgnoreCase("docx")||
														document.ext.equalsIgnoreCase("txt")||
																document.ext.equalsIgnoreCase("rtf"))
				{								
			lib.applyColorFilter(activity,
					R.drawable.doc_text_file, 
					R.attr.icon_color_wall);
			aq.id(R.id.doc_preview).image(R.drawable.doc_text_file);
				}
		else
		if(document.ext.equalsIgnoreCase("mp3")||
				document.ext.equalsIgnoreCase("wav")||
						document.ext.equalsIgnoreCase("aac")||
								document.ext.equalsIgnoreCase("wma"))
		{				
			lib.applyColorFilter(activity,
					R.drawable.doc_audio_file, 
					R.attr.icon_color_wall);
			aq.id(R.id.doc_preview).image(R.drawable.doc_audio_file);
		}
		else
		if(document.ext.equalsIgnoreCase("mp4")||
				document.ext.equalsIgnoreCase("flv")||
						document.ext.equalsIgnoreCase("mov")||
								document.ext.equalsIgnoreCase("wmv")||
										document.ext.equalsIgnoreCase("3gp")||
												document.ext.equalsIgnoreCase("avi"))
		{									
			lib.applyColorFilter(activity,
					R.drawable.doc_video_file, 
					R.attr.icon_color_wall);
			aq.id(R.id.doc_preview).image(R.drawable.doc_video_file);
		}
		else
		{
			lib.applyColorFilter(activity,
					R.drawable.doc_file, 
					R.attr.icon_color_wall);
			aq.id(R.id.doc_preview).image(R.drawable.doc_file);
		}
		
		
		if(EnableListners)
		aq.id(R.id.doc_save).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String filename;
				// The extension is appended only when the title does not already contain "." plus
				// it, so "report" with pdf becomes "report.pdf" and "report.pdf" is kept.
				if(!document.title.contains("."+document.ext))
				    filename = document.title+"."+document.ext;
				else
					filename = document.title;
					lib.OpenDialogDownload(activity,document.url,
	    					false,filename);
			}
		});
		if(EnableListners)
		{
			// The same button adds or removes depending on is_myaudio; its label is set to match.
			if(is_myaudio)
				aq.id(R.id.doc_add).text(R.string._au_remove);
			else
				aq.id(R.id.doc_add).text(R.string._au_add);
		aq.id(R.id.doc_add).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The row is switched back before the request runs. The adapter entry is removed and
				// the toast shown only after the request succeeds; a failed request is only printed.
				aq.id(R.id.doc_action_lay).animate(R.anim.slide_out_to_bottom).gone();
					aq.id(R.id.doc_preview_lay).visible().animate(R.anim.slide_in_from_top);
					
				final Runnable done = new Runnable() {
					@Override
					public void run() {
						if(!is_myaudio)
							lib.showSuperToast(activity, activity.getString(R.string.file_added));
						else
						{
							adapter.removeDoc(document);
							lib.showSuperToast(activity,activity.getString(R.string.file_removed));
						}
					}
				};
				Thread Th = new Thread()
				{

					@Override
					public void run() {
						try {
							// The request runs on a daemon thread; owner_id and did of the
							// document identify it to both calls.
							if(!is_myaudio)
							ManagerAPI.api(activity).addDocumenst(document.owner_id, document.did);
							else
								ManagerAPI.api(activity).deleteDocumenst(document.owner_id, document.did);
							activity.runOnUiThread(done);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						super.run();
					}
					
				};
				Th.setDaemon(true);
				Th.start();
			}
		});
		}
		if(EnableListners)
			aq.id(R.id.doc_share).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SendingToFriend(activity,document);
					
				}
			});
		// doc_show is hidden first so a recycled row does not keep the viewer button of a previous
		// GIF; isExist then tells which row layout is in use.
		aq.id(R.id.doc_show).gone();
		if(aq.id(R.id.doc_show).isExist())
		{
			if(EnableListners)
			aq.id(R.id.doc_preview_lay).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					aq.id(R.id.doc_preview_lay).animate(R.anim.slide_out_to_bottom).gone();
					aq.id(R.id.doc_action_lay).visible().animate(R.anim.slide_in_from_top);
					
					// Two seconds later the action bar is swapped back, unless the preview was
					// shown again meanwhile.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(aq.id(R.id.doc_preview_lay).getView().getVisibility()!=View.VISIBLE)
							{
							aq.id(R.id.doc_action_lay).animate(R.anim.slide_out_to_bottom).gone();
							aq.id(R.id.doc_preview_lay).visible().animate(R.anim.slide_in_from_top);
							}
						}
					}, 2000);
				}
			});
		// Only GIFs get the viewer button in this layout.
		if(document.ext.equalsIgnoreCase("gif"))
		{
			aq.id(R.id.doc_show).visible();
			if(EnableListners)
			aq.id(R.id.doc_show).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final ArrayList<Integer> AI = new ArrayList<Integer>();
					// The progress dialog can be cancelled; its cancel handler adds to AI, which
					// serves as a flag the load callback reads.
					final ProgressDialog progress = ProgressDialog
									.show(activity, 
											activity.getResources()
											.getString(R.string.please_load), 
											activity.getResources()
											.getString(R.string.please_wait), true,true, new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													AI.add(0);
													
												}
											});
					final Dialog dial = lib.GetCenterDialog(activity,true,0);
					ImageView im = new ImageView(activity);
					Ion.with(im).load(document.url).setCallback(new FutureCallback<ImageView>() {
						
						@Override
						public void onCompleted(Exception arg0, ImageView arg1) {
							// An empty AI means no cancel, so the viewer dialog is shown; after a
							// cancel the flag is cleared and nothing opens.
							if(AI.size()==0){
							progress.dismiss();
							dial.show();}
							else
							{ AI.clear(); }
							
						}
					});
					// The ImageView is put into the dialog right away, and Ion fills it when the
					// load completes.
					dial.setContentView(im);
				}
			});
		}
		}
		else
		{
			// In a layout without doc_show, the menu button opens the action bar for two seconds,
			// and the swap back is not conditional.
			if(EnableListners)
			aq.id(R.id.doc_menu).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					aq.id(R.id.doc_preview_lay).animate(R.anim.slide_out_to_bottom).gone();
					aq.id(R.id.doc_action_lay).visible().animate(R.anim.slide_in_from_top);
					
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
						aq.id(R.id.doc_action_lay).animate(R.anim.slide_out_to_bottom).gone();
						aq.id(R.id.doc_preview_lay).visible().animate(R.anim.slide_in_from_top);
						}
					}, 2000);
				}
			});
			// Here a tap on the GIF preview itself opens the same cancellable viewer.
			if(document.ext.equalsIgnoreCase("gif"))
			{

				if(EnableListners)
				aq.id(R.id.doc_preview_lay).clicked(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						final ArrayList<Integer> AI = new ArrayList<Integer>();
						final ProgressDialog progress = ProgressDialog
										.show(activity, 
												activity.getResources()
												.getString(R.string.please_load), 
												activity.getResources()
												.getString(R.string.please_wait), true,true, new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(DialogInterface dialog) {
														AI.add(0);
														
													}
												});
						final Dialog dial = lib.GetCenterDialog(activity,true,0);
						ImageView im = new ImageView(activity);
						Ion.with(im).load(document.url).setCallback(new FutureCallback<ImageView>() {
							
							@Override
							public void onCompleted(Exception arg0, ImageView arg1) {
								if(AI.size()==0){
								progress.dismiss();
								dial.show();}
								else
								{ AI.clear(); }
								
							}
						});
						dial.setContentView(im);
					}
				});
			}
		}
		// A recycled row may have been left with its action bar open; this restores the preview
		// side.
		if(aq.id(R.id.doc_preview_lay).getView().getVisibility()==View.GONE)
		{
			aq.id(R.id.doc_preview_lay).visible();
			aq.id(R.id.doc_action_lay).gone();
		}
		// Rows without handlers also hide the menu button, since it would do nothing.
		if(!EnableListners)
		{
			aq.id(R.id.doc_menu).gone();
		}
	}
	/**
	 * Opens a dialog listing the user's friends; picking one opens communicationFragment with that
	 * friend and the document, then closes the dialog.
	 */
	protected static void SendingToFriend(final Activity activity, final Document document) {
		final Dialog dialog = lib.GetCenterDialog(activity,true,0);
		dialog.setContentView(R.layout.dialog_albums_pick);
		View vi = dialog.findViewById(R.id.root);
		final AQuery aq = new AQuery(vi);
		final View loadView = dialog.findViewById(R.id.dialog_albums_loadindic);
		loadView.setVisibility(View.VISIBLE);
		final View titleView = dialog.findViewById(R.id.dialog_album_title_lay);
		titleView.setVisibility(View.GONE);
		final ListView AList = (ListView) dialog.findViewById(R.id.dialog_album_list);
		final ImageButton Search = (ImageButton) dialog.findViewById(R.id.pick_search);
		Search.setVisibility(View.VISIBLE);
		final  Button chatCreate = (Button) dialog.findViewById(R.id.chat_creator);
		TextView title  = (TextView) dialog.findViewById(R.id.dialog_album_title);
		title.setText(activity.getString(R.string.home_panel_friends));
		TextView load_title = (TextView) dialog.findViewById(R.id.picker_title);
		load_title.setText(activity.getString(R.string.friends_loading));
		
		// Friends load on a daemon thread while the dialog shows its loading indicator.
		Thread TH = new Thread()
		{

			@Override
			public void run() {
				try {
					final ArrayList<User> AU = ManagerAPI.api(activity).getFriends(0, null,null);
					// When getFriends returns null, nothing is posted and the indicator stays on.
					if(AU!=null)
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							final user_list_adapter ula = new user_list_adapter(activity,AU,chatCreate);
							ula.DissableListners();
							AList.setAdapter(ula);
							loadView.setVisibility(View.GONE);
							ShowSearchFriendDialog(aq, Search, ula,AU);
							titleView.setVisibility(View.VISIBLE);
							AList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// The friend is taken from ula.getArray() at the clicked
									// position, so it matches a filtered list after a search.
									Fragment cf = communicationFragment.newInstance(((User) ula.getArray().get(position)).uid,document,(User) ula.getArray().get(position));
									ActivityMainScreen.ChangeMidFragmenTo(cf);
									dialog.dismiss();
								}
							});
							
						}
						// Wires the search bar: the search icon opens it, the confirm button or
						// keyboard action filters, and cancel restores the full list.
						private void ShowSearchFriendDialog(final AQuery aq,final ImageButton search,final user_list_adapter ula,final ArrayList<User> AU)
						{
							ImageView cancel = (ImageView) aq.id(R.id.searching_cancel).getView();
							cancel.setImageDrawable(lib.applyColorFilter(activity, lib.getIntFromTheme(activity, R.attr.ic_delete),R.attr.head_text_color));
							ImageView ok = (ImageView) aq.id(R.id.searching_button).getView();
							ok.setImageDrawable(lib.applyColorFilter(activity, lib.getIntFromTheme(activity, R.attr.ic_search),R.attr.head_text_color));
							cancel.setVisibility(View.VISIBLE);
							EditText text_to_search = 
									aq.id(R.id.searching_edit).getEditText();
							text_to_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
								
								@Override
								public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
									// Accepts the search and done IME actions and a hardware Enter
									// key-down; any other action is left to the default handling.
									if ((actionId == EditorInfo.IME_ACTION_SEARCH) 
							        || ( actionId == EditorInfo.IME_ACTION_DONE) 
							        || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN)
							    &&(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
							   {
							        String forSearch = 
							        		aq.id(R.id.searching_edit).
							        		getText().toString();
							        // Empty text is treated like cancel: the full friend list is
							        // restored and the title bar shown again.
							        if(forSearch==null||forSearch.length()==0)
							        {
							        	ula.SetAdapterForUpdate(AU);
										aq.id(R.id.dialog_album_title_lay).visible();
										aq.id(R.id.pick_search).visible();
										aq.id(R.id.dialog_searching_lay).gone();
							        } else
							        ula.search(forSearch);
							        return true;
							   }
							    return false;
							    }
								
							});
							// Cancel restores the full list whatever the current search text is.
							cancel.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									ula.SetAdapterForUpdate(AU);
									aq.id(R.id.dialog_album_title_lay).visible();
									aq.id(R.id.pick_search).visible();
									aq.id(R.id.dialog_searching_lay).gone();
									
								}
							});
							aq.id(R.id.searching_button).clicked(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									String forSearch = 
							        		aq.id(R.id.searching_edit).
							        		getText().toString();
							        if(forSearch==null||forSearch.length()==0)
							        {
							        	ula.SetAdapterForUpdate(AU);
										aq.id(R.id.dialog_album_title_lay).visible();
										aq.id(R.id.pick_search).visible();
										aq.id(R.id.dialog_searching_lay).gone();
							        }
							        else
									ula.search(forSearch);
									
								}
							});
							// Shows the search bar in place of the title bar and search button.
							search.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									aq.id(R.id.dialog_album_title_lay).gone();
									aq.id(R.id.pick_search).gone();
									aq.id(R.id.dialog_searching_lay).visible();
									
								}
							});
						}
					});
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
		dialog.show();
	}
	/**
	 * Formats a size for the row: whole values without decimals, others cut (not rounded) to one
	 * digit after the point.
	 */
	public static String fmt(double d)
	{
	    // 5.0 becomes "5" through the int format.
	    if(d == (int) d)
	        return String.format("%d",(int)d);
	    else
	    {
	    	String r = String.format("%s",d);
	    	// keep one digit after the decimal point, or the whole text if there is none
	    	if(r.lastIndexOf(".")==-1)
	    		return r;
	        // 2.75 gives "2.75" and is cut to "2.7"; 3.5 stays "3.5".
	        return r.substring(0,r.lastIndexOf(".")+2);
	    }
	}
	/**
	 * Uploads a file in two steps: it sends the file to an upload server, then asks for title and
	 * tag and saves the document. Success ends in a type-21 notification to registered recipients.
	 */
	public static void uploadDoc(final ActivityMainScreen _instance, final String fileSelected) {
		final  ProgressDialog dialog = new ProgressDialog(_instance);
		dialog.setTitle("");

		dialog.setMessage(_instance.getResources().getString(R.string.file_is_in_upload));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(true);
		// The dialog cannot be cancelled, so it stays until the upload ends, whether it succeeds
		// or fails.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Thread TH = new Thread()
		{

			@Override
			public void run() {
				try {
					// The server address from GetDocUploadServer is passed to uploadImageNew along
					// with the progress dialog and the file.
					final String server = ManagerAPI.api(_instance).GetDocUploadServer(null);
					// The "file" field of the upload response is the value DocSave needs later.
					final String serverme = ActivityMainScreen.
							uploadImageNew(_instance, dialog,server,
									new File(fileSelected)).getString("file");
					_instance.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							dialog.dismiss();
							final Dialog dial = lib.GetCenterDialog(_instance, false,0);
							dial.setContentView(R.layout.xml_file_named);
							final AQuery aq = new AQuery(dial.findViewById(R.id.root));
							aq.id(R.id.doc_ok).clicked(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									  // Title and tag are both required; while either is empty a
									  // toast is shown and the naming dialog stays open.
									  if(aq.id(R.id.doc_title).getText().length()==0||aq.id(R.id.doc_tag).getText().length()==0)
									  {
										  lib.showSuperToast(_instance, _instance.getString(R.string.no_data));
									  }
									  else
									  {
										dial.dismiss();
										// The same progress dialog is reused for the save step
										// with a new message.
										dialog.setMessage(_instance.getString(R.string.file_saving));
										dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										dialog.setIndeterminate(true);
										dialog.show();
										Thread th = new Thread()
										{
											@Override
											public void run() {
												try {
													// The title and tag are read from the naming
													// dialog's views on the save thread.
													ManagerAPI.api(_instance).DocSave(serverme,
															aq.id(R.id.doc_title).getText().toString(), aq.id(R.id.doc_tag).getText().toString());
													 dialog.dismiss();
													 _instance.runOnUiThread(new Runnable() {
														
														@Override
														public void run() {
															// Type 21 is the value send() reloads on, so a
															// registered FragmentDocs refreshes its first page
															// and unregisters.
															RecipientsManager.getInstance().SendToRecipient(21, null);
															
														}
													});
												} catch (Exception e) {
													dialog.dismiss();
													e.printStackTrace();
												}
											}
										};
										th.setDaemon(true);
										th.start();
									  }
									
								}
							});
							dial.show();
						}
					});
					
				}catch (MalformedURLException e) {
					dialog.dismiss();
					e.printStackTrace();
				} catch (IOException e) {
					dialog.dismiss();
					e.printStackTrace();
				} catch (JSONException e) {
					dialog.dismiss();
					e.printStackTrace();
				} catch (KException e) {
					dialog.dismiss();
					e.printStackTrace();
				} catch (Exception e) {
					dialog.dismiss();
					e.printStackTrace();
				}
				super.run();
			}
			
		};
		TH.setDaemon(true);
		TH.start();
	}
	@Override
	public void send(int type, Object what) {
		// Type 21 marks a saved upload: the grid reloads and the fragment unregisters, so it gets
		// one reload per chooser opening.
		if(type==21)
		{
			new LoadDoc();
			UnReg();
		}
		
	}

	@Override
	public void Reg() {
		// Called when the upload chooser is opened.
		RecipientsManager.getInstance().RegisterRecipient(this);
		
	}

	@Override
	public void UnReg() {
		// Called after a type-21 reload and from onDestroy.
		RecipientsManager.getInstance().UnRegisterRecipient(this);
		
	}
}
