/*
 * Lists comments from the news feed, with paging. LoadingItemsInThread fetches the first batch
 * into gnf, and ApplyLoading wraps it in a NewsCommentAdapter. For each further page,
 * AddLoadingItemsInThread fetches the next batch into gnf using the adapter's count and the date
 * of the last loaded item, and ApplyAddLoading appends it. The uid field stays 0 in this class and
 * is passed to every adapter.
 */
package com.sydatec.vk.fragmentsL;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.ListView;

import com.sydatec.vk.adapters.NewsCommentAdapter;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.interfaces.PullFragment;

import java.io.IOException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;
import vk.api.Newsfeed;

public class LFragmentNewsComment extends PullFragment{

	Long uid = 0L;
	Newsfeed gnf = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		TAG = "LNewsComment";
		// A view built earlier is detached from its old parent and reused, because a View cannot
		// be added to a second parent.
		if(vi!=null){
			ViewParent parent = vi.getParent();
		    if (parent instanceof ViewManager) {
		        ViewManager viewManager = (ViewManager) parent;
		        viewManager.removeView(vi);
		    }
		    return vi;
		}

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
		gnf = ManagerAPI.api(getActivity()).getNewsComments(15l,0L,0L,-1L,null);
	}
	@Override
	protected void ApplyLoading() {
		setAdapter(new NewsCommentAdapter(getActivity(),uid,gnf));
	}
	@Override
	protected void AddLoadingItemsInThread() throws KException, IOException,
			JSONException {

		// Requires the previous batch in gnf to have at least one item, because its last item's
		// date anchors the next request.
		long date = gnf.items.get(gnf.items.size()-1).date;
		NewsCommentAdapter MA = (NewsCommentAdapter) getAdapter();
		// start 31 days before the last loaded item
		Newsfeed nf = ManagerAPI.api(getActivity()).getNewsComments(15+MA.getCount(),MA.getCount(),date-2678400L,-1L,null);
		// Replacing gnf with only the new batch lets ApplyAddLoading append just that batch, and
		// the next page reads its date from this batch.
		gnf = nf;
	}
	@Override
	protected void ApplyAddLoading() {
		NewsCommentAdapter MA = (NewsCommentAdapter) getAdapter();
		MA.addNews(gnf);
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
		// An empty feed with non-null lists gives the adapter something to hold, and the adapter's
		// own empty text then shows the error.
		Newsfeed nf = new Newsfeed();
		nf.groups = new ArrayList<>();
		nf.items = new ArrayList<>();
		nf.profiles = new ArrayList<>();
		NewsCommentAdapter NA = new NewsCommentAdapter(getActivity(), uid, nf);
		NA.setEmptyText(getString(R.string.comment_load_error));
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
		// Capping the count at two keeps repeated calls from stacking extra empty headers on the
		// list.
		if(((ListView)getRefreshableView()).getHeaderViewsCount()<2)
			((ListView)getRefreshableView()).addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.empty_header, null));
	}
}
