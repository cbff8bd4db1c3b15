/*
 * Shows the account's message dialogs in a RecyclerView, caches them offline, pages more in, and
 * lets the user start a new chat. The static ListOfMessage, ListOfUser and MA are shared by every
 * instance and outlive a single view; initPullObject reuses them when all three exist. The
 * InThread methods call the API and fill the static lists, and the Apply methods build or merge
 * the adapter from them. send() receives typed events from RecipientsManager and patches the
 * attached adapter, then copies its _dialogs back into ListOfMessage so that list keeps matching
 * what is shown.
 */
package com.sydatec.vk.fragmentsL;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.RecyclerUserDialogAdapter;
import com.sydatec.vk.adapters.UserDialogAdapter;
import com.sydatec.vk.adapters.user_list_adapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.gui.FlyButton;
import com.sydatec.vk.interfaces.Recipient;
import com.sydatec.vk.interfaces.RecyclerFragment;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.lib.offline_worker;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Api;
import vk.api.KException;
import vk.api.Message;
import vk.api.User;

public class RLDialogFragment extends RecyclerFragment implements Recipient {

	/**
	 * Replaced wholesale on each full load, history read and search; its size is the paging offset
	 * in AddLoadingItemsInThread.
	 */
	public static ArrayList<Message> ListOfMessage;
	/**
	 * Keyed by user uid so the adapter can find the sender of each message; a repeated uid keeps
	 * the last User put.
	 */
	public static Map<Long, User> ListOfUser;

	/**
	 * Static so a recreated fragment can reattach it without reloading; onDestroy sets it back to
	 * null.
	 */
	static RecyclerUserDialogAdapter MA;
	/**
	 * Set true only when a search also returned profiles; LoadingItemsInThread resets it.
	 */
	boolean search_adapter = false;
	/**
	 * Decides which top bar buttons are shown, whether the fly button appears, and whether the
	 * right panel is toggled in onStart and onStop.
	 */
	public boolean user_open = false;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		TAG="LDialog";
		
		// Android throws if a view that still has a parent is added to another, so a reused vi
		// must be detached before being returned.
		if (vi != null) {
			// reuse the already created view: detach it from its old parent first
			ViewParent parent = vi.getParent();
			if (parent instanceof ViewManager) {
				ViewManager viewManager = (ViewManager) parent;
				viewManager.removeView(vi);
			}
		} else {
			// Matches the first page of 15 dialogs requested in LoadingItemsInThread.
			initSize = 15;
			
			Setparams(inflater, R.layout.re_fragment_dialogs, R.id.dialogList);
		}

		return vi;

	}
	
	
	
	
	/**
	 * Row layout handed to the adapter through setArrayView in ApplyLoading; null once the
	 * fragment is detached.
	 */
	public View initAdapterView(){
		
		if (getActivity() != null)
		return LayoutInflater.from(getActivity()).inflate(R.layout.llay_adapter_message, null);
		else return null;
	}


	
	/**
	 * Returns true and attaches the shared adapter when a previous instance left both lists and MA
	 * set; otherwise defers to the base class.
	 */
	public boolean initPullObject(){
		boolean b = false;
		if (ListOfMessage != null && ListOfUser != null && MA != null){
				setAdapter(MA);
				b = true;
		}
		
		else 
		  b = super.initPullObject();
		
		return b;
	}
	
	
	
	/**
	 * Reads cached users and messages stored under "UserDialogs" plus the account id (the same key
	 * SaveHistoryInThread writes), builds the uid map, and posts adapter creation to the UI
	 * thread. Both paths return false.
	 */
	protected boolean GetFromHistory() {
		
	if (Settings.getrSet(getActivity(), "SAVE_HISTORY_MESSAGES", true)){	
		
		
		ArrayList<User>au = new ArrayList<User>();
		if (Settings.getrSet(getActivity(), "SAVE_HISTORY_MESSAGES", true))
		 au = offline_worker.getOfflineUserList(getActivity(), "UserDialogs"
				+ Constants._account.getID(getActivity()));

		// Later users with the same uid overwrite earlier ones.
		ListOfUser = new HashMap<Long, User>();
		for (int i = 0; i < au.size(); i++)
			ListOfUser.put(au.get(i).uid, au.get(i));
		
		ListOfMessage = new ArrayList<Message>();

		if (Settings.getrSet(getActivity(), "SAVE_HISTORY_MESSAGES", true))
		ListOfMessage = offline_worker.getOfflineMessage(getActivity(), "UserDialogs"
				+ Constants._account.getID(getActivity()));

		// The adapter must be attached on the UI thread; getActivity is checked again inside run
		// because the fragment can detach before the post runs.
		if (getActivity() != null)

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					if (getActivity() != null) {
						
						
						MA = new RecyclerUserDialogAdapter(getActivity(), ListOfMessage, ListOfUser);

						// A load-error text for the cached view; ApplyLoading replaces it with
						// no_dialogs after a successful load.
						MA.SetEmptyText(getString(R.string.dialogs_load_error));
						
						setAdapter(MA);
					}
				}
			});
					
		
	}
		return false;
	}
	
	/**
	 * Flattens the uid map into a list and stores it with the messages under the key
	 * GetFromHistory reads; returns false either way.
	 */
	protected boolean SaveHistoryInThread() {
		
		if (Settings.getrSet(getActivity(), "SAVE_HISTORY_MESSAGES", true)){	
		ArrayList<User> au = new ArrayList<User>(); 

		for (Map.Entry<Long, User> entry : ListOfUser.entrySet()) 
			au.add(entry.getValue());
		
		offline_worker.saveOfflineMessage(getActivity(), "UserDialogs"
				+ Constants._account.getID(getActivity()), ListOfMessage, au);
		}
		return false;
		
	}
	
	/**
	 * No extra history is loaded for dialogs, so this yields null and ApplyHistoryLoading does
	 * nothing.
	 */
	protected Object LoadAdditionHistoryInThread() throws KException, IOException, JSONException {
		return null;
	}

	protected void ApplyHistoryLoading(Object ident) {
		
	}

	/**
	 * Fetches the first page, offset 0 and count 15; element 0 of the result is the message list
	 * and element 1 the user list.
	 */
	@SuppressWarnings("unchecked")
	protected void LoadingItemsInThread() throws KException, IOException, JSONException {
			
			search_adapter = false;
		
			ArrayList<Object> ob = ManagerAPI.api(getActivity()).getMessagesDialogsWithUsers(
					0,
					15,
					"uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50");
				
			ArrayList<Message> MM = (ArrayList<Message>) ob.get(0);
			ArrayList<User> APIARRAY = (ArrayList<User>) ob.get(1);
			
			Map<Long, User> MP = new HashMap<Long, User>();

			for (int i = 0; i < APIARRAY.size(); i++)
				MP.put(APIARRAY.get(i).uid, APIARRAY.get(i));
			
			
			ListOfUser = new HashMap<Long, User>(MP);
			


			// A null message list empties both collections, so ApplyLoading still attaches an
			// adapter that shows its empty text.
			if (MM != null) {
				ListOfMessage = new ArrayList<Message>(MM);
			} else {
				ListOfMessage = new ArrayList<Message>();
				ListOfUser = new HashMap<Long, User>();
			}

	}
	

	/**
	 * Creates the shared adapter once and afterwards merges new data into it. The static
	 * UserDialogAdapter.anim is false only while the row view, empty text and adapter are set, and
	 * is set true again afterwards even when the lists are null.
	 */
	protected void ApplyLoading() {	
		
		if (getActivity() != null) {
			if (ListOfMessage != null && ListOfUser != null) {
				
				
				if (MA == null) {

					MA = new RecyclerUserDialogAdapter(getActivity(), ListOfMessage, ListOfUser);
					
				}
				else{
					MA.addReplaceToAdapter(ListOfUser, ListOfMessage);
				}
				
				
				MA.setArrayView(adapterView);
				
				UserDialogAdapter.anim = false;
				
				MA.SetEmptyText(getString(R.string.no_dialogs));
				
				setAdapter(MA);
			}
			UserDialogAdapter.anim = true;
		}
		
		
	}
	
	


	

	/**
	 * Requests the next page starting at the current message count, e.g. with 15 loaded it passes
	 * 15 and 35.
	 */
	protected void AddLoadingItemsInThread() throws KException, IOException, JSONException {
		
		
		
		int pos = ListOfMessage.size();
		
		ArrayList<Object> ob = ManagerAPI.api(getActivity()).getMessagesDialogsWithUsers(
				pos,
				pos + 20,
				"uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50");

		

		ArrayList<Message> MM = (ArrayList<Message>) ob.get(0);
		ArrayList<User> APIARRAY = (ArrayList<User>) ob.get(1);
		
		Map<Long, User> MP = new HashMap<Long, User>();

		for (int i = 0; i < APIARRAY.size(); i++)
			MP.put(APIARRAY.get(i).uid, APIARRAY.get(i));
		
		
		// Merges rather than replaces, so users from earlier pages stay available to their rows.
		ListOfUser.putAll(MP);
		
		// The else pairs with the size check: an empty batch calls listIsEnd, while a null batch
		// neither adds rows nor ends paging.
		if (MM != null)
			if (MM.size() != 0){
				ListOfMessage.addAll(MM);
				

		} else
			listIsEnd();
	}

	/**
	 * Works on the adapter actually attached to the RecyclerView, and refreshes it only when
	 * addReplaceToAdapter reports a change.
	 */
	protected void ApplyAddLoading() {
		
		RecyclerUserDialogAdapter MA = (RecyclerUserDialogAdapter) mRecyclerView.getAdapter();
		
		if (MA != null)
		if (MA.addReplaceToAdapter(ListOfUser, ListOfMessage))
		MA.notifyDataSetChanged();
		
	}
	


	/**
	 * Clears the messages first, searches up to 100 matches, then fetches a profile for each
	 * match's uid. If the search returns null the list stays empty and ApplySearch shows the
	 * not-found view. If profiles are null, an empty adapter with the not-found text is attached
	 * here.
	 */
	protected void SearchLoadInThread(String q) throws KException, IOException, JSONException {
		
		this.q = q;
			
			ListOfMessage.clear();
			
			ArrayList<Message> MM = ManagerAPI.api(getActivity()).searchMessages(
					q,
					0,
					100);

			if (MM != null){

			ArrayList<String> LL = new ArrayList<String>();

			for (int i = 0; i < MM.size(); i++)
				LL.add("" + MM.get(i).uid);

			ArrayList<User> TMP = ManagerAPI.api(getActivity()).getProfiles(LL,
					"photo_50,photo_big,online,last_seen,photo_100,photo_200", "");

			if (TMP != null) {

				ArrayList<User> MUA = new ArrayList<User>(TMP);
				Map<Long, User> MP = new HashMap<Long, User>();

				for (int i = 0; i < MUA.size(); i++)
					MP.put(MUA.get(i).uid, MUA.get(i));
				
				ListOfUser = new HashMap<Long, User>(MP);
				if (MM != null)
				ListOfMessage = new ArrayList<Message>(MM);
				
				search_adapter = true;
				
			} 
			
				else{
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						if (MA == null){
							MA = new RecyclerUserDialogAdapter(getActivity(),
									new ArrayList<Message>(), new HashMap<Long, User>());
						}
						else{
							MA.addReplaceToAdapter(new HashMap<Long, User>(), new ArrayList<Message>());
						}
						
						MA.SetEmptyText(getString(R.string.messages_not_find));
						
						setAdapter(MA);
					
					}
				});
				
				
			}
			
			}
	}

	/**
	 * Empty results get an empty adapter and the not-found empty view; otherwise ApplyLoading
	 * shows them, which also sets the no_dialogs empty text.
	 */
	protected void ApplySearch() {
			if (ListOfMessage.size() == 0) {

				if (MA == null){
					MA = new RecyclerUserDialogAdapter(getActivity(),
							new ArrayList<Message>(), new HashMap<Long, User>());
				}
				else{
					MA.addReplaceToAdapter(new HashMap<Long, User>(), new ArrayList<Message>());
				}


				setEmptyView(lib.getEmptyTextView(getActivity(), getString(R.string.messages_not_find)));
				
				
				setAdapter(MA);

			} else {
				
				ApplyLoading();

			}
	
	}
	
	
	

	/**
	 * The error hooks only hide the progress indicator, leaving the lists and adapter as they
	 * were.
	 */
	protected void ErrorSearchItems(){
		showProgress(false);
	}
	
	protected void ErrorLoadingItems(){
		showProgress(false);
	}
	
	protected void ErrorAddLoadingItems(){
		showProgress(false);
	}
	

	
	 /**
	  * Shown with the create-chat icon only when user_open, otherwise hidden. A tap sends event 24
	  * before opening the picker, and the dialog's dismiss listener later sends 25.
	  */
	 protected void initFlyButton(){
			
		   	FlyButton LB = (FlyButton) aQuery.id(R.id.RootImage).getView();
	    	LB.setVisibility(View.VISIBLE);
	    	
	    	if (user_open)
	    	LB.SetImageRes(lib.getIntFromTheme(getActivity(), R.attr.ic_create_chat), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
				   	
			    	RecipientsManager.getInstance().SendToRecipient(24, null);

					
					DialogNewChat();
				}
			  });
	    	else LB.setVisibility(View.INVISIBLE);
	    }
	
	
	/**
	 * Tints the three header icons with head_text_color. Search and create are hidden when the
	 * list is not user-opened; otherwise the manual update button is hidden.
	 */
	protected void initTopBarButtons() {
		
		ImageButton ib = (ImageButton) aQuery.id(R.id.dialog_searching).getView();
		ib.setImageDrawable(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_search), R.attr.head_text_color));
		
		 ib = (ImageButton) aQuery.id(R.id.message_update).getView();
		ib.setImageDrawable(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_update_butt), R.attr.head_text_color));
		
		ib = (ImageButton) aQuery.id(R.id.dialog_create).getView();
		ib.setImageDrawable(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_create_chat), R.attr.head_text_color));

		
		if (!user_open) {
			aQuery.id(R.id.dialog_searching).gone();
			aQuery.id(R.id.dialog_searching).enabled(false);
			aQuery.id(R.id.dialog_create).gone();
			aQuery.id(R.id.dialog_create).enabled(false);
			
			UserDialogAdapter.global_anim = false;
		}
		else{
			aQuery.id(R.id.message_update).gone();
			aQuery.id(R.id.message_update).enabled(false);
			UserDialogAdapter.global_anim = true;
		}
		// Reg here subscribes this fragment to send() events, and onDestroy undoes it with UnReg.
		SetSearch();
		Reg();
		setNewDialogCreate();
		
		aQuery.id(R.id.message_update).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Swaps in an empty adapter so old rows vanish at once; the static MA survives, so
				// ApplyLoading merges the fresh data into it and attaches it again.
				setAdapter(new RecyclerUserDialogAdapter(getActivity(), new ArrayList<Message>(), new HashMap<Long, User>()));
				
				new LoadingThread();
			}
		});
		
		
	}

	
	
	/**
	 * dialog_create is hidden here whatever user_open is, but it still gets a click handler that
	 * opens the picker.
	 */
	private void setNewDialogCreate() {
		aQuery.id(R.id.dialog_create).gone();

		aQuery.id(R.id.dialog_create).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				DialogNewChat();
			}
		});

	}
	
	
	
	/**
	 * Opens a friend picker: friends load on a worker thread behind a loading indicator. Checking
	 * one friend opens a direct dialog, and checking two or more creates a conference chat. Event
	 * 25 is sent on every dismissal.
	 */
	private void DialogNewChat(){
		
	    final Dialog dialog = lib.GetCenterDialog(getActivity(), true, 0);
	    dialog.setContentView(R.layout.dialog_albums_pick);
	    
	    dialog.getWindow().setWindowAnimations(R.style.FadeDialogAnimation);

	    final View vi = dialog.findViewById(R.id.root);


	    final AQuery aq = new AQuery(vi);
	    final View loadView = (View) dialog.findViewById(R.id.dialog_albums_loadindic);
	    loadView.setVisibility(View.VISIBLE);
	    final View titleView = (View) dialog.findViewById(R.id.dialog_album_title_lay);
	    titleView.setVisibility(View.GONE);
	    final ListView AList = (ListView) dialog.findViewById(R.id.dialog_album_list);
	    final ImageButton Search = (ImageButton) dialog.findViewById(R.id.pick_search);
	    Search.setVisibility(View.VISIBLE);
	    final Button chatCreate = (Button) dialog.findViewById(R.id.chat_creator);
	    
	    
	    TextView title = (TextView) dialog.findViewById(R.id.dialog_album_title);
	    title.setText(getString(R.string.home_panel_friends));
	    TextView load_title = (TextView) dialog.findViewById(R.id.picker_title);
	    load_title.setText(getString(R.string.friends_loading));
	    
	    
	    
	    // getFriends is a network call, so it runs off the UI thread. If it returns null the
	    // loading indicator stays shown, and any of the four caught exceptions dismisses the
	    // dialog.
	    Thread TH	 = new Thread()
	    {
	    	public void run(){
	    		
		    	try {
					final ArrayList<User> AU = ManagerAPI.api(getActivity()).getFriends(0, null, null);
		    	    if (AU != null)
		    	    getActivity().runOnUiThread(new Runnable(){
			    	    	

						public void run() {
		    	
                    final user_list_adapter ula = new user_list_adapter(getActivity(), AU, chatCreate);
		    	    ula.CheckList();	
					ula.DissableListners();
		    		AList.setAdapter(ula);
		    		
		    		loadView.setVisibility(View.GONE);	
		    		
		    		ShowSearchFriendDialog(aq, Search, ula, AU);
		    		
		    		
		    		titleView.setVisibility(View.VISIBLE);

		    		chatCreate.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
			    		    final ArrayList<User> au = ula.getCheckedUser();
							// Disabling the button stops a second tap from creating the chat
							// twice; with nobody checked it stays usable.
							v.setEnabled(au.isEmpty());
							
							// Exactly one checked user opens the dialog with that user directly;
							// the chat-creation path needs two or more.
							if (au.size() == 1){
							ActivityMainScreen.openFragmentDialog(au.get(0).uid, au.get(0));
							dialog.dismiss();
							
							}
							else if (au.size() >= 2){
								
								Thread TH = new Thread(){
									
									public void run(){

						    		    // chatCreate takes the uids, titled with the conference
						    		    // string; a null chat id leaves the picker open.
						    		    ArrayList<Long> AL = new ArrayList<Long>();
						    		    for (int i = 0; i < au.size(); i++)
						    		    	AL.add(au.get(i).uid);
						    		    
						    		    
						    		    try {
											final Long Chat_id = ManagerAPI.api(getActivity()).chatCreate(AL, getString(R.string.conference));
											
											if (Chat_id != null)
												getActivity().runOnUiThread(new Runnable(){
													@Override
													public void run() {
														ActivityMainScreen.openFragmentChat(Chat_id);
														dialog.dismiss();										
													}
												});
										} catch (MalformedURLException e) {
											getActivity().runOnUiThread(dialogDim());
											e.printStackTrace();
										} catch (IOException e) {
											getActivity().runOnUiThread(dialogDim());
											e.printStackTrace();
										} catch (JSONException e) {
											getActivity().runOnUiThread(dialogDim());
											e.printStackTrace();
										} catch (KException e) {
											getActivity().runOnUiThread(dialogDim());
											e.printStackTrace();
										}
									
											super.run();
									}
									private Runnable dialogDim() {
										dialog.dismiss();
										return null;
										
									}
								};
								
								
								// Daemon, so a pending chat request does not keep the process
								// alive.
								TH.setDaemon(true);
								TH.start();
					    		    
							}
						}
					});
		    		
		    			
		    	    }

					// Toggles between the title bar and a search bar inside the picker. Searches
					// filter the adapter, and cancel restores the full friend list AU.
					private void ShowSearchFriendDialog(final AQuery aq, ImageButton search,
							final user_list_adapter ula, final ArrayList<User> AU) {
						ImageView cancel = (ImageView) aq.id(R.id.searching_cancel).getView();
						cancel.setImageDrawable(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_delete), R.attr.head_text_color));
						
						
						ImageView ok = (ImageView) aq.id(R.id.searching_button).getView();
						ok.setImageDrawable(lib.applyColorFilter(getActivity(), lib.getIntFromTheme(getActivity(), R.attr.ic_search), R.attr.head_text_color));
						cancel.setVisibility(View.VISIBLE);
			    		
			    		final EditText text_to_search = aq.id(R.id.searching_edit).getEditText();
				    	text_to_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {


			    			@Override
			    			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    				boolean handled = false;

			    				// && binds tighter than ||, so the Enter branch needs a non-null
			    				// event in ACTION_DOWN; either IME action is enough alone.
			    				if (actionId == EditorInfo.IME_ACTION_SEARCH
			    						|| actionId == EditorInfo.IME_ACTION_DONE
			    					    || event != null && event.getAction() == KeyEvent.ACTION_DOWN
			    						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

			    					String forSearch = aq.id(R.id.searching_edit).getText().toString();

			    					if (forSearch != null) {
			    						if (forSearch.length() != 0) {
			    							
			    							ula.search(forSearch);
			    							
			    							
			    						}
			    					}
			    					// The action counts as handled even for an empty query, so the
			    					// keyboard does not act on it further.
			    					handled = true;

			    				}

			    				return handled;
			    			}
			    		});
				    	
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
								String forSearch = aq.id(R.id.searching_edit).getText().toString();

								if (forSearch != null) {
									if (forSearch.length() != 0) {
										
										
										ula.search(forSearch);
										
										
									}
								}

								
							}
						});
				    	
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
				}

	    		super.run();
	    	}
	    };
	    TH.setDaemon(true);
	    TH.start();
	    
	    // Runs however the dialog closes. The top bar create button opens the picker without
	    // sending 24, so only 25 is sent on that path.
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				
				RecipientsManager.getInstance().SendToRecipient(25, null);
			}
		});
	    
	    dialog.show();
	}
	

	/**
	 * Turns one adapter change into a RecyclerView notification: ADD inserts at position 0, REMOVE
	 * moves oldpos to newpos, and any other state refreshes everything.
	 */
	class JustUpdateList implements Runnable {

		RecyclerUserDialogAdapter.ReplacedMessageNum _rp;

		public JustUpdateList(RecyclerUserDialogAdapter.ReplacedMessageNum rp) {
			super();
			_rp = rp;
		}

		public void run() {

			RecyclerUserDialogAdapter MA = (RecyclerUserDialogAdapter) mRecyclerView.getAdapter();

			if (MA != null)
				if (_rp._state == RecyclerUserDialogAdapter.ReplacedMessageNum.STATE.ADD) {

					MA.notifyItemInserted(0);

				} else if (_rp._state == RecyclerUserDialogAdapter.ReplacedMessageNum.STATE.REMOVE) {
					MA.notifyItemMoved(_rp.oldpos, _rp.newpos);

				} else
					MA.notifyDataSetChanged();
		}

	}
	
	 /**
	  * Paired with onStop: a user-opened list disables the right panel while started and enables
	  * it again on stop.
	  */
	 @Override
	 public void onStart() {

		 if (user_open)
		 ActivityMainScreen.DissActivateRightPanel();
		 
		 super.onStart();
		
	 }
	
	 /**
	  * Unregisters before dropping the shared adapter so no events reach it afterwards; with MA
	  * null, the next initPullObject falls back to the base class.
	  */
	 @Override
	 public void onDestroy() {
		 
		 UnReg();
		 
		 MA = null;
		 
		 super.onDestroy();
	 }
	 
  
	 
	 @Override
	 public void onStop() {

		if (user_open)
		ActivityMainScreen.ActivateRightPanel();
		
		 super.onStop();
		 
	 }
	 
	 
	 /**
	  * Each event type is tested separately. 28 reloads. 22 marks every dialog of the given user
	  * ids as read. 8, 23 and 14 replace a message on the UI thread. 29 removes messages by mid.
	  * After each change ListOfMessage is re-copied from the adapter.
	  */
	 public void send(int type, Object what){
		 if (type == 28)
		 new RecyclerFragment.LoadingThread();
			if (type == 22 && what instanceof Collection){
				ArrayList<Long> USERS = (ArrayList<Long>) what;	

				for (int i = 0; i < USERS.size(); i++){
					
					// Checked on every pass, so the loop stops partway if the list has no visible
					// rows.
					if (mRecyclerView == null || mRecyclerView.getChildCount() == 0) return;
					
					RecyclerUserDialogAdapter MA = (RecyclerUserDialogAdapter) mRecyclerView.getAdapter();
				
					if (MA != null)
					MA.readAllMessages(USERS.get(i));
			
					
					// Keeps ListOfMessage equal to the adapter's rows, so the next page offset and
					// the saved history match the screen.
					ListOfMessage = new ArrayList<Message>(MA._dialogs);
					
					RecyclerUserDialogAdapter.ReplacedMessageNum rp = new RecyclerUserDialogAdapter.ReplacedMessageNum();
					
					if (getActivity() == null) return;
					
					getActivity().runOnUiThread(new RLDialogFragment.JustUpdateList(rp));
				
				}

			}

			if (type == 8 || type == 23) {
				
				
				// Expects a list holding the Message at index 0 and its uid-to-User map at index
				// 1.
				ArrayList<Object> AO = (ArrayList<Object>) what;

				final Message m = (Message)AO.get(0);
				final Map<Long, User> LU = (Map<Long, User>)AO.get(1);

				
				if (mRecyclerView == null || mRecyclerView.getChildCount() == 0) return;
				
				if (getActivity() == null) return;
				
				getActivity().runOnUiThread(new Runnable(){

					public void run() {
					
					RecyclerUserDialogAdapter MA = (RecyclerUserDialogAdapter) mRecyclerView.getAdapter();
					MA.replaceNewMessage(m, LU);
					
					ListOfMessage = new ArrayList<Message>(MA._dialogs);
					// The replaced dialog is shown at the top, so the list scrolls there and the
					// top bar is expanded.
					mRecyclerView.scrollToPosition(0);
					
					if (ATBar != null)
					ATBar.MakeMax();
					
					}});		
				
			}
			
			
			if (type == 29){

					ArrayList<Api.UserMessage> AO = (ArrayList<Api.UserMessage>) what;

				
				RecyclerUserDialogAdapter MA = (RecyclerUserDialogAdapter) mRecyclerView.getAdapter();
				

				
				// Removal runs on the calling thread; only the copy back into ListOfMessage is
				// posted to the UI thread.
				if (AO != null)
				for (int i = 0; i < AO.size(); i++)
				if (MA.removeByMid(AO.get(i))){
				}
				
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						
						RecyclerUserDialogAdapter MA = (RecyclerUserDialogAdapter) mRecyclerView.getAdapter();
						
						if (MA != null)
						if (MA._dialogs != null)
						ListOfMessage = new ArrayList<Message>(MA._dialogs);
						
						
					}
				});
			
			}
			
			if (type == 14){

				ArrayList<Object> AO = (ArrayList<Object>) what;



				final Message m = (Message) AO.get(0);
				final User u = (User) AO.get(1);

				// replaceNewMessage takes a map, so the single User is wrapped under its uid.
				final Map<Long, User> MU = new HashMap<Long, User>();
				MU.put(u.uid, u);

				if (mRecyclerView == null || mRecyclerView.getChildCount() == 0) return;
				
				
				if (getActivity() == null) return;
				
				 getActivity().runOnUiThread(new Runnable(){

					public void run() {
					
					RecyclerUserDialogAdapter MA = (RecyclerUserDialogAdapter) mRecyclerView.getAdapter();
					
					MA.replaceNewMessage(m, MU);
					ListOfMessage = new ArrayList<Message>(MA._dialogs);}});		
					
			

			}

	}
	
	 
	  public void Reg(){
		    
		    RecipientsManager.getInstance().RegisterRecipient(this);
	    } 
	    
		    
	    public void UnReg(){
	    	    RecipientsManager.getInstance().UnRegisterRecipient(this);
		    }
		    
		 
		    
		    /**
		     * The search button opens the top bar search and wires its field; close hides it and
		     * closes the keyboard.
		     */
		    private void SetSearch() {
				
				
				aQuery.id(R.id.dialog_searching).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ATBar.SearchVisible(true, true);
						ActivateSearchHead();
					}
				});
				
				aQuery.id(R.id.dialog_search_close).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ATBar.SearchVisible(false, true);	
						ActivityMainScreen.CloseKeyboard(getActivity());
					}
				});
			}
			
			/**
			 * Unlike the picker, only IME_ACTION_DONE or the button starts a search; nothing is
			 * wired if either view is missing.
			 */
			@Override
			protected void ActivateSearchHead() {
		        final EditText text_to_search = aQuery.id(R.id.dialog_search_edit).getEditText();
		    	ImageButton btn_search = (ImageButton) aQuery.id(R.id.dialog_search_btn_searching).getView();
		    	
		    	if (btn_search	!= null && text_to_search != null){
		    	
			    	text_to_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {


		    			@Override
		    			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    				boolean handled = false;

		    				if (actionId == EditorInfo.IME_ACTION_DONE) {
				    				Searching(text_to_search);
				    				
				    				handled = true;

		    				}

		    				return handled;
		    			}
		    		});
			    	
			    	btn_search.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
						
							Searching(text_to_search);
							
						}
					});
		    	}
		    			
			}

		    
		
}
