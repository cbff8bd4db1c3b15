/*
 * Lists the account's notifications from the last 62 days. Creating the view cancels the system
 * notification with id 0. LoadingItemsInThread fetches the notifications into gnf and then clears
 * the unread counter on the server. ApplyLoading signals a recipient through RecipientsManager and
 * shows gnf in a News_otvet adapter. This fragment does no paging or search, so those hooks are
 * empty.
 */
package com.sydatec.vk.fragmentsL;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.News_otvet;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.interfaces.PullFragment;
import com.sydatec.vk.lib.RecipientsManager;

import java.io.IOException;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;
import vk.api.Notifications;

public class LFragmentNewsResponse extends PullFragment {

	Long uid = 0L;
	Notifications gnf = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		TAG = "LNewsResponse";
		((NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE))
		  .cancel(0);

		// Unlike the other fragments, this one has no reuse branch, so the view is built again by
		// Setparams on every call.
		Setparams(inflater, R.layout.fragment_news_coment_respon, R.id.newsList);
		return vi;
	}



	@Override
	protected void ActivateSearchHead() {
	}

	@Override
	protected boolean GetFromHistory() {
		return false;
	}
	@Override
	protected boolean SaveHistoryInThread() {
		return false;
	}
	@Override
	protected Object LoadAdditionHistoryInThread() throws KException,IOException, JSONException {
		return null;
	}
	@Override
	protected void ApplyHistoryLoading(Object ident) {
	}
	@Override
	protected void LoadingItemsInThread() throws KException, IOException,
			JSONException {
		// notifications of the last 62 days
		Long date = System.currentTimeMillis()/1000 - 5356800;
		// The fragment may be detached while the background load runs. In that case no request is
		// made and gnf keeps its previous value, which is null on the first load.
		if(getActivity()!=null)
		{
			Notifications nf = ManagerAPI.api(getActivity()).getNotifications(null, date, -1L, 0, 100, null);
			gnf = nf;
			// The unread reset runs only after the fetch returns. If getNotifications throws, the
			// counter is left untouched.
			ManagerAPI.api(getActivity()).resetUnreadNotifications();
		}
	}
	@Override
	protected void ApplyLoading() {
		RecipientsManager.getInstance().SendToRecipient(9, 0);
		setAdapter(new News_otvet(getActivity(),uid,gnf));
	}
	@Override
	protected void AddLoadingItemsInThread() throws KException, IOException,
			JSONException {
	}
	@Override
	protected void ApplyAddLoading() {

	}
	@Override
	protected void SearchLoadInThread(String q) throws KException, IOException,
			JSONException {
	}
	@Override
	protected void ApplySearch() {
	}
	@Override
	protected void ErrorSearchItems() {
	}
	@Override
	protected void ErrorLoadingItems() {
		// An empty Notifications object lets the adapter be set even though nothing loaded. The
		// error then appears through the empty view, which is set before the adapter.
		Notifications nf = new Notifications();

		News_otvet NA = new News_otvet(getActivity(), uid, nf);
	     TextView txt = new TextView(getActivity());
	     txt.setText(getString(R.string.responce_load_error));
	     txt.setGravity(Gravity.CENTER);
	     txt.setPadding(40, 40, 40, 40);
	     setEmptyView(txt);
	     setAdapter(NA);
	}
	@Override
	protected void ErrorAddLoadingItems() {
	}
	@Override
	protected void initFlyButton() {
	}
	@Override
	protected void initTopBarButtons() {
		// The same two-header cap as in the comments list, so repeated top-bar setup adds the
		// empty header at most once more.
		if(((ListView)getRefreshableView()).getHeaderViewsCount()<2)
			((ListView)getRefreshableView()).addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.empty_header, null));
		aQuery.id(R.id.head_text).text(R.string.home_panel_response);
	}
}
