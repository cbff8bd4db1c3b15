/*
 * Shows a grid of videos for one account or group, lets the user switch between two listing
 * sources, and runs a search. The base PullFragment calls the loading hooks here, which fetch from
 * ManagerAPI into the shared videoList field. The matching Apply hooks then build or extend a
 * VideoGridAdapter from that list. uid, isGroup and video_with_user are read when the view is
 * first built, and a uid of 0 stands for the current account. The history hooks do nothing, so
 * every load goes to the API.
 */
package com.sydatec.vk.fragmentsL;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.VideoGridAdapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.interfaces.PullFragment;
import com.sydatec.vk.lib.lib;

import java.io.IOException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;
import vk.api.Video;

public class LVideoFragment extends PullFragment {

	public long uid = 0;
	boolean isGroup = false;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TAG = "LVideo";

		// Reuses the view built on an earlier call. It is detached from its old parent first,
		// since Android rejects adding a view that still has a parent.
		if (vi != null) {
			ViewParent parent = vi.getParent();
			if (parent instanceof ViewManager) {
				ViewManager viewManager = (ViewManager) parent;
				viewManager.removeView(vi);
			}
			return vi;
		}

		Bundle bundle = null;

		// Sources are tried in order: saved state only if it carries "uid", then the fragment
		// arguments, then the host activity's intent extras. If all are absent, uid stays 0 and is
		// resolved again at load time.
		if (savedInstanceState != null && savedInstanceState.containsKey("uid"))
			bundle = savedInstanceState;
		else if (getArguments() != null)
			bundle = getArguments();
		else
			bundle = getActivity().getIntent().getExtras();

		if (bundle != null) {
			uid = bundle.getLong("uid");

			// A bundle without "uid" gives getLong's default of 0, which is replaced by the
			// signed-in account's ID.
			if (uid == 0)
				uid = Constants._account.getID(getActivity());

			isGroup = bundle.getBoolean("isGroup");
			video_with_user = bundle.getBoolean("withUser", false);
		}

		// The column count comes from the same resource integer that ApplyLoading passes to the
		// adapter, so the grid and adapter agree.
		Setparams(inflater, R.layout.fragment_videos_my_spin, R.id.videosList);
		((GridView) getRefreshableView()).setNumColumns(getResources()
				.getInteger(R.integer.video_in_row));
		return vi;
	}

	/**
	 * Replaced on a full load or search and appended to on paging. The Apply methods read it after
	 * the loading hooks fill it.
	 */
	ArrayList<Video> videoList;

	@Override
	protected void ActivateSearchHead() {
		ATBar.SearchVisible(true, true);

		aQuery.id(R.id.dialog_search_close)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ATBar.SearchVisible(false, true);
					}
				});

		aQuery.id(R.id.dialog_search_edit).getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts the IME search or done action and a hardware Enter key-down. The event
				// is null for IME actions, hence the null check. Returning true consumes the
				// action.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (actionId == EditorInfo.IME_ACTION_DONE)
						|| ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					Searching(aQuery.id(R.id.dialog_search_edit).getEditText());

					return true;
				}

				return false;
			}
		});

		aQuery.id(R.id.dialog_search_btn_searching).clicked(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Searching(aQuery.id(R.id.dialog_search_edit)
								.getEditText());
					}
				});
	}

	@Override
	public boolean initPullObject() {
		// A list that is already loaded counts as initialized; otherwise the base class decides.
		return videoList != null ? true : super.initPullObject();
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
	protected Object LoadAdditionHistoryInThread() throws KException,
			IOException, JSONException {
		return null;
	}

	@Override
	protected void ApplyHistoryLoading(Object ident) {
	}

	@Override
	protected void LoadingItemsInThread() throws KException, IOException,
			JSONException {
		if (uid == 0)
			uid = Constants._account.getID(getActivity());

		// One mode asks getVideo for up to 100 items from offset 0; the other uses getUserVideo.
		// Each result is copied into a new list, so later addAll calls never touch the list the
		// API returned.
		if (!video_with_user) {
			final ArrayList<Video> AVV = ManagerAPI.api(getActivity())
					.getVideo("", uid, 0, "320", 100, 0);

			// A null result leaves videoList as it was, which may be null. ApplyLoading turns
			// null into an empty list.
			if (AVV != null) {
				videoList = new ArrayList<Video>(AVV);
			}
		} else {
			final ArrayList<Video> AV = ManagerAPI.api(getActivity())
					.getUserVideo(uid);

			if (AV != null) {
				videoList = new ArrayList<Video>(AV);
			}
		}
	}

	@Override
	protected void ApplyLoading() {
		TextView txt = new TextView(getActivity());
		txt.setPadding(40, 40, 40, 40);
		txt.setGravity(Gravity.CENTER);
		txt.setText(getString(R.string.no_videos));
		setEmptyView(txt);

		if (videoList == null)
			videoList = new ArrayList<Video>();

		final VideoGridAdapter VGA = new VideoGridAdapter(getActivity(),
				videoList, getResources().getInteger(R.integer.video_in_row));

		// Admin mode is on only for the user's own videos, meaning uid 0 or uid equal to the
		// current account ID.
		if (uid == 0 || uid == Constants._account.getID(getActivity()))
			VGA.setAdmin(true);

		setAdapter(VGA);

		final GridView gv = (GridView) getRefreshableView();

		// The animate flag is cleared in a later pass of the grid's message queue, so it is still
		// set for work queued when the adapter is attached.
		gv.post(new Runnable() {
			@Override
			public void run() {
				Log.v("POST", " a");
				VGA.animate = false;
			}
		});

		onRefreshComplete();
	}

	@Override
	protected void AddLoadingItemsInThread() throws KException, IOException,
			JSONException {
		// The adapter's item count is the paging offset, and the count argument is offset plus
		// 100. For example, with 100 items shown, the call passes 200 and 100. With a query set,
		// paging continues the search; in user-video mode nothing is added.
		long size = getAdapter().getCount();

		if (q != null) {
			final ArrayList<Video> toAdd = ManagerAPI.api(getActivity())
					.searchVideo(q, "0", "0", (size + 100), size);

			if (toAdd != null)
				videoList.addAll(toAdd);
		} else {
			final ArrayList<Video> toAdd;

			if (!video_with_user)
				toAdd = ManagerAPI.api(getActivity()).getVideo("", uid, 0,
						"320", (size + 100), size);
			else
				toAdd = new ArrayList<Video>();

			if (toAdd != null)
				videoList.addAll(toAdd);
		}
	}

	@Override
	protected void ApplyAddLoading() {
		final VideoGridAdapter VGA = (VideoGridAdapter) getAdapter();
		// Passes the whole accumulated list, not only the newly fetched items.
		VGA.addMore(videoList);
	}

	@Override
	protected void ErrorAddLoadingItems() {
	}

	@Override
	protected void SearchLoadInThread(String q) throws KException, IOException,
			JSONException {
		// Replaces the list outright with the first 100 results from offset 0. A null result is
		// turned into an empty list in ApplySearch.
		videoList = ManagerAPI.api(getActivity()).searchVideo(q, "0", "0",
				100, 0);
	}

	@Override
	protected void ApplySearch() {
		TextView txt = new TextView(getActivity());
		txt.setPadding(40, 40, 40, 40);
		txt.setGravity(Gravity.CENTER);
		txt.setText(getString(R.string.no_videos));
		setEmptyView(txt);

		if (videoList == null)
			videoList = new ArrayList<Video>();

		final VideoGridAdapter VGA = new VideoGridAdapter(getActivity(),
				videoList, getResources().getInteger(R.integer.video_in_row));

		// Search results are never shown in admin mode, even when the account is the user's own.
		VGA.setAdmin(false);

		setAdapter(VGA);

		onRefreshComplete();

		SetPost(new Runnable() {
			@Override
			public void run() {
				VGA.animate = false;
			}
		});
	}

	@Override
	protected void ErrorSearchItems() {
	}

	@Override
	protected void ErrorLoadingItems() {
	}

	boolean video_with_user = false;

	@Override
	protected void initFlyButton() {
	}

	@Override
	protected void initTopBarButtons() {
		aQuery.id(R.id.VidUpload)
				.image(lib.applyColorFilter(getActivity(),
						lib.getIntFromTheme(getActivity(),
								R.attr.ic_upload_file),
						R.attr.head_text_color));

		aQuery.id(R.id.video_spin)
				.getTextView()
				.setBackgroundDrawable(
						lib.applyColorFilter(getActivity(),
								R.drawable.spin_alter, R.attr.head_text_color));

		aQuery.id(R.id.VideoSearch)
				.image(lib.applyColorFilter(getActivity(),
						lib.getIntFromTheme(getActivity(), R.attr.ic_search),
						R.attr.head_text_color));

		aQuery.id(R.id.VideoSearch).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivateSearchHead();
			}
		});

		// For a group the source switcher is hidden but keeps its layout space, unlike the upload
		// button below, which is removed entirely.
		if (isGroup)
			aQuery.id(R.id.video_clicker).invisible();

		aQuery.id(R.id.VidUpload).gone();

		aQuery.id(R.id.video_clicker).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setCustomTitle(null).setItems(R.array.videos_array,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String[] ss = getActivity().getResources()
										.getStringArray(R.array.videos_array);
								aQuery.id(R.id.video_spin).text(ss[which]);

								// Index 0 selects getVideo and index 1 selects getUserVideo. Any
								// other index keeps the current mode but still reloads.
								switch (which) {
								case 0:
									video_with_user = false;
									break;
								case 1:
									video_with_user = true;
									break;
								}

								new LoadingThread();

								// An empty adapter with 0 columns clears the old videos from the
								// grid.
								setAdapter(new VideoGridAdapter(getActivity(),
										new ArrayList<Video>(), 0));

								dialog.dismiss();
							}
						});

				final Activity _activity = getActivity();

				final Dialog dialog = builder.create();
				dialog.getWindow().setWindowAnimations(
						R.style.PopupDialogAnimation);

				final WindowManager.LayoutParams lp = dialog.getWindow()
						.getAttributes();
				// The dialog is anchored at the top right, 48dp below the top, with no dimming
				// behind it.
				lp.gravity = Gravity.RIGHT | Gravity.TOP;
				lp.y = lib.DPtoPixel(_activity, 48);
				lp.dimAmount = 0;

				dialog.getWindow().setAttributes(lp);
				dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				dialog.show();
			}
		});

		final String[] ss = getActivity().getResources().getStringArray(
				R.array.videos_array);

		// The label is set to match the current mode so it agrees with what LoadingItemsInThread
		// fetches.
		if (!video_with_user)
			aQuery.id(R.id.video_spin).text(ss[0]);
		else
			aQuery.id(R.id.video_spin).text(ss[1]);
	}
}
