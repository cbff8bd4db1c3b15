/*
 * Fills its whole view with a pull-to-refresh list of the account's favourite links.
 * FavoriteFriendsload fetches the first 50 links on a daemon thread and sets a LinkAdapter.
 * moreLoad, which runs when the last row becomes visible, fetches the next 50 from an offset equal
 * to the current count and appends them. The work flag allows only one moreLoad at a time. Tapping
 * a row opens that link's url through an ACTION_VIEW intent.
 */
package com.sydatec.vk.simple.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.lib.ThrederImage;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Link;

public class FavoriteLink extends Fragment {
	PullToRefreshListView LinkGrid;
	/**
	 * Guards moreLoad only. It is set after the thread starts and cleared on the UI thread once an
	 * append or a failure has been handled.
	 */
	Boolean work = false;

	public static Fragment newInstance() {
		FavoriteLink fragment = new FavoriteLink();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinkGrid = new PullToRefreshListView(getActivity());
		LinkGrid.setEmptyView(LayoutInflater.from(getActivity()).inflate(
				R.layout.xml_line_progress, null));
		LinkGrid.setMode(PullToRefreshBase.Mode.DISABLED);
		LinkGrid.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				new moreLoad();
			}
		});
		// Starts unconditionally; this thread has no guard flag.
		new FavoriteFriendsload();
		return LinkGrid;
	}

	public class FavoriteFriendsload extends Thread {
		public FavoriteFriendsload() {
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				if (getActivity() == null)
					return;
				final ArrayList<Link> AU = ManagerAPI.api(getActivity())
						.getFaveLinks(50, 0);
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LinkGrid.setAdapter(new LinkAdapter(getActivity(), AU));
					}
				});
			} catch (Exception e) {
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
			super.run();
		}

	}

	public class moreLoad extends Thread {
		public moreLoad() {
			if (work == false) {
				setDaemon(true);
				start();
				work = true;
			}
		}

		@Override
		public void run() {
			try {
				if (LinkGrid == null || LinkGrid.getRefreshableView() == null)
					return;
				// The cast relies on the ListView wrapping the adapter in a HeaderViewListAdapter.
				// Counting the wrapped LinkAdapter leaves header rows out.
				final HeaderViewListAdapter ha = (HeaderViewListAdapter) LinkGrid
						.getRefreshableView().getAdapter();
				int count = ha.getWrappedAdapter().getCount();
				// A first page under 40 links is taken as meaning there are no more, so no request
				// is made. For example, 30 links stop paging here.
				if (count < 40)
					return;

				if (getActivity() == null)
					return;
				// With 50 links shown, this asks for up to 50 more starting at offset 50.
				final ArrayList<Link> AU = ManagerAPI.api(getActivity())
						.getFaveLinks(50, count);
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LinkAdapter fa = (LinkAdapter) ha.getWrappedAdapter();
						fa.addMore(AU);
						work = false;
					}
				});
			} catch (Exception e) {
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null)
							work = false;
					}
				});
			}
			super.run();
		}

	}
	

	public class LinkAdapter extends BaseAdapter {
		ArrayList<Link> Alink;
		Activity _Activity;
		LayoutInflater _Inflater;

		public LinkAdapter(FragmentActivity activity, ArrayList<Link> aU) {
			// Copies the list, so later addMore calls do not change the caller's list.
			Alink = new ArrayList<Link>(aU);
			_Activity = activity;
			_Inflater = LayoutInflater.from(_Activity);
		}

		@Override
		public int getCount() {
			return Alink.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (vi == null) {
				vi = _Inflater.inflate(R.layout.adapter_link, null);
			}
			AQuery aq = new AQuery(vi);

			final Link l = Alink.get(position);
			ThrederImage.SetThreadmage(getActivity(), aq.id(R.id.FavLink)
					.getImageView(), l.getPhoto(), false, false);
			aq.id(R.id.FavTitle).text(l.title);

			aq.id(R.id.FavDesc).text(l.description);
			
			// The click opens the link's url through an ACTION_VIEW intent started by the
			// fragment.
			vi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri address = Uri.parse(l.url);
					Intent openlink = new Intent(Intent.ACTION_VIEW, address);
					startActivity(openlink);
				}
			});
			
			return vi;
		}

		/**
		 * Appends the new links and notifies the list, which then redraws with the extra rows.
		 */
		public void addMore(ArrayList<Link> aU) {
			Alink.addAll(aU);
			notifyDataSetChanged();
		}

	}

}
