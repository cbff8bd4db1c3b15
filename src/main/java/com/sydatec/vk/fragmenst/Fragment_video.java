/*
 * Shows one video in a WebView with its title, date, comment, like and share controls, taking the
 * video and a comment flag from static fields that newInstance sets. onCreateView fills the
 * controls from that video and either loads its player URL at once or, when the URL is empty,
 * starts LoadVideo to search for a matching video that has a player URL. Share actions, likes and
 * the friend list each run ManagerAPI calls on daemon threads and use runOnUiThread to change
 * views or report errors. MyWebChromeClient swaps the activity content for a black full-screen
 * container while the page shows a custom view.
 */
package com.sydatec.vk.fragmenst;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.sydatec.vk.adapters.user_list_adapter;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.fragmentsL.L_S_FragmentComment;
import com.sydatec.vk.lib.lib;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;
import vk.api.User;
import vk.api.Video;

public class Fragment_video extends Fragment {
	/**
	 * The video being shown, static and so shared by every instance; newInstance and LoadVideo
	 * both overwrite it, and the share, comment and like code reads it when it runs, not when the
	 * view was built.
	 */
	public static Video cv;
	/**
	 * Kept from onShowCustomView so onHideCustomView can tell the WebView the full-screen view is
	 * gone.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private MyWebChromeClient mWebChromeClient = null;
	/**
	 * Non-null only while a full-screen view is attached; both chrome client callbacks test it to
	 * decide whether to act.
	 */
	View mCustomView;
	FrameLayout mCustomViewContainer;
	View mContentView;
	AQuery videoQuery;
	WebView myWebView;
	/**
	 * When true, onCreateView attaches no click listener to the comment button.
	 */
	public static Boolean needOpenComment = false;

	/**
	 * Background threads call this, so the dismiss and the toast are posted to the UI thread; a
	 * null activity means nothing is shown, and a null dialog means only the toast appears.
	 */
	private static void showError(final Activity act, final Dialog dialog, final int msg) {
		if (act == null)
			return;
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialog != null)
					dialog.dismiss();
				Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Reposts the video to the wall with an id built as "video" + owner + "_" + vid, so owner 5
	 * and vid 7 give "video5_7", and a message of the title, a blank line and the description.
	 */
	private void send_to_wall() {
		if (getActivity() == null)
			return;
		// The activity is captured before the thread starts so an error can still be shown if the
		// fragment detaches meanwhile.
		final Activity act = getActivity();
		Thread TH = new Thread() {
			public void run() {
				try {
					ManagerAPI
							.api(getActivity())
							.createWallRePost(
									"video" + cv.owner_id + "_" + cv.vid,
									cv.title + "\n \n" + cv.description, 0L);
				} catch (Exception e) {
					showError(act, null, R.string.error_on_send);
				}
				super.run();
			}
		};
		TH.setDaemon(true);
		TH.start();
	}

	/**
	 * Adds the current video to the user's videos by vid and owner id on a daemon thread; nothing
	 * is shown on success.
	 */
	private void add_to_videos() {
		if (getActivity() == null)
			return;
		final Activity act = getActivity();
		Thread TH = new Thread() {
			public void run() {
				try {
					// Any failure is reported to the user.
					ManagerAPI.api(getActivity()).addVideo(cv.vid, cv.owner_id);
				} catch (Exception e) {
					showError(act, null, R.string.error_on_send);
				}
				super.run();
			}
		};
		TH.setDaemon(true);
		TH.start();

	}

	/**
	 * Opens a friend picker and, on a pick, replaces the video frame with communicationFragment
	 * built from the friend's uid, the current video and the friend.
	 */
	private void send_to_friend() {
		if (getActivity() == null)
			return;
		final Activity act = getActivity();

		// The dialog is shown with a loading indicator at once while friends load in the
		// background. If the list comes back null or loading throws, the dialog is dismissed
		// and an error is shown.
		final Dialog dialog = lib.GetRightDialog(getActivity(), true, 320);
		dialog.setContentView(R.layout.dialog_albums_pick);

		final View loadView = dialog.findViewById(R.id.dialog_albums_loadindic);
		loadView.setVisibility(View.VISIBLE);

		// The title row stays hidden until the friend list arrives, when it is swapped in for the
		// loading indicator.
		final View titleView = dialog.findViewById(R.id.dialog_album_title_lay);
		titleView.setVisibility(View.GONE);
		final ListView AList = (ListView) dialog
				.findViewById(R.id.dialog_album_list);
		final Button chatCreate = (Button) dialog
			.findViewById(R.id.chat_creator);

		TextView title = (TextView) dialog
				.findViewById(R.id.dialog_album_title);
		title.setText(getString(R.string.home_panel_friends));

		TextView load_title = (TextView) dialog
				.findViewById(R.id.picker_title);
		load_title.setText(getString(R.string.friends_loading));

		Thread TH = new Thread() {
			public void run() {
				try {
					final ArrayList<User> AU = ManagerAPI.api(
							act).getFriends(0L, null, null);

					if (AU != null) {
						act.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								user_list_adapter ula = new user_list_adapter(
										act, AU, chatCreate);
								ula.DissableListners();
								AList.setAdapter(ula);
								loadView.setVisibility(View.GONE);
								titleView.setVisibility(View.VISIBLE);
								AList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> arg0,
											View arg1, int arg2, long arg3) {

										// Commits one transaction for each entry whose uid equals
										// the clicked friend's uid, so a uid listed twice replaces
										// the frame twice before the dialog closes.
										for (int i = 0; i < AU.size(); i++) {
											if (AU.get(i).uid == AU.get(arg2).uid) {
												Fragment cf = communicationFragment
														.newInstance(
																AU.get(i).uid,
																cv,
																AU.get(i));
												FragmentManager fm = getActivity()
														.getSupportFragmentManager();
												FragmentTransaction fTrans = fm
														.beginTransaction();
												fTrans.replace(
														R.id.frame_video, cf,
														"video");
												fTrans.addToBackStack(null);
												fTrans.commit();
											}
										}
										dialog.dismiss();
									}
								});
							}
						});
					} else
						showError(act, dialog, R.string.fr_error);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					showError(act, dialog, R.string.fr_error);
				} catch (IOException e) {
					e.printStackTrace();
					showError(act, dialog, R.string.fr_error);
				} catch (JSONException e) {
					e.printStackTrace();
					showError(act, dialog, R.string.fr_error);
				} catch (KException e) {
					e.printStackTrace();
					showError(act, dialog, R.string.fr_error);
				}

				super.run();
			}
		};
		TH.setDaemon(true);
		TH.start();

		// The dialog shows while the thread may still be loading; the thread's UI work is posted,
		// so it runs after this.
		dialog.show();

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The extras are read only when there is no saved state, from the arguments or else the
		// activity's intent.
		if(savedInstanceState==null){
			Bundle extras = getArguments()!=null?getArguments():getActivity().getIntent().getExtras();
		}
		View vi = inflater.inflate(R.layout.frame_video, null);


		videoQuery = new AQuery(vi);
		videoQuery.id(R.id.video_share).image(
				lib.applyColorFilter(
						getActivity(),
						lib.getIntFromTheme(getActivity(),
								R.attr.ic_share), R.attr.head_text_color));
		// The share popup dispatches to the four share actions; an unknown item returns false so
		// the menu treats it as unhandled.
		videoQuery.id(R.id.video_share).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(getActivity(), v);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.video_sharing_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.send_friend:
							send_to_friend();
							break;
						case R.id.send_wall:
							send_to_wall();
							break;
						case R.id.add_to_me:
							add_to_videos();
							break;
						case R.id.show_in_other:
							open_in();
							break;
						default:
							return false;
						}
						return true;
					}

					// Hands the player URL to any app that can view it.
					private void open_in() {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(cv.player)));
					}
				});
				popup.show();
			}
		});

		myWebView = (WebView) vi.findViewById(R.id.vv);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		myWebView.getSettings().setAllowFileAccess(true);
		mWebChromeClient = new MyWebChromeClient();
		myWebView.setWebChromeClient(mWebChromeClient);

		myWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The WebView loads each link itself rather than passing it to another app.
				view.loadUrl(url);
				return false;
			}
		});

		// Every label and listener below depends on cv; with no video the layout is returned bare
		// by the next check.
		if (Fragment_video.cv != null) {
			if (!needOpenComment)
				videoQuery.id(R.id.video_comment).clicked(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (getActivity() != null) {
									FragmentManager sm = getActivity()
											.getSupportFragmentManager();
									FragmentTransaction btrans = sm
											.beginTransaction();
									Fragment cf = L_S_FragmentComment
											.newInstance(cv);

									// The fragment tagged "video" is removed before the comment
									// fragment is added under the same tag, so only one sits in
									// the frame, and the back stack entry lets Back restore it.
									if (sm.findFragmentByTag("video") != null)
										btrans.remove(sm
												.findFragmentByTag("video"));
									btrans.add(R.id.frame_video, cf, "video");
									btrans.addToBackStack(null);
									btrans.commit();
								}
							}
						});

			videoQuery.id(R.id.video_title).text(cv.title);

			videoQuery.id(R.id.video_when).text(
					lib.getDataFrom(getActivity(), cv.date, true));

			// A non-zero count gets the "on" icon and a label such as "(12)" after the comment
			// text; zero keeps the empty icon and the plain text.
			if (cv.comments_count != 0) {
				Drawable comment_on = lib.applyColorFilter(
						getActivity(),
						lib.getIntFromTheme(getActivity(),
								R.attr.button_comment_on), R.attr.icon_color_wall);
				videoQuery.id(R.id.video_comment).getButton()
						.setCompoundDrawablesWithIntrinsicBounds(null, null, comment_on,null);
				videoQuery
						.id(R.id.video_comment)
						.text(getResources().getString(R.string._d_comment)
								+ " (" + cv.comments_count + ")");
			} else {
				Drawable comment_empty = lib.applyColorFilter(
						getActivity(),
						lib.getIntFromTheme(getActivity(),
								R.attr.button_comment_empty), R.attr.icon_color_wall);
				videoQuery.id(R.id.video_comment).getButton()
						.setCompoundDrawablesWithIntrinsicBounds(null, null, comment_empty,null);
			}

			// user_like is a nullable Boolean; when it is null the like button gets no click
			// handler or like icon.
			if (cv.user_like != null) {
				Button like_button = videoQuery.id(R.id.video_like).getButton();
				like_button.setOnClickListener(new likeClick(cv));
				like_button.setCompoundDrawablesWithIntrinsicBounds(null, null, lib.getLikeDraw(getActivity(),cv.user_like,cv.like_count), null);
			}

			if (cv.like_count != 0) {
				videoQuery
						.id(R.id.video_like)
						.getButton()
						.setText(
								getResources().getString(
										R.string._d_like_count)
										+ "(" + cv.like_count + ")");
			} else {
				videoQuery
						.id(R.id.video_like)
						.getButton()
						.setText(
								getResources().getString(R.string._d_like));
			}
			// A long press on like opens the list of who liked the video.
			videoQuery.id(R.id.video_like).longClicked(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					lib.whoLike(getActivity(),cv);
					return true;
				}
			});
		}

		if (cv == null)
			return vi;
		// An empty player URL starts LoadVideo, which builds and shows its own progress dialog and
		// thread in its constructor, so creating it is enough.
		if (cv.player == null || cv.player.length() == 0)
			new LoadVideo();
		else {
			PlayVideo(cv.player);
			ShowDialodYouTube();
		}

		return vi;

	}

	/**
	 * Only player URLs containing "youtube" prompt the user, and accepting opens the URL in an
	 * external viewer.
	 */
	public void ShowDialodYouTube() {
		if (cv.player.contains("youtube"))
			lib.showSimpleDialogOK(getActivity(),
					getString(R.string.youtube_video_pick),
					getString(R.string.pick), new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(cv.player)));
				}
			});
	}

	public void onPause() {
		super.onPause();

		// WebView's onPause and onStop are found and called by reflection; any lookup or call
		// failure is ignored, so if onStop is missing, onPause has still run.
		try {
			Class<?> c= Class.forName("android.webkit.WebView");
			if (c != null) {
				c.getMethod("onPause", (Class[])null).invoke(myWebView,(Object[])null);
				c.getMethod("onStop", (Class[])null).invoke(myWebView,(Object[])null);
			}
		} catch(ClassNotFoundException cnfe) {}
		catch(NoSuchMethodException nsme) {}
		catch(InvocationTargetException ite) {}
		catch(IllegalAccessException iae) {}

	}

	public void onResume() {
		super.onResume();
		myWebView.onResume();
	}

	/**
	 * Loading a blank page stops playback when the fragment is no longer visible; onStart reloads
	 * the player URL.
	 */
	public void onStop() {
		myWebView.loadUrl("about:blank");
		super.onStop();
	}

	public void onStart() {
		if (cv != null && cv.player != null && cv.player.length() != 0) {
			PlayVideo(cv.player);
		}
		super.onStart();
	}

	public void onDestroy() {

		// Any full-screen view is hidden first, while the WebView still exists, and only then is
		// the WebView destroyed.
		if (mWebChromeClient != null)
			mWebChromeClient.onHideCustomView();

		if (myWebView != null)
			myWebView.destroy();
		if (mCustomViewContainer != null)
			mCustomViewContainer.removeAllViews();

		super.onDestroy();
	}


	private void PlayVideo(String urls) {
		myWebView.loadUrl(urls);
	}

	/**
	 * The dialog field initializer runs before the constructor body, so the progress dialog is
	 * shown on the calling thread before the worker starts.
	 */
	public class LoadVideo extends Thread {
		ProgressDialog dialog = ProgressDialog.show(getActivity(),
				getString(R.string.i_get_video),
				getString(R.string.please_wait), true);

		public LoadVideo() {
			setDaemon(true);
			start();
		}
	

		public void run() {
			try {
				String s = "";
				if (cv.access_key != null&&cv.access_key.length() != 0)
					s = "_" + cv.access_key;

				// Searches by the current title; a single result is taken as is, otherwise the
				// first with the same duration replaces cv. With 3 results and none matching, cv
				// is left unchanged.
				ArrayList<Video> av = ManagerAPI.api(getActivity()).searchVideo(
						cv.title, "2", "0", 150L, 0L);


				if (av.size() != 1) {
					for (int i = 0; i < av.size(); i++) {
						if (av.get(i).duration == cv.duration) {
							cv = av.get(i);
							break;
						}
					}
				} else
					cv = av.get(0);

				// If the chosen video still has no player URL the user is told it cannot be
				// opened; any exception, including an empty or failed search, leads to the same
				// message.
				if (cv.player == null || cv.player.length() == 0) {
					getActivity().runOnUiThread(new canOpenVideo(dialog));
				} else
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							PlayVideo(cv.player);
							ShowDialodYouTube();
							dialog.dismiss();
						}
					});

			} catch (Exception e) {
				if (getActivity() != null)
					getActivity().runOnUiThread(new canOpenVideo(dialog));
			}
			super.run();
		}
	}

	/**
	 * Dismisses the progress dialog and shows the cannot-open message; it must run on the UI
	 * thread.
	 */
	public class canOpenVideo implements Runnable {
		ProgressDialog dialog;

		public canOpenVideo(ProgressDialog dialog) {
			this.dialog = dialog;
		}

		public void run() {
			dialog.dismiss();
			lib.showSimpleDialogOK(getActivity(),
					getString(R.string.cant_open_video));
		}
	}

	public class MyWebChromeClient extends WebChromeClient {
		FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			try {
				if (mCustomView != null) {
					callback.onCustomViewHidden();
					return;
				}

				// The normal video layout is hidden and the activity content replaced by a black
				// container holding the page's view at full size; any failure finishes the
				// activity.
				mContentView=videoQuery.id(R.id.VideoLay).getView();
				mContentView.setVisibility(View.GONE);

				mCustomViewContainer = new FrameLayout(getActivity());
				mCustomViewContainer.setLayoutParams(LayoutParameters);
				mCustomViewContainer
						.setBackgroundResource(android.R.color.black);
				view.setLayoutParams(LayoutParameters);
				mCustomViewContainer.addView(view);
				mCustomView = view;
				
				
				
				mCustomViewCallback = callback;
				mCustomViewContainer.setVisibility(View.VISIBLE);
				getActivity().setContentView(mCustomViewContainer);
			} catch (Exception e) {
				if(getActivity()!=null)
					getActivity().finish();
			}
		}

		@Override
		public void onHideCustomView() {
			try {
				if (mCustomView == null)
					return;
				
				mCustomView.setVisibility(View.GONE);
				mCustomViewContainer.removeView(mCustomView);
				mCustomView = null;
				mCustomViewContainer.setVisibility(View.GONE);
				mCustomViewCallback.onCustomViewHidden();
				mContentView.setVisibility(View.VISIBLE);
				getActivity().getSupportFragmentManager().beginTransaction().remove(Fragment_video.this).commit();
				getActivity().recreate();

			} catch (Exception e) {
				if(getActivity()!=null)
					getActivity().finish();
			}
		}
	}

	/**
	 * The video and flag go into static fields, not the arguments bundle, which stays empty, so
	 * creating another instance changes what every existing instance shows.
	 */
	public static Fragment_video newInstance(Video v, boolean b) {
		Fragment_video ef = new Fragment_video();
		cv = v;
		needOpenComment = b;
		Bundle args = new Bundle();
		ef.setArguments(args);
		return ef;
	}

	private class likeClick implements View.OnClickListener{
		/**
		 * This copy shadows the static field and keeps the video as it was when the listener was
		 * attached.
		 */
		Video cv;
		public likeClick(Video cv){
			this.cv=cv;
		}

		@Override
		public void onClick(View arg0) {
			final Button like_button=(Button)arg0;
			Thread TH = new Thread() {
				public void run() {
					try {
						if (getActivity() == null)
							return;
						// The server call follows the current user_like, and the local count and
						// flag change only after it returns without an exception. Example: unliked
						// with 4 likes becomes liked with 5 and the label shows "(5)".
						if (!cv.user_like) {
							ManagerAPI.api(getActivity()).addLike(cv.owner_id, cv.vid, "video", "","");
						} else {
							ManagerAPI.api(getActivity()).deleteLike(cv.owner_id, cv.vid, "video");
						}
						if (getActivity() == null)
							return;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!cv.user_like) {
									cv.like_count++;
								} else {
									cv.like_count--;
								}

								cv.user_like = !cv.user_like;

								// Zero likes show the plain like text instead of a count.
								if (cv.like_count != 0) {
									like_button.setText(getResources().getString(R.string._d_like_count) + "(" + cv.like_count + ")");
								} else {
									like_button.setText(getResources().getString(R.string._d_like));
								}

								if (getActivity() == null)
									return;
								Activity _Activity = getActivity();
								like_button.setCompoundDrawablesWithIntrinsicBounds(null, null, lib.getLikeDraw(_Activity, cv.user_like, cv.like_count), null);
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
					}
					super.run();
				}
			};
			TH.setDaemon(true);
			TH.start();
		}
	}
}
