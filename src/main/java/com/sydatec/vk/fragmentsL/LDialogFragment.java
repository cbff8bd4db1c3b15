/*
 * Shows the account's message dialogs in a pull-to-refresh list, filled from saved offline
 * history, from the network API or from a message search. Each worker method (the ones ending in
 * InThread, plus GetFromHistory) fills the static ListOfUser map and ListOfMessage list, and the
 * matching Apply method hands them to the shared static UserDialogAdapter. The fragment registers
 * as a Recipient, so events broadcast through RecipientsManager with types 8, 14, 22, 23 and 28
 * reload the list or patch single rows. A fly button and a top-bar button open a friend picker
 * that opens a chat with one friend or creates a conference with several.
 */
package com.sydatec.vk.fragmentsL;

import android.app.Activity;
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
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.UserDialogAdapter;
import com.sydatec.vk.adapters.user_list_adapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.gui.FlyButton;
import com.sydatec.vk.interfaces.PullFragment;
import com.sydatec.vk.interfaces.Recipient;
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

import vk.api.KException;
import vk.api.Message;
import vk.api.User;

/**
 * The static collections and adapter outlive a single fragment instance, so a re-created fragment
 * can reattach the loaded data in initPullObject instead of fetching it again.
 */
public class LDialogFragment extends PullFragment implements Recipient{
	/**
	 * Shared by every instance; later loads reuse it through addReplaceToAdapter rather than
	 * building a new one.
	 */
	static UserDialogAdapter dialogAdapter; //статический адаптер диалогов
	/**
	 * Keyed by uid. A first load or a search replaces it wholesale, while paging merges new users
	 * in with putAll.
	 */
	public static Map<Long,User> ListOfUser; //Статический список пользователей
	public static ArrayList<Message> ListOfMessage; //Статический список сообщений
	/**
	 * Set false by a normal load and true once a search has found profiles.
	 */
	boolean search_adapter=false;
	/**
	 * True when the fragment serves as the user's dialog view. It decides which buttons are shown
	 * and whether onStart and onStop toggle the main screen's right panel.
	 */
	public boolean user_open = false; //! open is user view 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG="LDialog";
		View vi;
		// A view that still has a parent cannot be added to a new container, so a reused view is
		// detached from its old parent before it is returned.
		if (this.vi!=null) {
			ViewParent parent=this.vi.getParent();
			if (parent instanceof ViewManager) {
				ViewManager p=(ViewManager)parent;
				p.removeView(this.vi);
			}
			vi=this.vi;
		} else {
			// First creation only: 15 is the same count LoadingItemsInThread asks the API for.
			initSize=15;
			Setparams(inflater, R.layout.fragment_dialogs, R.id.dialogList);
			vi=this.vi;
		}
		return vi;
	}

	@Override
	public View initAdapterView() {
		// Inflating needs a context, so a detached fragment gets null instead of a row view.
		if (getActivity()!=null){			
			LayoutInflater lieve=LayoutInflater.from(getActivity());
			View vi = lieve.inflate(R.layout.llay_adapter_message,null);
			return vi;
		} else return null;
	}

	@Override
	public boolean initPullObject() {
		boolean cancel = false;
		// All three statics set means an earlier instance already loaded dialogs, so the adapter
		// is reattached and true is returned; otherwise the base class decides.
		if (ListOfMessage!=null && ListOfUser!=null && dialogAdapter!=null) { 
			setAdapter(dialogAdapter); //seting adapter
			cancel=true;
		} else cancel=super.initPullObject();
		return cancel;
	}

	@Override
	protected boolean GetFromHistory() {
		// With SAVE_HISTORY_MESSAGES off (it defaults to true), nothing is restored and neither
		// static collection is touched.
		if (Settings.getrSet(getActivity(), "SAVE_HISTORY_MESSAGES", true)) {
			ArrayList<User> au=new ArrayList<User>();
			// The cache key is "UserDialogs" plus the account ID, so each account keeps its own
			// history; SaveHistoryInThread writes under the same key.
			if (Settings.getrSet(getActivity(), "SAVE_HISTORY_MESSAGES", true)) //save history in registy
				au = offline_worker.getOfflineUserList(getActivity(),"UserDialogs"+Constants._account.getID(getActivity()));

			// Duplicate uids in the cached list collapse to the last user read.
			ListOfUser = new HashMap<Long,User>();
			for (int i=0;i<au.size();i++)
				ListOfUser.put(au.get(i).uid, au.get(i));
			ListOfMessage=new ArrayList<Message>();

			if (Settings.getrSet(getActivity(), "SAVE_HISTORY_MESSAGES", true)) //save history in registry
				ListOfMessage = offline_worker.getOfflineMessage(getActivity(),"UserDialogs"+Constants._account.getID(getActivity()));
			
			// getActivity is checked again inside the runnable because the fragment can detach
			// before the UI thread gets to run it.
			if (getActivity()!=null) //The main thread should set Adapter
				getActivity().runOnUiThread(new Runnable (){

					@Override
					public void run() {
						if (getActivity()!=null) {
							dialogAdapter=new UserDialogAdapter(getActivity(),
									ListOfMessage,ListOfUser);
							// Only cached data is shown here, so an empty cache displays the
							// load-error text instead of the no-dialogs text.
							dialogAdapter.SetEmptyText(getString(R.string.dialogs_load_error));
							setAdapter(dialogAdapter);
						}
					}
				});
		}
		// Returns false whether history was restored or skipped.
		return false;
	}

	@Override
	protected boolean SaveHistoryInThread() {
		if (Settings.getrSet(getActivity(), "SAVE_HISTORY_MESSAGES", true)) {
			//make history		
			ArrayList<User> au=new ArrayList<User>();
			// saveOfflineMessage takes a list, so the map values are flattened; their order
			// follows HashMap iteration. ListOfUser must be non-null when the setting is on.
			for (Map.Entry<Long, User> entry : ListOfUser.entrySet()) //Получаем пользователей
				au.add(entry.getValue());
			offline_worker.saveOfflineMessage(getActivity(), "UserDialogs"+Constants._account.getID(getActivity()), ListOfMessage, au);
		}
		return false;
	}

	/**
	 * No extra history is loaded: this returns null, and ApplyHistoryLoading ignores its argument.
	 */
	@Override
	 protected Object LoadAdditionHistoryInThread() throws KException,IOException,JSONException {
	
		return null;
	}

	@Override
	protected void ApplyHistoryLoading(Object ident) {
		
	}

	@Override
	protected void LoadingItemsInThread() throws KException, IOException,
			JSONException {
		search_adapter=false; //Выбираем начальный адаптер
		// Fetches the first dialogs from offset 0 together with the listed profile fields. The
		// result holds the messages at index 0 and their users at index 1.
		ArrayList<Object> ob=ManagerAPI.api(getActivity()).getMessagesDialogsWithUsers(0L, 15, "uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50"); //Get dialog message and user dialog				
		ArrayList<Message> MM = (ArrayList<Message>)ob.get(0); //This dialog
		ArrayList<User> APIARRAY = (ArrayList<User>)ob.get(1); //These user	
		Map<Long,User> MP=new HashMap<Long,User>();
		for (int i=0; i < APIARRAY.size(); i++)
			MP.put(APIARRAY.get(i).uid, APIARRAY.get(i));
		ListOfUser=new HashMap<Long,User>(MP); //Making user map
		// A null message list empties both collections, including the users just fetched, so the
		// adapter shows its empty text instead of stale rows.
		if (MM!=null) //set all elements
			ListOfMessage=new ArrayList<Message>(MM);
		else {
			ListOfMessage=new ArrayList<Message>();
			ListOfUser=new HashMap<Long,User>();
		}			
	}

	@Override
	protected void ApplyLoading() {
		if (getActivity()!=null) {
			// Both collections are non-null after a load or search has run; if not, only the
			// refresh indicator is stopped.
			if (ListOfMessage!=null && ListOfUser!=null) { //loading correct
				// The first load builds the adapter; later loads keep the same instance and swap
				// its contents.
				if (dialogAdapter==null) //first loading
					dialogAdapter=new UserDialogAdapter(getActivity(), ListOfMessage,ListOfUser);
				else 
					dialogAdapter.addReplaceToAdapter(ListOfUser,ListOfMessage);
				dialogAdapter.setArrayView(adapterView);
				// The static anim flag stays false while the adapter is attached and the refresh
				// completes, and turns true only afterwards, so this order of steps matters.
				UserDialogAdapter.anim=false; //FIRST ENTRY
				dialogAdapter.SetEmptyText(getString(R.string.no_dialogs)); //Make default texts for empty text view			
				setAdapter(dialogAdapter);
			}
			// Called even when no data was applied, so the pull indicator always stops.
			onRefreshComplete();
			UserDialogAdapter.anim=true; //SECOND ENTRY
		}
	}

	@Override
	protected void AddLoadingItemsInThread() throws KException, IOException,
			JSONException {
		// getCount() includes the list's header and footer views and the adapter's leading row, so
		// subtracting 3 gives the number of dialogs already loaded. With 15 dialogs, getCount() is
		// 18, pos is 15 and the call passes 15 and 35.
		int pos = ((ListView)getRefreshableView()).getCount()-3; 
		// Uses the same profile field list as the first load, starting at the count of dialogs
		// already shown.
		ArrayList<Object> ob=ManagerAPI.api(getActivity()).getMessagesDialogsWithUsers(pos,pos+20,"uid,bdate,online,first_name,sex,last_name,last_seen,photo_200,nickname,photo,photo_100,photo_50");
		ArrayList<Message> MM = (ArrayList<Message>)ob.get(0);
		ArrayList<User> APIARRAY = (ArrayList<User>)ob.get(1);					
		Map<Long,User> MP=new HashMap<Long,User>();
		for (int i=0; i < APIARRAY.size(); i++)
			MP.put(APIARRAY.get(i).uid, APIARRAY.get(i));
		// Existing users with the same uid are overwritten by the fresher profiles. ListOfUser
		// must already exist.
		ListOfUser.putAll(MP); //new list
		// A null page changes nothing, an empty page calls listIsEnd so paging stops, and any
		// other page is appended.
		if (MM!=null) 
			if (MM.size()!=0)
				ListOfMessage.addAll(MM);
			else listIsEnd(); //last element in list
	}

	@Override
	protected void ApplyAddLoading() {
		// The adapter is read from the list view, not from the static field. The list must have
		// header or footer views, so that getAdapter returns a HeaderViewListAdapter wrapping it.
		ListView L = (ListView)getRefreshableView();
		HeaderViewListAdapter MAA = (HeaderViewListAdapter)L.getAdapter();
		UserDialogAdapter dialogAdapter = (UserDialogAdapter)MAA.getWrappedAdapter();
		// notifyDataSetChanged runs only when addReplaceToAdapter reports that it applied a
		// change.
		if (dialogAdapter!=null)
			if (dialogAdapter.addReplaceToAdapter(ListOfUser, ListOfMessage))
				dialogAdapter.notifyDataSetChanged();	
		
	}

	@Override
	protected void SearchLoadInThread(String q) throws KException, IOException,JSONException {	
		// Stores the query in the base class field q.
		this.q=q;
		// Cleared before the request, so a search that fails or finds nothing leaves the list
		// empty, which ApplySearch treats as no result. ListOfMessage must be non-null here.
		ListOfMessage.clear();
		// Asks for up to 100 matching messages from offset 0.
		ArrayList<Message> MM=ManagerAPI.api(getActivity()).searchMessages(q, 0, 100);
		if (MM==null) return;
		ArrayList<String> LL = new ArrayList<String>();
		// Gathers each message's uid as a string, duplicates included, for one getProfiles
		// request.
		for (int i=0; i<MM.size();i++) LL.add(""+MM.get(i).uid);
		final ArrayList<User> TMP = ManagerAPI.api(getActivity()).getProfiles(LL, "photo_50,photo_big,online,last_seen,photo_100,photo_200","");
		if (TMP!=null) {
			ArrayList<User> MUA=new ArrayList<User>(TMP);
			Map<Long,User> MP=new HashMap<Long,User>();
			for (int i=0; i<MUA.size();i++)
				MP.put(MUA.get(i).uid, MUA.get(i));			
			ListOfUser=new HashMap<Long,User>(MP);			
			if (MM!=null)
				ListOfMessage=new ArrayList<Message>(MM);
			search_adapter=true; //search adapter
		} else { // No profiles received: show empty adapter
			// ListOfMessage is still empty at this point, so ApplySearch later lands in its empty
			// branch as well.
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (dialogAdapter==null)
						dialogAdapter = new UserDialogAdapter(getActivity(), new ArrayList<Message>(), new HashMap<Long,User>());
					else dialogAdapter.addReplaceToAdapter(new HashMap<Long,User>(), new ArrayList<Message> ());
					dialogAdapter.SetEmptyText(getString(R.string.messages_not_find));
					setAdapter(dialogAdapter);
				}				
			});
		}
		
	}

	@Override
	protected void ApplySearch() {
		// An empty result empties the adapter and installs a separate empty view from lib with the
		// not-found text. Any other result goes through ApplyLoading, which swaps the adapter
		// contents and sets the no-dialogs text.
		if (ListOfMessage.size()==0) { // empty adapter
			if (dialogAdapter==null)
				dialogAdapter = new UserDialogAdapter(getActivity(), new ArrayList<Message>(), new HashMap<Long,User>());
			else dialogAdapter.addReplaceToAdapter(new HashMap<Long,User>(), new ArrayList<Message> ());
			setEmptyView(lib.getEmptyTextView(getActivity(),getString(R.string.messages_not_find)));
			setAdapter(dialogAdapter);
		} else //all ok
			ApplyLoading();
		
	}

	@Override
	protected void ErrorSearchItems() {
		// Each of the three error hooks only hides the progress view and leaves the collections as
		// they were.
		showProgress(false);		
	}

	@Override
	protected void ErrorLoadingItems() {
		showProgress(false);		
	}

	@Override
	protected void ErrorAddLoadingItems() {
		showProgress(false);		
	}

	@Override
	protected void initFlyButton() {
		FlyButton LB = (FlyButton)aQuery.id(R.id.RootImage).getView();
		LB.setVisibility(View.VISIBLE);
		// Only the user view gets the create-chat action: a click sends event 24 to the
		// recipients, then opens the friend picker. Elsewhere the button is INVISIBLE, so it still
		// takes up its space.
		if (user_open) //open user
			LB.SetImageRes(lib.getIntFromTheme(getActivity(),R.attr.ic_create_chat), 
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RecipientsManager.getInstance().SendToRecipient(24, null); //for flybutton
					DialogNewChat();
				}
			});
		else LB.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initTopBarButtons() {	
		// All three top-bar icons come from theme attributes and are tinted with head_text_color.
		ImageButton ib = (ImageButton)aQuery.id(R.id.dialog_searching).getView();
		ib.setImageDrawable(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(),R.attr.ic_search),R.attr.head_text_color));
		ImageButton ib1 = (ImageButton)aQuery.id(R.id.message_update).getView();
		ib1.setImageDrawable(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(),R.attr.ic_update_butt),R.attr.head_text_color));
		ImageButton ib2 = (ImageButton)aQuery.id(R.id.dialog_create).getView();
		ib2.setImageDrawable(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(),R.attr.ic_create_chat),R.attr.head_text_color));
		
		// The main screen hides and disables search and create but keeps update; the user view
		// hides update instead. The static global_anim follows the same split.
		if (!user_open) { //main screen
			aQuery.id(R.id.dialog_searching).gone();
			aQuery.id(R.id.dialog_searching).enabled(false); //work button	
			aQuery.id(R.id.dialog_create).gone();
			aQuery.id(R.id.dialog_create).enabled(false);
			UserDialogAdapter.global_anim=false;
			
		}
		else {
			aQuery.id(R.id.message_update).gone();
			aQuery.id(R.id.message_update).enabled(false);
			UserDialogAdapter.global_anim=true;
		}
		// SetSearch wires the search bar, Reg subscribes to RecipientsManager (onDestroy undoes
		// this), and setNewDialogCreate wires the create button.
		SetSearch(); //Seting search
		Reg();
		setNewDialogCreate();
		// An empty adapter is set first so the old rows vanish during the reload; ApplyLoading
		// later attaches the static dialogAdapter again.
		aQuery.id(R.id.message_update).clicked(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setAdapter(new UserDialogAdapter(getActivity(), new ArrayList<Message>(), new HashMap<Long,User>())); //make cleaning adpter
				new LoadingThread();			
			}			
		});
	}

	/**
	 * The create button is hidden here in every mode, so in the user view new chats start from the
	 * fly button.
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

	private void DialogNewChat() {
		final Dialog dialog = lib.GetCenterDialog(getActivity(), true,0);
		// The activity is captured here because the worker threads keep using it after getActivity
		// may already return null.
		final Activity activity = getActivity();
	    dialog.setContentView(R.layout.dialog_albums_pick);
	    dialog.getWindow().setWindowAnimations(R.style.FadeDialogAnimation);
	 
	    final View vi = (View)dialog.findViewById(R.id.root);
	    final AQuery aq = new AQuery(vi);
	    final View loadView = (View)dialog.findViewById(R.id.dialog_albums_loadindic);
	    // The loading indicator stays up and the title stays hidden until the friend list arrives.
	    loadView.setVisibility(View.VISIBLE);
	    final View titleView = (View)dialog.findViewById(R.id.dialog_album_title_lay);
	    titleView.setVisibility(View.GONE);	    
	    final ListView AList = (ListView)dialog.findViewById(R.id.dialog_album_list);
	    final ImageButton Search = (ImageButton)dialog.findViewById(R.id.pick_search);	 
	    Search.setVisibility(View.VISIBLE);
	    final Button chatCreate = (Button)dialog.findViewById(R.id.chat_creator);
	    TextView title = (TextView)dialog.findViewById(R.id.dialog_album_title);
	    title.setText(getString(R.string.home_panel_friends));
	    TextView load_title = (TextView)dialog.findViewById(R.id.picker_title);
	    load_title.setText(getString(R.string.friends_loading));
	    // A daemon thread fetches the friends so the network call stays off the UI thread.
	    Thread TH = new Thread () {
	    	public void run() {
				try {
					//Get friend list
					final ArrayList<User> AU=ManagerAPI.api(activity).getFriends(0L, null,null);
					if (AU!=null) {
						activity.runOnUiThread(new Runnable(){
							public void run() {
								if (getActivity()==null) return;
								// The create button is handed to the adapter along with the
								// friends.
								final user_list_adapter ula = new user_list_adapter(getActivity(), AU, chatCreate);
								ula.CheckList();
								ula.DissableListners();
								AList.setAdapter(ula);
								loadView.setVisibility(View.GONE);
								ShowSearchFriendDialog(aq,Search,ula, AU);
								titleView.setVisibility(View.VISIBLE);
								chatCreate.setOnClickListener(new View.OnClickListener() {			
									@Override
									public void onClick(View v) {
										final ArrayList<User> au = ula.getCheckedUser(); //get all checked users
										// With no user checked nothing happens and the button
										// stays usable; otherwise it is disabled against a
										// second tap.
										v.setEnabled(au.isEmpty());
										// One checked friend opens that dialog directly. Two or
										// more create a conference titled with the conference
										// string, and a null chat id leaves the picker open.
										if (au.size()==1) { //Open chat
											ActivityMainScreen.openFragmentDialog(au.get(0).uid, au.get(0));
											dialog.dismiss();
										} else if (au.size()>=2){ //Create chat
											Thread TH = new Thread(){
												public void run() {
													ArrayList<Long> AL = new ArrayList<Long>();															
													for (int i=0; i < au.size();i++) AL.add(au.get(i).uid);
													try {
														final Long Chat_id = ManagerAPI.api(activity).chatCreate(AL, activity.getString(R.string.conference));
														if (Chat_id!=null) { //all OK
															activity.runOnUiThread(new Runnable (){
																public void run() {
																	ActivityMainScreen.openFragmentChat(Chat_id);
																	dialog.dismiss();
																}
															});																	
														}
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
											TH.setDaemon(true);
											TH.start();
										}
									}
								});
							}
							// Wires the picker's search row: the search icon opens it, the text
							// field and search button filter the adapter, and cancel restores the
							// full friend list.
							private void ShowSearchFriendDialog (final AQuery aq,ImageButton search, final user_list_adapter ula, final ArrayList<User>aU) {
								final ImageView cancel=(ImageView) aq.id(R.id.searching_cancel).getView();
								cancel.setImageDrawable(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(),R.attr.ic_delete),R.attr.head_text_color));
								ImageView ok=(ImageView)aq.id(R.id.searching_button).getView();
								ok.setImageDrawable(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(),R.attr.ic_search),R.attr.head_text_color));
								// Set visible
								cancel.setVisibility(View.VISIBLE);
								
								EditText text_to_search = aq.id(R.id.searching_edit).getEditText();
								text_to_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
									public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
										boolean handled =false;
									    // A search or done action, or an Enter key press, starts
									    // the search; an empty query is ignored but the event
									    // still counts as handled.
									    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
									            actionId == EditorInfo.IME_ACTION_DONE ||
									            event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
									            event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
									    	String forSearch=aq.id(R.id.searching_edit).getText().toString();
											if (forSearch!=null) if (forSearch.length()!=0) 
												ula.search(forSearch);
											handled = true;
									    }
									    return handled;
									}
								});
								// Restores the untouched friend list aU and swaps the title row
								// back in place of the search row.
								cancel.setOnClickListener (new View.OnClickListener() {
									public void onClick(View v) {
										ula.SetAdapterForUpdate(aU); //retern
										aq.id(R.id.dialog_album_title_lay).visible();
										aq.id(R.id.pick_search).visible();
										aq.id(R.id.dialog_searching_lay).gone();				
									}
								});
								aq.id(R.id.searching_button).clicked (new View.OnClickListener() {
									public void onClick(View v) {
										String forSearch=aq.id(R.id.searching_edit).getText().toString();
										if (forSearch!=null) if (forSearch.length()!=0)
											ula.search(forSearch);
									}
								});
								// Swaps the title row and search icon for the search row.
								search.setOnClickListener (new View.OnClickListener () {
									public void onClick(View v) {
										aq.id(R.id.dialog_album_title_lay).gone();
										aq.id(R.id.pick_search).gone();
										aq.id(R.id.dialog_searching_lay).visible();				
									}
								});
								
							}});
					}
				} catch (MalformedURLException e) {
					// Any API failure while loading friends closes the picker.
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
	    // As a daemon, this thread does not keep the process alive.
	    TH.setDaemon(true);
	    TH.start();
	    // Set before show, so a dismissal from any path (chat opened, conference created, error or
	    // back) sends event 25.
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				RecipientsManager.getInstance().SendToRecipient(25, null);
						
			}
	    });
	    dialog.show();
	}
	@Override
	public void onStart() {
		// In the user view the right panel is disabled while the fragment is started; onStop
		// enables it again.
		if (user_open)
			ActivityMainScreen.DissActivateRightPanel();
		super.onStart();
	}
	@Override
	public void onDestroy() {
		// Unsubscribes the recipient registered in initTopBarButtons.
		UnReg();
		super.onDestroy();
	}
	@Override
	public void onStop() {
		if (user_open)
			ActivityMainScreen.ActivateRightPanel();
		super.onStop();
	}
	/**
	 * Reads the adapter from the list on each run, so it notifies whichever adapter is attached at
	 * that moment.
	 */
	Runnable JustUpdate = new Runnable(){
		@Override
		public void run() {
			ListView L = (ListView)getRefreshableView();
			HeaderViewListAdapter MAA = (HeaderViewListAdapter)L.getAdapter();
			UserDialogAdapter dialogAdapter = (UserDialogAdapter)MAA.getWrappedAdapter();	
			if (dialogAdapter!=null) dialogAdapter.notifyDataSetChanged();
		}		
	};
	@Override
	public void send(int type, Object what) {
		// Event 28 reloads the whole list.
		if (type==28) new LoadingThread();
		// For event 22, the payload is cast to a list of uids. Each uid's messages are marked
		// read, the static list is copied from the adapter's _dialogs so both match, and a UI
		// refresh is posted for each uid.
		if (type==22 && what instanceof Collection<?>){ // mark messages of these users as read
			ArrayList<Long> USERS=(ArrayList<Long>)what;
			for (int i=0; i < USERS.size(); i++ ) {
				if (getRefreshableView()!=null) {
					ListView L = (ListView)getRefreshableView();
					// A list with no child views returns early, so the event is dropped before any
					// rows exist.
					if(L == null || L.getChildCount() == 0) return;
					HeaderViewListAdapter MAA = (HeaderViewListAdapter)L.getAdapter();
					if (MAA==null) return;
					UserDialogAdapter dialogAdapter = (UserDialogAdapter)MAA.getWrappedAdapter();	
					if (dialogAdapter!=null)
						dialogAdapter.readAllMessages(USERS.get(i));
					ListOfMessage = new ArrayList<Message>(dialogAdapter._dialogs);
					if (getActivity()==null) return;
					getActivity().runOnUiThread(JustUpdate);
				}
			}			
		}
		// For events 8 and 23, the payload holds the new Message at index 0 and a uid-to-user map
		// at index 1.
		if (type==8||type==23) {				
				ArrayList<Object> AO = (ArrayList<Object>)what;
				Message m = (Message)AO.get(0);
				Map<Long,User> LU=(Map<Long,User>) AO.get(1);
				if (getRefreshableView()!=null) {
					ListView L = (ListView)getRefreshableView();
					if(L == null || L.getChildCount() == 0) return;
					HeaderViewListAdapter MAA = (HeaderViewListAdapter)L.getAdapter();
					if (MAA==null) return;
					UserDialogAdapter dialogAdapter = (UserDialogAdapter)MAA.getWrappedAdapter();	
					if (dialogAdapter!=null)
						dialogAdapter.replaceNewMessage(m,LU);
					ListOfMessage = new ArrayList<Message>(dialogAdapter._dialogs);
					if (getActivity()==null) return;
					getActivity().runOnUiThread(JustUpdate);
				}	
		}
		// For event 14, the payload holds a Message and a single User, and the user is wrapped in
		// a map so the same replaceNewMessage call applies.
		if (type==14) {
			ArrayList<Object> AO=(ArrayList<Object>)what;
			Message m=(Message)AO.get(0);
			final User u=(User)AO.get(1);
			Map<Long,User> MU=new HashMap<Long,User>();
			MU.put(u.uid, u);			
			if (getRefreshableView()!=null) {
				ListView L = (ListView)getRefreshableView();
				if(L == null || L.getChildCount() == 0) return;
				HeaderViewListAdapter MAA = (HeaderViewListAdapter)L.getAdapter();
				if (MAA==null) return;
				UserDialogAdapter dialogAdapter = (UserDialogAdapter)MAA.getWrappedAdapter();
				if (dialogAdapter!=null)
					dialogAdapter.replaceNewMessage(m, MU);
				ListOfMessage = new ArrayList<Message>(dialogAdapter._dialogs);
				if (getActivity()==null) return;
				getActivity().runOnUiThread(JustUpdate);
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
	private void SetSearch() {
		aQuery.id(R.id.dialog_searching).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the search head, then ActivateSearchHead attaches its listeners.
				ATBar.SearchVisible(true,true);
				ActivateSearchHead();
			
			}
		});
		aQuery.id(R.id.dialog_search_close).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ATBar.SearchVisible(false,true);
				// Closing the search also hides the soft keyboard.
				ActivityMainScreen.CloseKeyboard(getActivity());
				
			}
		});
		
	}

	@Override
	protected void ActivateSearchHead() {
		final EditText text_to_search = aQuery.id(R.id.dialog_search_edit).getEditText();
		ImageButton btn_search = (ImageButton)aQuery.id(R.id.dialog_search_btn_searching).getView();
		// Listeners are attached only when both views exist in the current layout.
		if (btn_search!=null && text_to_search!=null) {
			text_to_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled =false;					
				    // Only IME_ACTION_DONE starts a search here, unlike the friend picker, which
				    // also reacts to the search action and Enter.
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
		
	
};
