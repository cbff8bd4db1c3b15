/*
 * Shows a pull-to-refresh list of audio tracks for a user or group, or the player's current
 * playlist, together with a search dialog. The uid argument chooses the source: when it is absent
 * the AudioService playlist is shown, otherwise an AudioLoad thread fetches albums and tracks
 * through ManagerAPI and hands them to SetGlobal on the UI thread. SetGlobal swaps the
 * Tracklist_adapter and keeps RecipientsManager registered with the current adapter. Background
 * threads check getActivity() before each UI step, so work that ends after the fragment detaches
 * is dropped, and failures end in the shared error runnable.
 */
package com.sydatec.vk.fragmenst;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sydatec.vk.adapters.Tracklist_adapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.fragmentsL.LAudioFragment;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.gui.audio_manager;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.service.AudioService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Audio;
import vk.api.AudioAlbum;
import vk.api.KException;

public class AudioFragment extends Fragment {
	PullToRefreshListView TrackList;
	Tracklist_adapter glogal;
	AQuery AudioQuery;
	/**
	 * Shared failure path: shows the error empty view, stops the refresh indicator and hides the
	 * spinner; it touches views, so callers post it to the UI thread.
	 */
	Runnable error = new Runnable() {

		@Override
		public void run() {
			if (getActivity() != null)
				TrackList.setEmptyView(lib.getEmptyTextView(getActivity(),
						getResources().getString(R.string.audio_error)));
			TrackList.onRefreshComplete();
			AudioQuery.id(R.id.progress).invisible();
		}
	};
	boolean isGroup = false;

	/**
	 * Starts at 0 and stays 0 when no bundle is found; it becomes null when the bundle lacks
	 * "uid", which makes SetArrays show the current playlist.
	 */
	Long uid = 0L;
	public ArrayList<Audio> AudioArray = new ArrayList<Audio>();
	public ArrayList<AudioAlbum> AlbumsArray = new ArrayList<AudioAlbum>();
	boolean AfterClose = false;
	/**
	 * While true, AudioLoad results are not shown; a pull-down refresh sets it back to false.
	 */
	boolean WorkWithCache = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {

		// Arguments are taken from saved state first, then fragment arguments, then the activity's
		// intent extras.
		if (bundle != null)
			;
		else if (getArguments() != null)
			bundle = getArguments();
		else
			bundle = getActivity().getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("uid")) {
				uid = bundle.getLong("uid");
			} else
				uid = null;
			isGroup = bundle.getBoolean("isGroup");
		}

		View vi = inflater.inflate(R.layout.fragment_audio, null);
		AudioQuery = new AQuery(vi);
		AudioQuery.id(R.id.audio_search).image(
				lib.applyColorFilter(
						getActivity(),
						lib.getIntFromTheme(getActivity(),
								R.attr.ic_search),
								R.attr.head_text_color));
		TrackList = (PullToRefreshListView) AudioQuery.id(R.id.audioList)
				.getView();
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.empty_header, null);
		TrackList.getRefreshableView().addHeaderView(view);
		ActiveTopBar ATBar = (ActiveTopBar) vi.findViewById(R.id.activeTopBar);
		lib.setOnScroll(TrackList, ATBar);
		AudioQuery.id(R.id.audio_search).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog d = lib.GetCenterDialog(getActivity(), true, 320);
				d.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				d.setTitle(R.string.audio_search);
				View root = LayoutInflater.from(getActivity()).inflate(
						R.layout.xml_friend_searching, null);
				root.findViewById(R.id.searching_cancel).setVisibility(
						View.GONE);
				root.findViewById(R.id.searching_button)
						.setVisibility(View.GONE);
				d.setContentView(root);
				final EditText SV = (EditText) root
						.findViewById(R.id.searching_edit);

				SV.setTextColor(getResources()
						.getColor(
								lib.getIntFromTheme(getActivity(),
										R.attr.default_text_color)));
				SV.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView textView, int actionId,
							KeyEvent event) {
						// Accepts the search or done IME action, or an Enter key press.
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| actionId == EditorInfo.IME_ACTION_DONE
								|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event
										.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							d.dismiss();
							final ProgressDialog dialog = ProgressDialog
									.show(getActivity(),
											getActivity()
													.getResources()
													.getString(
															R.string.audio_search_progress),
											getActivity()
													.getResources()
													.getString(
															R.string.please_wait),
											true);
							// An empty query closes the progress dialog right after showing it and
							// consumes the event without sending a request.
							if (SV.getText().toString().length() == 0) {
								dialog.dismiss();
								return true;
							}
							final String text = SV.getText().toString();
							Thread TH = new Thread() {
								public void run() {
									try {
										if (getActivity() == null)
											return;
										// The request runs on this thread, and the activity is
										// checked again afterwards because the fragment may have
										// detached during the network call.
										final ArrayList<Audio> AA = new ArrayList<Audio>(
												ManagerAPI.api(getActivity())
														.searchAudio(text, "2",
																"0", 200L, 0L));
										if (getActivity() == null)
											return;
										getActivity().runOnUiThread(
												new Runnable() {

													@Override
													public void run() {
														SetGlobal(AA, true);
														// The empty view puts the query text between two
														// string resources and appears only if the result
														// list is empty.
														TrackList
																.setEmptyView(lib
																		.getEmptyTextView(
																				getActivity(),
																				getResources()
																						.getString(
																								R.string.audio_po_req)
																						+ " "
																						+ text
																						+ " "
																						+ getResources()
																								.getString(
																										R.string.audio_po_no_found)));
														dialog.dismiss();
													}
												});
									} catch (MalformedURLException e) {
										e.printStackTrace();
										searchFailed(dialog);
									} catch (IOException e) {
										e.printStackTrace();
										searchFailed(dialog);
									} catch (JSONException e) {
										e.printStackTrace();
										searchFailed(dialog);
									} catch (KException e) {
										e.printStackTrace();
										searchFailed(dialog);
									}
									super.run();
								};
							};
							TH.setDaemon(true);
							TH.start();
						}
						// After a search starts, false is returned, so the event is not marked as
						// consumed.
						return false;
					}
				});
				d.show();
			}
		});
		AudioQuery.id(R.id.progress).invisible();
		SetArrays();
		TrackList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull-down reload clears WorkWithCache so the fresh results are shown; pull-up
				// does nothing.
				WorkWithCache = false;
				SetArrays();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		return vi;
	}

	/**
	 * Posts the dialog dismissal and the error runnable to the UI thread, and does nothing once
	 * the fragment is detached.
	 */
	private void searchFailed(final Dialog dialog) {
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog.dismiss();
				error.run();
			}
		});
	}

	/**
	 * Playlist mode (uid null) copies AudioService.PlayArray and finishes at once; otherwise the
	 * list is cleared and an AudioLoad, which starts itself in its constructor, fills it later.
	 */
	private void SetArrays() {
		AudioQuery.id(R.id.progress).visible();
		if (uid == null) {

			AudioArray = new ArrayList<Audio>(AudioService.PlayArray);
			SetGlobal(AudioArray, false);
			TrackList.onRefreshComplete();
			AudioQuery.id(R.id.progress).invisible();
		} else {
			AudioArray.clear();
			
			new AudioLoad();
		}
	}

	/**
	 * The previous adapter is unregistered first, so RecipientsManager does not keep one that is
	 * no longer shown. search is forced to true when uid names another account, e.g. uid 5 while
	 * logged in as 7; a uid of 0 or null keeps the caller's value.
	 */
	private void SetGlobal(ArrayList<Audio> audioArray2, boolean search) {
		if (glogal != null) {
			RecipientsManager.getInstance().UnRegisterRecipient(glogal);
		}
		if (getActivity() != null) {
			if (uid != null && uid != 0 && uid.longValue() != Constants._account.getID(getActivity()))
				search = true;
			glogal = new Tracklist_adapter(getActivity(), audioArray2, search);
			RecipientsManager.getInstance().RegisterRecipient(glogal);
			TrackList.setAdapter(glogal);
			AudioQuery.id(R.id.progress).invisible();
		}
	}

	/**
	 * Builds an LAudioFragment, adds its class to AudioService.FeedBack, and puts "uid" only when
	 * it is non-null, so passing null selects playlist mode.
	 */
	public static LAudioFragment newInstance(Long uid, boolean isGroup) {
		LAudioFragment ef = new LAudioFragment();
		Class<?> cc = ef.getClass();
		AudioService.FeedBack.add(cc);
		Bundle args = new Bundle();
		args.putBoolean("isGroup", isGroup);
		if (uid != null)
			args.putLong("uid", uid);
		ef.setArguments(args);

		return ef;
	}

	/**
	 * Worker thread that loads albums and then tracks for ID; each constructor starts it, so
	 * creating one is enough. albid picks an album (0 unless given), and d is an optional dialog
	 * that is dismissed when loading ends.
	 */
	public class AudioLoad extends Thread {

		long albid = 0;
		Dialog d = null;

		Long ID;

		/**
		 * ID falls back to the account's user_id when uid is null.
		 */
		public AudioLoad() {
			ID = uid;
			if (ID == null)
				ID = Constants._account.user_id;
			this.setDaemon(true);
			this.start();
		}

		public AudioLoad(Long UID, long alid, Dialog d) {
			ID = UID;
			if (ID == null)
				ID = Constants._account.user_id;
			this.albid = alid;
			this.d = d;
			this.setDaemon(true);
			this.start();
		}

		public AudioLoad(Dialog dialog) {
			d = dialog;
			ID = uid;
			if (ID == null)
				ID = Constants._account.user_id;
			this.setDaemon(true);
			this.start();
		}

		@Override
		public void run() {
			Collection<Long> l = new ArrayList<Long>();
			ArrayList<AudioAlbum> a = null;
			ArrayList<Audio> AA;
			try {
				if (getActivity() == null)
					return;
				if (ID != null) {
					// Group ids are always passed as negative numbers: ID 123 becomes -123, and
					// -123 stays -123.
					if (isGroup) {
						Long id = 0L;
						if (ID < 0)
							id = ID;
						else
							id = -ID;
						a = ManagerAPI.api(getActivity())
								.getAudioAlbums(id, 0, 100);
					} else {
						Long l1 = 0L;
						// For users, an ID of 0 stands for the logged-in account and is resolved
						// through getID.
						if (ID == 0)
							l1 = Constants._account.getID(getActivity());
						else
							l1 = ID;
						a = ManagerAPI.api(getActivity()).getAudioAlbums(l1,
								0, 100);
					}
				}
				// AlbumsArray is replaced only by a non-empty result; any album error is printed
				// and track loading goes on.
				if (a != null)
					if (a.size() != 0) {

						AlbumsArray = new ArrayList<AudioAlbum>(a);

					}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {

				if (getActivity() == null)
					return;
				// For a group, ID goes in as the second argument with 0 as the first; for a user
				// it is the other way round. l is an empty collection.
				if (isGroup)
					AA = ManagerAPI.api(getActivity()).getAudio(0L, ID, albid,
							l);
				else
					AA = ManagerAPI.api(getActivity()).getAudio(ID, 0L, albid,
							l);

				AudioArray = new ArrayList<Audio>(AA);
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (d != null)
							d.dismiss();
						if (!WorkWithCache) {
							// Only the user's own list (ID equal to the account id, or 0) is saved
							// through audio_manager.
							if (ID == Constants._account
									.getID(getActivity())
									|| ID == 0L) {
								audio_manager.saveMyAudioList(getActivity(),
										AudioArray);
							}
							SetGlobal(AudioArray, false);

							if (getActivity() != null)
								TrackList.setEmptyView(lib
										.getEmptyTextView(getActivity(),
												getResources()
														.getString(
																R.string.audio_empty_text)));
							TrackList.onRefreshComplete();
						}
					}
				});

			} catch (Exception e) {
				// Any failure in the track request dismisses the dialog, then posts the error
				// runnable if the fragment is still attached.
				if (d != null)
					d.dismiss();
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(error);
			}

			super.run();
		}
	}
}
