/*
 * Shows an audio track list whose source is chosen by WorkWithCache: 0 loads a user's or group's
 * audio, 1 popular tracks, 2 recommendations, and 3 the cached list, which is read at once without
 * a network load. Loading and search hooks from PullFragment run in two steps: the InThread
 * methods fill AudioArray, then the Apply methods hand that array to SetGlobal. SetGlobal builds a
 * fresh Tracklist_adapter for each result and registers it with RecipientsManager, unregistering
 * the old adapter first. When uid is null the fragment shows the user's own list and can fill it
 * from AudioService.PlayArray.
 */
package com.sydatec.vk.fragmentsL;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.Tracklist_adapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.gui.audio_manager;
import com.sydatec.vk.interfaces.PullFragment;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;
import com.sydatec.vk.service.AudioService;

import java.io.IOException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Audio;
import vk.api.AudioAlbum;
import vk.api.KException;

public class LAudioFragment extends PullFragment {
	
	public Long uid = 0L;
	Long al_id = 0L;
	public ArrayList<Audio> AudioArray = new ArrayList<Audio>();
	public ArrayList<AudioAlbum> AlbumsArray = new ArrayList<AudioAlbum>();
	boolean isGroup = false;
	int WorkWithCache=0;
	
	
	@Override
	protected  void initFlyButton(){}
	
	
	
	@Override
	public void onDestroy() {  	
		// Clearing the cached root view makes the next onCreateView inflate a new layout instead
		// of reusing one tied to the destroyed fragment.
		vi=null;
		super.onDestroy();
	}
	
	/**
	 * Создаем вьюшки
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TAG = "LAudio";
		// A retained root view is detached from its previous parent before it is returned, because
		// Android will not add a view that still has a parent.
		if (vi != null) {
			ViewParent parent = vi.getParent();
			if (parent instanceof ViewManager) {
				ViewManager parnt = (ViewManager) parent;
				parnt.removeView(vi);
			}
			return vi;
		}
			
		Bundle bundle;
		// Saved state is used only if it holds "uid"; otherwise the fragment arguments are used,
		// and then the activity's intent extras.
		if(savedInstanceState!=null && savedInstanceState.containsKey("uid"))
		{
			bundle=savedInstanceState;
		}
		else
		{
			if(getArguments()!=null)
			{
				bundle = getArguments();
			}
			else
			{
				bundle=getActivity().getIntent().getExtras();
			}
		}
		
		
		if (bundle != null) {
			// A missing "uid" key sets uid to null, which the rest of the class treats as the
			// user's own list, for example GetFromHistory and the audio_manager.saveMyAudioList
			// check.
			if (bundle.containsKey("uid"))
				uid = bundle.getLong("uid");
			else
				uid = null;
			isGroup= bundle.getBoolean("isGroup");
		}

		Setparams(inflater, R.layout.fragment_audio, R.id.audioList);		
		
		
		
		return vi;
	}

    
	Tracklist_adapter glogal;
	@Override
	protected void ActivateSearchHead() {
		aQuery.id(R.id.dialog_search_close).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ATBar.SearchVisible(false, true);	
				ActivityMainScreen.CloseKeyboard(getActivity());
				
			}
		}
		);
		
		
		final EditText text_to_search =  aQuery.id(R.id.dialog_search_edit).getEditText();
		final ImageButton btn_search = (ImageButton) aQuery.id(R.id.dialog_search_btn_searching).getView();
		if(btn_search!=null&&text_to_search!=null){
			
			
			// Both the keyboard's Done action and the search button call Searching with the same
			// EditText.
			text_to_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							Searching(text_to_search);
							handled=true;
						}
					// Only IME_ACTION_DONE is reported as handled, so other editor actions keep
					// their default behaviour.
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
	
	
	 @Override
	 protected boolean GetFromHistory(){
		 // For the user's own list, the tracks come from AudioService.PlayArray, copied into a new
		 // list so later changes to AudioArray do not touch the service's list.
		 if(uid == null) // ЕСЛИ СВОИ ТО ДЕЛАЕМ БЫСТРО
			{
	    		AudioArray = new ArrayList<Audio>(AudioService.PlayArray);
	    		SetGlobal(AudioArray,false);
	    		onRefreshComplete();
	    		return true;
			}
		 return false;
	 }
	 
	 @Override
	 protected boolean SaveHistoryInThread(){
		 return false;
	 }

 
	 @Override
	 protected Object LoadAdditionHistoryInThread() throws KException, IOException, JSONException
	 {
		return null;
	 }
	 
    
    @Override
    protected void ApplyHistoryLoading(Object ident){
    	
    }
    
    
	@Override
	protected void LoadingItemsInThread() throws KException, IOException, JSONException {   
		// WorkWithCache is set by the menu in initTopBarButtons before a reload; 0 and 3 both fall
		// through to the user or group list here.
		if(WorkWithCache==1)
		{
			AudioArray = ManagerAPI.api(getActivity()).getAudioPopular();
		}
		else
		if(WorkWithCache==2)
		{
			AudioArray = ManagerAPI.api(getActivity()).getAudioRecommendations();
		}
		else
		{	
			ArrayList<Long> exlude = new ArrayList<Long>();
			ArrayList<Audio> audio;
			// For a group, uid is passed as the second argument of getAudio; for a user, it is the
			// first.
			if (isGroup)
				audio = ManagerAPI.api(getActivity()).getAudio(0L, uid, al_id, exlude);
			else
				audio = ManagerAPI.api(getActivity()).getAudio(uid, 0L, al_id, exlude);
	
			AudioArray = new ArrayList<Audio>(audio);
			// Lists that belong to the current account are stored through
			// audio_manager.saveMyAudioList: uid null, 0, or equal to the account ID.
			if (uid == null || uid.longValue() == Constants._account.getID(getActivity()) || uid == 0)
				audio_manager.saveMyAudioList(getActivity(), AudioArray);
		}   
	}

	@Override
	protected void ApplyLoading(){	
		// After a reload started while the cached list (3) was shown, the own list is loaded, so
		// the title is reset to the first menu entry.
		if(WorkWithCache==3 && getActivity() != null)
		{
			String[] params = getActivity().getResources().getStringArray(R.array.audio_list);
			aQuery.id(R.id.audio_title).text(params[0]);
		}
		SetGlobal(AudioArray,false);
		
		
		if (getActivity() != null)
			setEmptyView(lib.getEmptyTextView(getActivity(), getResources().getString(R.string.audio_empty_text)));
	}
	
	@Override
	protected void AddLoadingItemsInThread() throws KException, IOException, JSONException {
	
	}
	
	@Override
	protected void ApplyAddLoading(){	
		
	}

	////////////////////////////////поиск

	
	 @Override
	protected void SearchLoadInThread(final String q) throws KException, IOException, JSONException {
		 final ArrayList<Audio> array = ManagerAPI.api(getActivity()).searchAudio(q, "2", "0", 200L, 0L);
		 AudioArray = new ArrayList<Audio>(array);
	}
	    

	@Override
	protected void ApplySearch(){
		SetGlobal(AudioArray, true);
		// The empty text shows the query, for example the request text, then q, then the not-found
		// text.
		setEmptyView(lib.getEmptyTextView(getActivity(), getResources().getString(R.string.audio_po_req) + " " + q + " " + getResources().getString(R.string.audio_po_no_found)));
	}

	
    @Override
    protected void ErrorSearchItems(){
    	
    }
	

	@Override
	protected void ErrorLoadingItems(){
		// Runs the error view through runOnUiThread because setEmptyView changes views.
		Activity act = getActivity();
		if (act != null)
			act.runOnUiThread(error);
	}
	
    Runnable error = new Runnable(){
		@Override
		public void run() {
			// getActivity is checked again because the fragment may detach before the posted
			// Runnable runs.
			if (getActivity() != null)
				setEmptyView(lib.getEmptyTextView(getActivity(),
						getResources().getString(R.string.audio_error)));
		}
    };
	
	@Override
	protected void ErrorAddLoadingItems(){
	}
   
	@Override
	protected void initTopBarButtons() {
		aQuery.id(R.id.audio_search).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_search), R.attr.head_text_color));
		
		View view  = LayoutInflater.from(getActivity()).inflate(R.layout.empty_header, null);
		// The empty header is added only while there are fewer than two headers, so repeated calls
		// do not stack headers.
		if (((ListView)getRefreshableView()).getHeaderViewsCount()<2)
			((ListView)getRefreshableView()).addHeaderView(view);
		
		aQuery.id(R.id.audio_clicker).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());	
				builder.setCustomTitle(null).setItems(R.array.audio_list, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						setEmptyView(null);
						String[] params = getActivity().getResources().getStringArray(R.array.audio_list);
						aQuery.id(R.id.audio_title).text(params[which]);
						// The chosen index selects the source read by LoadingItemsInThread,
						// SetGlobal and ApplyLoading.
						WorkWithCache = which;
						switch(which) {
						case 0:
			

							break;					
						case 1:
							break;
						case 2:
							break;
						case 3:
							
							AudioArray = audio_manager.getChachedAudio(getActivity());
							if(glogal==null)
								glogal = new Tracklist_adapter(getActivity(), AudioArray,false);
							SetGlobal(AudioArray,false);
							glogal.SetEmptyText("У Вас нет кешированной музыки");

							break;
						}
						// Indexes 0 to 2 need a network load; index 3 was already filled from the
						// cache above.
						if(which<3)
							new LoadingThread();
						dialog.dismiss();	
					}
				});
				Activity act = getActivity();
				Dialog menu=builder.create();
				menu.getWindow().setWindowAnimations(R.style.PopupDialogAnimation);
				WindowManager.LayoutParams wmlp = menu.getWindow().getAttributes();
				// The menu opens at the top right, 48dp below the top, with no background dimming.
				wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
				wmlp.y = lib.DPtoPixel(act, 48);
				wmlp.dimAmount = 0;
				menu.getWindow().setAttributes(wmlp);
				menu.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				menu.show();	
			}
		});
		
		
		aQuery.id(R.id.audio_search).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ATBar.SearchVisible(true, true);
				ActivateSearchHead();//ВОТ ЭТО И ЕСТЬ ПОИСК
			}
		});
	}
	
	

	private void SetGlobal(ArrayList<Audio> AudioArray,boolean search){
		// The previous adapter is unregistered before it is replaced, so RecipientsManager does
		// not keep it registered.
		if (glogal != null)
			RecipientsManager.getInstance().UnRegisterRecipient(glogal);
		if (getActivity() != null){
			// When viewing another user's list, the adapter is always built with search true;
			// popular and recommendations then override this with false.
			if (uid != null && uid != 0 && uid.longValue() != Constants._account.getID(getActivity()))
				search = true;
			if (WorkWithCache==1||WorkWithCache==2)
				search = false;
			glogal = new Tracklist_adapter(getActivity(), AudioArray,search);
			RecipientsManager.getInstance().RegisterRecipient(glogal);
			setAdapter(glogal);
		}
	}
	
}
