/*
 * Shows the documents of owner_id in pages of 20 and lets the user upload a file through a
 * floating button. LoadingItemsInThread fetches the first page and ApplyLoading sets a new
 * AdapterDoc. AddLoadingItemsInThread appends the next page to AD, and ApplyAddLoading passes AD
 * to the existing adapter. Tapping the button starts FileChooser and registers this fragment with
 * RecipientsManager, and an event of type 21 reloads the list and unregisters it.
 */
package com.sydatec.vk.fragmentsL;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;

import br.com.thinkti.android.filechooser.FileChooser;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.AdapterDoc;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.gui.FlyButton;
import com.sydatec.vk.interfaces.PullFragment;
import com.sydatec.vk.interfaces.Recipient;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Document;
import vk.api.KException;

public class LFragmentDoc extends PullFragment implements Recipient{

	public long owner_id = 0;
	ArrayList<Document> AD = new ArrayList<Document>();
	
	@Override
	public void animateHead(){
		// Returns early if the views are not yet set up by Setparams.
		if (aQuery == null)
			return;
		
		FlyButton FB = (FlyButton)aQuery.id(R.id.RootImage).getView();
		// The button animates only while it is active, fading in with an overshoot after a 350 ms
		// delay.
		if(FB!=null&&FB.isActive){
			Animation anim;
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_from_big);
			anim.setInterpolator(new OvershootInterpolator());
			anim.setStartOffset(350);
			FB.setAnimation(anim); //ВОТ НАКОНЕЦ-ТО
			FB.animate();
		}
	}
	
	
	/**
	 * Создаем вьюшки
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TAG = "LDoc";		
		Setparams(inflater, R.layout.fragment_doc_list, R.id.docList);
		aQuery.id(R.id.doc_title).text(getString(R.string.home_panel_docs));
		
		return vi;
	}
	
	@Override
	public void onDestroy() {
		// Unregisters so RecipientsManager does not keep the destroyed fragment after an upload
		// was started but never finished.
		UnReg();
		super.onDestroy();
	}
	public class EmptyException extends Exception{
		private static final long serialVersionUID = 7387058208300258206L;
		public EmptyException(String message) {
			super(message);
		}
	}

	
	@Override
	protected boolean GetFromHistory(){
		return false;
	}
	

	@Override
	protected boolean SaveHistoryInThread(){
		return false;
	}
	
	
	
	 @Override
	protected Object LoadAdditionHistoryInThread()
			throws KException, IOException, JSONException {
		 return null;
	}
    
    @Override
    protected void ApplyHistoryLoading(Object ident){
    	
    }
    

    
	@Override
	protected void LoadingItemsInThread() throws KException, IOException, JSONException {
			AD = ManagerAPI.api(getActivity()).getDocumenst(owner_id,20L,0L);
	}

	@Override protected void ApplyLoading(){	
			AdapterDoc adapt = new AdapterDoc(getActivity(),AD);
			setAdapter(adapt);
	}
	
	@Override
	protected void AddLoadingItemsInThread() throws KException, IOException, JSONException {
			// The offset is the number of items already shown; with 20 items the call is
			// getDocumenst(owner_id, 40, 20).
			int offset=getAdapter().getCount();
			ArrayList<Document> same = ManagerAPI.api(getActivity()).getDocumenst(owner_id,20L+offset,(long)offset);
			AD.addAll(same);
	}
	
	@Override
	protected void ApplyAddLoading(){	
		AdapterDoc adapt=(AdapterDoc)getAdapter();
		adapt.more(AD);
	}

	@Override
	protected void SearchLoadInThread(final String q) throws KException, IOException, JSONException {
		
	}
	    
	@Override
	protected void ApplySearch(){
	
	}

    @Override
    protected void ErrorSearchItems(){
    	
    }
    
	@Override
	protected void ErrorLoadingItems(){
		
		
		
	}
	
	
	@Override
	protected void ErrorAddLoadingItems(){
		
		
	}

	@Override
	protected void ActivateSearchHead(){
		
	}
	

	/**
	 * Событийная модель
	 */
	@Override
	public void send(int type, Object object)
	{
		// An uploaded document was saved (FragmentDocs.uploadDoc): the list loads again once.
		if(type==21)
		{
			new LoadingThread();
			// This pairs with Reg in showChooser, so each chooser launch causes at most one
			// reload.
			UnReg();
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



	@Override
	protected void initFlyButton() {
		FlyButton FB = (FlyButton)aQuery.id(R.id.RootImage).getView();
		if(FB!=null)
		{
			FB.setVisibility(View.VISIBLE);
			FB.SetImageRes(lib.getIntFromTheme(getActivity(), R.attr.ic_upload_file), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showChooser();
				}
			});
		}
	}

	private void showChooser() {
	    Intent intent = new Intent(ActivityMainScreen._instance, FileChooser.class); 
	    ArrayList<String> extensions = new ArrayList<String>();
	    // The chooser is started from the main activity's instance, and Reg runs after the launch
	    // so the upload event of type 21 reaches this fragment.
	    ActivityMainScreen._instance.startActivityForResult(intent, 6384);
	    Reg();
	}



	@Override
	protected void initTopBarButtons() {
		
	}

	
}
