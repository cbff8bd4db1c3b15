/*
 * Shows a pull-to-refresh grid of videos for one owner ID, with a chooser between two listings, a
 * search dialog and paging at the end of the grid. Settings are read from saved state, then
 * fragment arguments, then the activity's intent extras, and are saved back under the same keys.
 * Each load runs on a daemon thread: VideoLoad for a full reload, moreLoad for the next page, and
 * an inline thread for search. Each thread calls ManagerAPI and posts the result with
 * runOnUiThread. The work and searchShown flags keep pages from overlapping or being mixed into
 * search results.
 */
package com.sydatec.vk.fragmenst;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.sydatec.vk.adapters.VideoGridAdapter;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.fragmentsL.LVideoFragment;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;
import vk.api.Video;

public class VideoFragment extends Fragment {

	AQuery VideoQuery;
	PullToRefreshGridView VideosGrid;
	/**
	 * Written by VideoLoad on its background thread and handed to the adapter on the UI thread;
	 * stays null until the first non-null result.
	 */
	ArrayList<Video> videoList;
	/**
	 * Zero means "current account": onCreateView and VideoLoad replace it with the account ID
	 * before loading.
	 */
	long uid = 0;
	boolean isGroup = false, video_with_user = false, AfterClose = false;
	/**
	 * True while a moreLoad thread is running, so reaching the last item again does not start a
	 * second page request.
	 */
	boolean work = false;
	/**
	 * True while the grid holds search results; it blocks moreLoad and is cleared by the next full
	 * VideoLoad.
	 */
	boolean searchShown = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Saved state wins over arguments, and arguments win over the activity's extras, so a
		// recreated fragment keeps the listing it had.
		Bundle bundle;
		if (savedInstanceState != null)
			bundle = savedInstanceState;
		else if (getArguments() != null)
			bundle = getArguments();
		else
			bundle = getActivity().getIntent().getExtras();
		// With no bundle at all, the fields keep their defaults: uid stays 0 and both listing
		// flags stay false.
		if (bundle != null) {
			uid = bundle.getLong("uid");
			// A missing "uid" key also reads as 0 from getLong, so it too falls back to the
			// signed-in account.
			if (uid == 0)
				uid = Constants._account.getID(getActivity());
			isGroup = bundle.getBoolean("isGroup");
			video_with_user = bundle.getBoolean("withUser", false);
		}

		View inflatedView = inflater.inflate(R.layout.fragment_videos_my_spin, null);

		VideoQuery = new AQuery(inflatedView);

		(VideoQuery.id(R.id.VidUpload)).image(lib.applyColorFilter(getActivity(),
				lib.getIntFromTheme(getActivity(), R.attr.ic_upload_file), R.attr.head_text_color));
		(VideoQuery.id(R.id.VidUpload)).gone();
		(VideoQuery.id(R.id.VidUpload)).clicked(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("video/*, images/*");
				// Started through the activity, so the result with request code 225 reaches the
				// activity's onActivityResult rather than this fragment's.
				getActivity().startActivityForResult(intent, 225);
			}
		});
		(VideoQuery.id(R.id.video_clicker)).clicked(new View.OnClickListener() {
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCustomTitle(null).setItems(R.array.videos_array,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Shows the progress line in place of the grid until the reload posts its
						// result.
						VideosGrid.setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.xml_line_progress, null));
						String[] videoTypes = getActivity().getResources().getStringArray(R.array.videos_array);
						(VideoQuery.id(R.id.video_spin)).text(videoTypes[which]);
						// Index 0 selects the plain listing and 1 the per-user listing; any other
						// index leaves the flag as it was.
						switch (which) {
						case 0:
							video_with_user = false;
							break;
						case 1:
							video_with_user = true;
							break;
						}
						// The thread starts itself in its constructor. Its result is posted back
						// to this UI thread, so it always lands after the empty adapter below and
						// replaces it.
						new VideoLoad();
						VideosGrid.setAdapter(new VideoGridAdapter(getActivity(),
								new ArrayList<Video>(), 0));
						dialog.dismiss();
					};
				});
				Activity a = getActivity();
				Dialog alertDialog = builder.create();
				WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
				float dtp = a.getResources().getDimension(R.dimen.dialog_size);
				float hgt = a.getResources().getDimension(R.dimen.dialog_size_height);
				// Places the menu at the top right, 48 dp down, with no dimming behind it.
				lp.gravity = Gravity.TOP | Gravity.RIGHT;
				lp.y = lib.DPtoPixel(a, 48);
				lp.dimAmount = 0;
				alertDialog.getWindow().setAttributes(lp);
				alertDialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				alertDialog.show();
			}
		});
		String[] videoTypes = getActivity().getResources().getStringArray(R.array.videos_array);
		// Makes the label match a flag restored from the bundle, not always the first entry.
		if (!video_with_user)
			(VideoQuery.id(R.id.video_spin)).text(videoTypes[0]);
		else
			(VideoQuery.id(R.id.video_spin)).text(videoTypes[1]);
		((TextView) (VideoQuery.id(R.id.video_spin).getTextView())).setBackgroundDrawable(lib.applyColorFilter(getActivity(), R.drawable.spin_alter, R.attr.head_text_color));

		SetSearch();


		(VideoQuery.id(R.id.VideoSearch)).image(lib.applyColorFilter(getActivity(),
				lib.getIntFromTheme(getActivity(), R.attr.ic_search), R.attr.head_text_color));
			// Must be assigned before any load starts, because every load and search callback
			// writes to this grid.
			VideosGrid = (PullToRefreshGridView) (VideoQuery.id(R.id.videosList)
					.getView());
			VideosGrid.setEmptyView(LayoutInflater.from(getActivity()).inflate(
					R.layout.xml_line_progress, null));
			VideosGrid.getRefreshableView().setNumColumns(
					getResources().getInteger(R.integer.video_in_row));
			// For groups the chooser is hidden, so video_with_user keeps whatever value the bundle
			// gave.
			if (isGroup)
				VideoQuery.id(R.id.video_clicker).gone();

			VideosGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
				@Override
				public void onRefresh(PullToRefreshBase<GridView> refreshView) {
					new VideoLoad();
				}
			});
			VideosGrid.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

				@Override
				public void onLastItemVisible() {
					// Does nothing unless no page is loading and no search is shown.
					new moreLoad();
				}
			});
		// Initial load; its result replaces the progress empty view set above.
		new VideoLoad();
		return inflatedView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are the same ones onCreateView reads, so a restore takes the same listing.
		outState.putLong("uid", uid);
		outState.putBoolean("isGroup", isGroup);
		outState.putBoolean("withUser", video_with_user);
	}

	private void SetSearch() {
		ImageButton search_button = (ImageButton) VideoQuery.id(R.id.VideoSearch).getView();
		search_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog searching = lib.GetCenterDialog(getActivity(), true, 320);
				searching.setTitle(R.string.video_search);
				View search = LayoutInflater.from(getActivity()).inflate(
						R.layout.xml_friend_searching, null);
				// With both buttons hidden, a search only starts from the keyboard action handled
				// below.
				search.findViewById(R.id.searching_cancel).setVisibility(View.GONE);
				search.findViewById(R.id.searching_button).setVisibility(View.GONE);
				searching.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				searching.setContentView(search);
				final EditText searchEdit = (EditText) search.findViewById(R.id.searching_edit);
				searchEdit.setTextColor(getResources().getColor(lib.getIntFromTheme(getActivity(), R.attr.default_text_color)));
				searchEdit.setOnEditorActionListener( new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
						boolean handled = false;
				        // IME search or done actions arrive with a null event, so the Enter-key
				        // test checks event for null first.
				        if (actionId == EditorInfo.IME_ACTION_SEARCH
				        		|| actionId == EditorInfo.IME_ACTION_DONE
				        		|| event != null && event.getAction() == KeyEvent.ACTION_DOWN
				        		&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				        	searching.dismiss();
							final ProgressDialog dialog = ProgressDialog.show(getActivity(),
									getActivity().getResources()
									.getString(R.string.video_search_progress),
									getActivity().getResources().getString(
											R.string.please_wait), true);
							// Empty input closes the progress dialog at once and reports the
							// action handled; a non-empty search returns false.
							if (searchEdit.getText().toString().length() == 0) {
								dialog.dismiss();
								handled = true;
							} else {
								final String text = searchEdit.getText().toString();
								Thread th = new Thread() {
									@Override
									public void run() {
										try {
											if (getActivity() == null)
												return;
											// Requests at most 100 results from offset 0; the
											// thread checks getActivity() again afterwards because
											// the fragment may detach during the call.
											final ArrayList<Video> videos = ManagerAPI.api(getActivity())
													.searchVideo(
															text,
															"0",
															"0",
															100, 0);
											if (getActivity() == null)
												return;
											getActivity().runOnUiThread(
													new Runnable() {
														@Override
														public void run() {
															if (getActivity() == null)
																return;
															// On a null result only the progress dialog closes,
															// and the grid keeps what it showed.
															if (videos == null) {
																dialog.dismiss();
																return;
															}
															VideosGrid.setAdapter(new VideoGridAdapter(
																	getActivity(),
																			videos,
																			0));
															// Set so that scrolling to the end does not append
															// listing pages to the search results.
															searchShown = true;
															TextView text = new TextView(
																	getActivity());
															text.setPadding(40, 40, 40, 40);
															text.setGravity(Gravity.CENTER);
															text.setText(getString(R.string.video_no_find));
															VideosGrid
																	.setEmptyView(text);
															VideosGrid
																	.onRefreshComplete();
															dialog.dismiss();
														}
													});
										} catch (final Exception e1e) {
											// Any failure shows the search error text as the empty
											// view and ends the refresh state, if an activity is
											// still attached.
											Activity act = getActivity();
											if (act != null)
												act.runOnUiThread(
													new Runnable() {
														@Override
														public void run() {
															if (getActivity() == null)
																return;
															TextView text = new TextView(
																	getActivity());
															text.setPadding(40, 40, 40, 40);
															text.setGravity(Gravity.CENTER);
															text.setText(getString(
																	R.string.videos_search_error));
															VideosGrid
																	.setEmptyView(text);
															VideosGrid
																	.onRefreshComplete();
															dialog.dismiss();
														}
													});
											Log.v("", String.valueOf(e1e.getLocalizedMessage()));
										}
										super.run();
									}
								};
								th.setDaemon(true);
								th.start();
							}
						}
						return handled;
					}
				});
				searching.show();
			}
		});
	}

	/**
	 * Builds an LVideoFragment. "withUser" is absent here, so it reads as false and the plain
	 * listing is shown.
	 */
	public static LVideoFragment newInstance(long uid, boolean isGroup) {
		LVideoFragment mf = new LVideoFragment();
		Bundle args = new Bundle();
		args.putLong("uid", uid);
		args.putBoolean("isGroup", isGroup);
		mf.setArguments(args);
		return mf;
	}

	public void CloseInGetOut() {
		AfterClose = true;
	}

	/**
	 * profileUid is unboxed by putLong, so a null value throws NullPointerException.
	 */
	public static LVideoFragment newInstance(Long profileUid, boolean isGroup, boolean withUser) {
		LVideoFragment mf = new LVideoFragment();
		Bundle args = new Bundle();
		args.putLong("uid", profileUid);
		args.putBoolean("isGroup", isGroup);
		args.putBoolean("withUser", withUser);
		mf.setArguments(args);
		return mf;
	}

	/**
	 * Creates the upload record with saveVideo, then sends the file to the returned server string
	 * through uploadImageNew. An "error" key in the returned JSON shows the failure message, and
	 * any other result shows the success message. The progress dialog is dismissed here only in
	 * the exception handlers; the normal path passes it to uploadImageNew.
	 */
	public static void uploadVideo(final ActivityMainScreen activity, final CharSequence title,
			final CharSequence desc, final boolean wall, final boolean cicled, final String path) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setTitle("");
		dialog.setMessage(activity.getResources().getString(R.string.file_is_in_upload));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Thread th = new Thread() {
			@Override
			public void run() {
				try {
				// The wall and cicled flags are sent as 1 or 0.
				String server = ManagerAPI.api(activity).saveVideo(title.toString(),
						desc.toString(),
						null, 0, wall ? 1 : 0, null, cicled ? 1 : 0);
					if (ActivityMainScreen.uploadImageNew(activity, dialog, server, new File(path)).has("error")) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								lib.showSimpleDialogOK(activity, activity
										.getString(R.string.uploading_video_error));
							}
						});
					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								lib.showSimpleDialogOK(activity, activity.getString(R.string.upload_video_ok));
							}
						});
					}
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
				} catch (Exception e) {
					dialog.dismiss();
					e.printStackTrace();
				}
				super.run();
			}
		};
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Starts itself from its constructor, so "new VideoLoad()" alone runs a reload and no
	 * reference needs to be kept.
	 */
	public class VideoLoad extends Thread {
		public VideoLoad() {
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			if (getActivity() == null)
				return;
			try {
				// Resolved again on this thread in case uid is still 0.
				if (uid == 0)
					uid = Constants._account.getID(getActivity());
				if (!video_with_user) {
					ArrayList<Video> videos = ManagerAPI.api(getActivity())
							.getVideo(
									"",
									uid,
									0,
									"320", 100, 0);
					// The result replaces `videoList` whenever it is not null. A null result
					// leaves the previous list in place.
					if (videos != null)
						videoList = new ArrayList<Video>(videos);
				} else {
					// The per-user listing is fetched in one call, without the 100-item limit used
					// by the other branch.
					ArrayList<Video> videos = ManagerAPI.api(getActivity())
							.getUserVideo(uid);
					if (videos != null)
						videoList = new ArrayList<Video>(videos);

				}
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null)
							return;
						// The "no videos" text is set before the adapter, so an empty result shows
						// it instead of the progress line.
						TextView text = new TextView(getActivity());
						text.setPadding(40, 40, 40, 40);
						text.setGravity(Gravity.CENTER);
						text.setText(getString(R.string.no_videos));
						VideosGrid.setEmptyView(text);
						// Both calls can return null on a first load; an empty list keeps the
						// adapter from getting null.
						if (videoList == null)
							videoList = new ArrayList<Video>();
						VideoGridAdapter VGA = new VideoGridAdapter(
								getActivity(), videoList, 0);
						// Admin mode is on for the signed-in account only: uid 0 or a uid equal to
						// the account ID.
						if (uid == 0 || (uid ==Constants._account.getID(getActivity()) ))
							VGA.setAdmin(true);
						VideosGrid.setAdapter(VGA);
						// A full reload ends search mode, so paging works again.
						searchShown = false;
						VideosGrid.onRefreshComplete();
					}
				});
			} catch (final Exception e1e) {
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView text = new TextView(getActivity());
						text.setPadding(40, 40, 40, 40);
						text.setGravity(Gravity.CENTER);
						text.setText(getString(R.string.videos_load_error));
						VideosGrid.setEmptyView(text);
						VideosGrid.onRefreshComplete();
					}
				});
			}
			super.run();
		}
	}

	/**
	 * Starts only when no page is loading and no search is shown; otherwise the instance is
	 * created and never run.
	 */
	public class moreLoad extends Thread {
		public moreLoad() {
			if (!work && !searchShown) {
				setDaemon(true);
				start();
				work = true;
			}
		}

		@Override
		public void run() {
			if (getActivity() == null)
				return;
			try {
				ArrayList<Video> videos = new ArrayList<Video>();
				// The number of items already shown becomes the offset of the next request.
				final long size = VideosGrid.getRefreshableView().getAdapter().getCount();
				// The per-user listing has no paging, so in that mode an empty list is appended
				// and nothing changes.
				if (!video_with_user) {
					// With 100 items shown, this passes 200 and 100 as the last two arguments.
					videos = ManagerAPI.api(getActivity())
							.getVideo("", uid, 0, "320", 100 + size,
									size);

				}
				if (getActivity() == null)
					return;
				final ArrayList<Video> list = videos;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null) {
							return;
						}
						TextView text = new TextView(getActivity());
						text.setPadding(40, 40, 40, 40);
						text.setGravity(Gravity.CENTER);
						text.setText(getString(R.string.no_videos));
						VideosGrid.setEmptyView(text);
						VideoGridAdapter VGA = (VideoGridAdapter) VideosGrid
								.getRefreshableView().getAdapter();
						VGA.addMore(list);
						// Cleared on the UI thread after appending, so the next last-item event
						// can fetch another page.
						work = false;
					}
				});
			} catch (final Exception e1e) {
				// Cleared on failure as well, so a later scroll can retry.
				work = false;
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView text = new TextView(getActivity());
						text.setPadding(40, 40, 40, 40);
						text.setGravity(Gravity.CENTER);
						text.setText(getString(R.string.videos_load_error));
						VideosGrid.setEmptyView(text);
						VideosGrid.onRefreshComplete();
					}
				});
			}
			super.run();
		}
	}
}
