/*
 * Hosts the app's navigation surface: a DrawerLayout whose middle container R.id.mid receives
 * every section as a back-stacked fragment replacement, with a side menu and, in the right drawer,
 * a dialog list. The running instance is published in the static _instance, so fragments and other
 * classes reach the open, drawer and network helpers statically; most helpers check it and do
 * nothing without a screen. Network actions run on daemon threads through inBackground with an Api
 * from ManagerAPI. Results of pickers started from here come back in onActivityResult, where
 * uploads start and RecipientsManager messages with ids such as 0, 13 and 30 tell the screens that
 * listen.
 */
package com.sydatec.vk.miro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sydatec.vk.api.AppRater;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.OnCllckListner;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.adapters.commentAdapter;
import com.sydatec.vk.fragmenst.AudioFragment;
import com.sydatec.vk.fragmenst.BDayFragment;
import com.sydatec.vk.fragmenst.ChatFragment;
import com.sydatec.vk.fragmenst.DialogsFragment;
import com.sydatec.vk.fragmenst.EmptyFragment;
import com.sydatec.vk.fragmenst.FollowersFragment;
import com.sydatec.vk.fragmenst.FragmentDocs;
import com.sydatec.vk.fragmenst.FragmentUserInfo;
import com.sydatec.vk.fragmenst.Fragment_news_otvet;
import com.sydatec.vk.fragmenst.FriendsPager;
import com.sydatec.vk.fragmenst.GroupFragment;
import com.sydatec.vk.fragmenst.GroupFriendFragment;
import com.sydatec.vk.fragmenst.NoteFragment;
import com.sydatec.vk.fragmenst.PhotoWithFragment;
import com.sydatec.vk.fragmenst.TopicFragment;
import com.sydatec.vk.fragmenst.VideoFragment;
import com.sydatec.vk.fragmenst.WallFragment;
import com.sydatec.vk.fragmenst.communicationFragment;
import com.sydatec.vk.fragmenst.imageFragment;
import com.sydatec.vk.fragmentsL.L_S_FragmentComment;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.service.AudioService;
import com.sydatec.vk.service.LongPollService;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import mi.vslav.miro.R;
import vk.api.Api;
import vk.api.Audio;
import vk.api.Comment;
import vk.api.Group;
import vk.api.GroupTopic;
import vk.api.NewsItem;
import vk.api.Newsfeed;
import vk.api.User;
import vk.api.WallMessage;
import vk.interfac.WallNews;

/**
 * The main screen: the middle pane that every section opens in, the side menu drawer and the
 * dialog list in the right drawer.
 */
public class ActivityMainScreen extends OnCllckListner {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
	 * newer instance is not wiped by an older one's destroy.
	 */
	public static ActivityMainScreen _instance;
	/**
	 * The news feed kept between visits of the news screen.
	 */
	public static Newsfeed gnf;
	/**
	 * A User or Group whose page opens on the next resume.
	 */
	public static Object ONRESUMEOPEN;

	private DrawerLayout drawer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before the layout is inflated; with no stored style it falls back
		// to MainTheme.
		Integer style = Settings.getIntFromPref(this, "STYLE_APP");
		setTheme(style != null ? style : R.style.MainTheme);
		_instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_screen);
		drawer = (DrawerLayout) findViewById(R.id.drawer);

		// Only on a fresh start; after recreation the fragment manager restores both panes itself.
		if (savedInstanceState == null) {
			Fragment start = EmptyFragment.newInstance();
			if (start != null)
				getSupportFragmentManager().beginTransaction().replace(R.id.mid, start).commit();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.right_panel, DialogsFragment.newInstance(false)).commit();
		}
		// Intents that arrive while the activity is already running are handled in onNewIntent
		// instead.
		openFromIntent(getIntent());

		checkLicense();
		AppRater.app_launched(this);
		startService(new Intent(this, AudioService.class));
		// Long-poll notifications start only when the _PUSH_NOTY_ENABLE trigger is on.
		if (Settings.getTrigers(this).get("_PUSH_NOTY_ENABLE"))
			startService(new Intent(this, LongPollService.class));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes later getIntent calls see the newest intent.
		setIntent(intent);
		openFromIntent(intent);
	}

	/**
	 * The notices of LongPollService open a dialog or chat (0), the friend requests (2) or the
	 * answers (3).
	 */
	private void openFromIntent(Intent intent) {
		if (intent == null || !intent.hasExtra("intent_type"))
			return;
		// Any other type opens nothing, but the extra is still removed below.
		switch (intent.getIntExtra("intent_type", -1)) {
			case 0:
				// A chat id takes precedence over a user id; a missing user id becomes 0.
				if (intent.hasExtra("CHAT_ID"))
					openFragmentChat(intent.getLongExtra("CHAT_ID", 0));
				else
					openFragmentDialog(intent.getLongExtra("USER_ID_A", 0), null);
				break;
			case 2:
				ChangeMidFragmenTo(FriendsPager.newInstance(0L));
				break;
			case 3:
				ChangeMidFragmenTo(Fragment_news_otvet.newInstance());
				break;
		}
		// Removed so the same Intent object cannot open the screen a second time.
		intent.removeExtra("intent_type");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read and cleared before opening, so one request opens at most one page; objects other
		// than a User or a Group are dropped.
		Object open = ONRESUMEOPEN;
		ONRESUMEOPEN = null;
		if (open instanceof User)
			OpenFragmentProfile((User) open, ((User) open).uid);
		else if (open instanceof Group)
			OpenFragmentGroupProfile((Group) open, ((Group) open).gid);
	}

	@Override
	protected void onDestroy() {
		if (_instance == this)
			_instance = null;
		super.onDestroy();
	}

	/**
	 * An open drawer closes first; then the back stack pops. On the start screen, setting 0
	 * opens the menu and 1 leaves.
	 */
	@Override
	public void onBackPressed() {
		// Back handles the drawers first, then the back stack, and only on an empty stack consults
		// the setting.
		if (drawer.isDrawerOpen(GravityCompat.START) || drawer.isDrawerOpen(GravityCompat.END)) {
			drawer.closeDrawers();
			return;
		}
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			return;
		}
		// An unset preference counts as 0, opening the menu.
		if (Settings.getIntFromPref(this, "ON_BACK_DOIT_INT", 0) == 0)
			drawer.openDrawer(GravityCompat.START);
		else
			super.onBackPressed();
	}

	// ---- navigation

	private static void show(Fragment f, boolean close, boolean animate) {
		// With no screen or a null fragment the request is silently dropped.
		if (_instance == null || f == null)
			return;
		android.support.v4.app.FragmentTransaction ft = _instance.getSupportFragmentManager().beginTransaction();
		if (animate)
			ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		// Each screen is pushed onto the back stack so Back returns to the previous one. Allowing
		// state loss lets this run after onSaveInstanceState without throwing, though such a
		// change can be lost if the activity is restored.
		ft.replace(R.id.mid, f).addToBackStack(null).commitAllowingStateLoss();
		// closeDrawers closes both drawers, not only the right one.
		if (close)
			CloseRightDrawler();
	}

	public static void ChangeMidFragmenTo(Fragment f) {
		show(f, true, false);
	}

	public static void ChangeMidFragmenNoClose(Fragment f) {
		show(f, false, false);
	}

	public static void ChangeAnimateMidFragmenTo(Fragment f) {
		show(f, true, true);
	}

	public static void openFragmentCustom(Fragment f) {
		ChangeMidFragmenTo(f);
	}

	public static Fragment getCurrentFragment() {
		if (_instance == null)
			return null;
		// Whatever fragment currently fills the middle, possibly null.
		return _instance.getSupportFragmentManager().findFragmentById(R.id.mid);
	}

	public void CleadStackFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once, returning the middle
		// pane to the first committed screen.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Closes the current screen.
	 */
	public void Close() {
		// The pop is asynchronous; on an empty stack it does nothing.
		getSupportFragmentManager().popBackStack();
	}

	public static void OpenDialogsFragment() {
		ChangeMidFragmenTo(DialogsFragment.newInstance());
	}

	public static void OpenFragmentProfile(User u, long uid) {
		ChangeMidFragmenTo(WallFragment.newInstance(_instance, uid, false, u));
	}

	public static void OpenFragmentGroupProfile(Group g, long gid) {
		ChangeMidFragmenTo(WallFragment.newInstance(_instance, gid, true, g));
	}

	public static void OpenFragmentComment(NewsItem n) {
		ChangeMidFragmenTo(L_S_FragmentComment.newInstance(n));
	}

	public static void OpenFragmentComment(WallNews w, Group g) {
		// Callers must pass a NewsItem or a WallMessage; any other WallNews fails at the cast.
		if (w instanceof NewsItem)
			ChangeMidFragmenTo(L_S_FragmentComment.newInstance((NewsItem) w, g));
		else
			ChangeMidFragmenTo(L_S_FragmentComment.newInstance((WallMessage) w, g));
	}

	public static void OpenFragmentComment(GroupTopic t, Group g) {
		ChangeMidFragmenTo(L_S_FragmentComment.newInstance(t, g));
	}

	public static void openFragmentFriend(long uid) {
		ChangeMidFragmenTo(FriendsPager.newInstance(uid));
	}

	public static void openFragmentFollow(long uid) {
		ChangeMidFragmenTo(FollowersFragment.newInstance(uid, false));
	}

	public static void openFragmentGroups(long uid) {
		ChangeMidFragmenTo(GroupFragment.newInstance(uid, false));
	}

	public static void openFragmentPhotoAlbums(long ownerId, Group g) {
		ChangeMidFragmenTo(imageFragment.newInstance(ownerId, g));
	}

	public static void openFragmentPhotoWith(long uid) {
		// Shown in PhotoActivity, whose flexLay the grid's viewer replaces.
		PhotoActivity.customFrag = PhotoWithFragment.newInstance(uid);
		// Unlike the other openers this starts an activity and dereferences _instance directly, so
		// it needs a live screen.
		_instance.startActivity(new Intent(_instance, PhotoActivity.class));
	}

	public static void openFragmentVideo(long ownerId) {
		// The group flag is true exactly when the owner id is negative, and the id keeps its sign,
		// so -5 gives (-5, true).
		ChangeMidFragmenTo(VideoFragment.newInstance(ownerId, ownerId < 0));
	}

	public static void openFragmentVideoWithUser(long uid) {
		ChangeMidFragmenTo(VideoFragment.newInstance(uid, false, true));
	}

	public static void openFragmentAudio(long ownerId) {
		// Unlike the video opener, the id is negated here: -42 gives (42, true) and 42 gives (42,
		// false).
		ChangeMidFragmenTo(ownerId < 0 ? AudioFragment.newInstance(-ownerId, true) : AudioFragment.newInstance(ownerId, false));
	}

	public static void openFragmentNotes(long uid) {
		ChangeMidFragmenTo(NoteFragment.newInstance(uid));
	}

	public static void openFragmentDocs(long ownerId) {
		ChangeMidFragmenTo(FragmentDocs.newInstance(ownerId));
	}

	public static void openFragmentInfo(long id) {
		// Positive ids open user info; zero or negative ids are negated with the flag set, so -7
		// gives (7, true) and 0 gives (0, true).
		ChangeMidFragmenTo(id > 0 ? FragmentUserInfo.newInstance(id) : FragmentUserInfo.newInstance(-id, true));
	}

	public static void openFragmentGroupMembers(Group g) {
		ChangeMidFragmenTo(GroupFriendFragment.newInstance(g));
	}

	public static void openFragmentGroupTopicsList(Group g) {
		ChangeMidFragmenTo(TopicFragment.newInstance(g));
	}

	public static void openFragmentDialog(long uid, User u) {
		ChangeMidFragmenTo(communicationFragment.newInstance(uid, u));
	}

	public static void openFragmentChat(Long chatId) {
		ChangeMidFragmenTo(ChatFragment.newInstance(chatId));
	}

	public static void openFragmentBday(Integer month) {
		ChangeMidFragmenTo(BDayFragment.newInstance(month));
	}

	// ---- drawers

	public static void CloseRightDrawler() {
		if (_instance != null && _instance.drawer != null)
			_instance.drawer.closeDrawers();
	}

	/**
	 * The right panel stays shut while the dialog list fills the middle.
	 */
	public static void DissActivateRightPanel() {
		// Locks only the end-side drawer; ActivateRightPanel unlocks it again.
		if (_instance != null)
			_instance.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
	}

	public static void ActivateRightPanel() {
		if (_instance != null)
			_instance.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
	}

	public static void CloseKeyboard(Activity a) {
		// With no focused view there is no window token to hide the keyboard from.
		if (a == null || a.getCurrentFocus() == null)
			return;
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(a.getCurrentFocus().getWindowToken(), 0);
	}

	// ---- actions on the network, on their own threads

	private interface Call {
		void run(Api api) throws Exception;
	}

	private static void inBackground(final Call call) {
		// _instance is captured when the call is made; with no screen the call is dropped.
		final Context c = _instance;
		if (c == null)
			return;
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// Each call gets a new thread and a fresh Api; failures are only logged, and
					// callers get no result back.
					call.run(ManagerAPI.api(c));
				} catch (Exception e) {
					Log.e("ActivityMainScreen", "request failed", e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public static void likeThis(final long ownerId, final long itemId, final String type) {
		inBackground(api -> api.addLike(ownerId, itemId, type, "", ""));
	}

	public static void disslikeThis(final long ownerId, final long itemId, final String type) {
		inBackground(api -> api.deleteLike(ownerId, itemId, type));
	}

	/**
	 * type is the comment list's kind (commentAdapter.WALL_TYPE, VIDEO_TYPE, IMAGE_TYPE or
	 * TOPIC_TYPE); the comment is removed on the server.
	 */
	public static void deleteComment(final Comment c, final int type, final long ownerId, long pid) {
		// VIDEO_TYPE maps to video, IMAGE_TYPE to photo and TOPIC_TYPE to topic; every other type,
		// WALL_TYPE among them, maps to post.
		final String kind = type == commentAdapter.VIDEO_TYPE ? "video" : type == commentAdapter.IMAGE_TYPE ? "photo"
				: type == commentAdapter.TOPIC_TYPE ? "topic" : "post";
		inBackground(api -> api.deleteComment(kind, ownerId, c.cid));
	}

	public static void AddToFriend(final long uid) {
		inBackground(api -> api.addFriend(uid));
	}

	public static void RemoveFriend(final long uid) {
		inBackground(api -> api.deleteFriend(uid));
	}

	/**
	 * A click listener that sends call and at once runs after, which redraws the new state.
	 */
	private static View.OnClickListener sendThen(final Call call, final View.OnClickListener after) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inBackground(call);
				// after runs at once, without waiting for the server, so the view shows the new
				// state even before the request completes.
				after.onClick(v);
			}
		};
	}

	public static View.OnClickListener AddToGroup(final long gid, final View.OnClickListener after) {
		return sendThen(api -> api.joinGroup(gid, "", ""), after);
	}

	public static View.OnClickListener LeaveGroup(final long gid, final View.OnClickListener after) {
		return sendThen(api -> api.leaveGroup(gid), after);
	}

	// ---- threads and uploads

	/**
	 * Runs r on the main thread, with or without a main screen.
	 */
	public static void RunOnUiThreadMe(Runnable r) {
		if (_instance != null)
			_instance.runOnUiThread(r);
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	public static void sendAudio(final int type, final Audio a) {
		RunOnUiThreadMe(new Runnable() {
			@Override
			public void run() {
				// Recipients are called on the sender's thread, so this delivers the audio on the
				// main thread.
				RecipientsManager.getInstance().SendToRecipient(type, a);
			}
		});
	}

	/**
	 * Posts file to uploadUrl as a multipart form and returns the server's reply. The progress
	 * goes to d in percent.
	 */
	public static JSONObject uploadImageNew(final Activity a, final ProgressDialog d, String uploadUrl, final File file) throws Exception {
		String name = file.getName().toLowerCase();
		// The form field follows the lowercased extension: "Photo.JPG" goes as photo, "clip.mp4"
		// as video_file, and anything else as file.
		String field = name.matches(".*\\.(jpe?g|png|gif|bmp|webp)") ? "photo"
				: name.matches(".*\\.(mp4|3gp|avi|mkv|mov|webm)") ? "video_file" : "file";
		// At least 1, so an empty file cannot divide by zero below.
		final long total = Math.max(file.length(), 1);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart(field, new FileBody(file) {
			@Override
			public void writeTo(OutputStream out) throws IOException {
				// The wrapping stream counts the bytes the body writes.
				super.writeTo(new FilterOutputStream(out) {
					long sent;
					int shown = -1;

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						// Writes the block straight to the wrapped stream, bypassing
						// FilterOutputStream's byte-by-byte write.
						out.write(b, off, len);
						sent += len;
						// For example, 250000 of 1000000 bytes gives 25; the dialog is updated
						// only when the percentage changes, so it gets at most 101 updates.
						final int percent = (int) (sent * 100 / total);
						if (percent != shown && d != null && a != null) {
							shown = percent;
							a.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									d.setProgress(percent);
								}
							});
						}
					}
				});
			}
		});
		HttpPost post = new HttpPost(uploadUrl);
		post.setEntity(entity);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(post);
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} finally {
			// Releases the client's connections after the reply is read, or after a failure.
			client.getConnectionManager().shutdown();
		}
	}

	// ---- results of the pickers started from this screen

	private String pathOf(Uri uri) {
		if (uri == null)
			return null;
		// A file Uri gives its path directly; any other Uri is looked up in the DATA column, and
		// no row gives null.
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		Cursor c = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		if (c == null)
			return null;
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Most cases need both RESULT_OK and returned data.
		boolean ok = resultCode == RESULT_OK && data != null;
		switch (requestCode) {
			case 2:
				if (ok)
					uploadAvatar(pathOf(data.getData()));
				else
					RecipientsManager.getInstance().SendToRecipient(13, null);
				break;
			case 4:
				if (resultCode == RESULT_OK) {
					Uri ring = data == null ? null : (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					// With no ringtone picked, the URI of the silence resource in this package is
					// stored instead.
					Settings.setRing(this, ring != null ? ring.toString() : "android.resource://" + getPackageName() + "/" + R.raw.silence);
				}
				break;
			case 225:
				if (ok)
					askVideo(pathOf(data.getData()));
				break;
			case 777: {
				Uri[] uris = null;
				// The picker's TAG_IMAGE_URI array; on cancel, message 0 still goes out, carrying
				// null.
				if (ok && data.getParcelableArrayExtra("TAG_IMAGE_URI") != null) {
					Parcelable[] picked = data.getParcelableArrayExtra("TAG_IMAGE_URI");
					uris = new Uri[picked.length];
					// Copying into a Uri array throws if any element is not a Uri.
					System.arraycopy(picked, 0, uris, 0, picked.length);
				}
				RecipientsManager.getInstance().SendToRecipient(0, uris);
				break;
			}
			case 6384:
				if (ok)
					FragmentDocs.uploadDoc(this, data.getStringExtra("fileSelected"));
				break;
		}
	}

	/**
	 * Makes the picked image the account's photo, then has the menu reload it.
	 */
	private void uploadAvatar(final String path) {
		if (path == null) {
			RecipientsManager.getInstance().SendToRecipient(13, null);
			return;
		}
		// Shown before the thread starts, and dismissed in the finally below.
		final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.upload_image), true);
		inBackground(new Call() {
			public void run(Api api) throws Exception {
				// The finally runs on success and on failure, so the dialog closes and the menu
				// reloads either way; an exception then reaches inBackground's log.
				try {
					JSONObject o = uploadImageNew(ActivityMainScreen.this, dialog, api.photosGetOwnerPhotoUploadServer(), new File(path));
					// The upload reply's server, photo and hash fields are handed to
					// saveOwnerPhoto.
					api.saveOwnerPhoto(o.getString("server"), o.getString("photo"), o.getString("hash"));
				} finally {
					RunOnUiThreadMe(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							RecipientsManager.getInstance().SendToRecipient(30, null);
							RecipientsManager.getInstance().SendToRecipient(13, null);
						}
					});
				}
			}
		});
	}

	/**
	 * Asks for the picked video's title and description, whether to post it on the wall and
	 * whether it repeats, then uploads it.
	 */
	private void askVideo(final String path) {
		if (path == null)
			return;
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		final EditText title = new EditText(this);
		title.setHint(R.string.vid_name);
		// The title starts as the file's name.
		title.setText(new File(path).getName());
		final EditText desc = new EditText(this);
		desc.setHint(R.string.vid_desc);
		final CheckBox wall = new CheckBox(this);
		wall.setText(R.string.send_post_my_wall);
		final CheckBox repeat = new CheckBox(this);
		repeat.setText(R.string.repeat);
		form.addView(title);
		form.addView(desc);
		form.addView(wall);
		form.addView(repeat);
		new AlertDialog.Builder(this).setTitle(R.string.dialog_add_video).setView(form)
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// The upload starts only on OK; the dialog has no negative button, and
						// dismissing it does nothing.
						VideoFragment.uploadVideo(ActivityMainScreen.this, title.getText(), desc.getText(),
								wall.isChecked(), repeat.isChecked(), path);
					}
				}).show();
	}
}
