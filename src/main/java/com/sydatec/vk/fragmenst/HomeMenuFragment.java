/*
 * Builds the side-drawer home menu: the active account's avatar, name and status at the top,
 * quick-switch avatars for the other logged-in accounts, and a list of panels that open content
 * fragments in the main screen. onCreateView inflates the layout and shows the name and status
 * cached in preferences. It wires each panel, tints the icons and calls refreshAccounts, whose two
 * daemon threads fetch account pictures and the live profile and post results back to the UI
 * thread. applyProfile is the shared UI step that shows the fetched status and user, caches the
 * status and may refresh the stored account picture. Tapping a quick-switch avatar makes that
 * account active and runs AnimateView, which ends by reopening news and rebuilding the account
 * slots; messages delivered after Reg trigger an avatar redraw or a profile reload.
 */
package com.sydatec.vk.fragmenst;

import CircleButton.CircularProgressButton;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Account;
import com.sydatec.vk.api.ActivityLoginManager;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.api.UserVKprofile;
import com.sydatec.vk.fragmentsL.LAudioFragment;
import com.sydatec.vk.fragmentsL.LDialogFragment;
import com.sydatec.vk.fragmentsL.LFragmentDoc;
import com.sydatec.vk.fragmentsL.LFragmentFollow;
import com.sydatec.vk.fragmentsL.LFragmentNewsComment;
import com.sydatec.vk.fragmentsL.LFragmentNewsResponse;
import com.sydatec.vk.fragmentsL.LFragmentNote;
import com.sydatec.vk.fragmentsL.LNewsFragment;
import com.sydatec.vk.fragmentsL.LPhotoFragment;
import com.sydatec.vk.fragmentsL.LVideoFragment;
import com.sydatec.vk.fragmentsL.LWallFragment;
import com.sydatec.vk.interfaces.Recipient;
import com.sydatec.vk.lib.ImageThreadloader;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.KException;
import vk.api.User;
import vk.api.VkStatus;

public class HomeMenuFragment extends Fragment implements Recipient {

	/**
	 * Passed to openFragmentFriend by the friends panel; it starts at 0 and is not reassigned in
	 * this class.
	 */
	Long uid = (long) 0;
	
	AQuery mainQuery = null;
	String ProtoUrl;
	/**
	 * Latest status text, written by the background threads in forceme and refreshAccounts just
	 * before they post applyProfile, which reads it on the UI thread.
	 */
	String status;
	/**
	 * Profile of the active account, set only when getProfiles returns exactly one user;
	 * applyProfile stops before the name and avatar steps while it is null, and the wall panel
	 * hands it to WallFragment.
	 */
	User currentUser = null;

	/**
	 * Base animation unit in milliseconds: AnimateView uses 6 times it (450 ms) for the swap
	 * movement and 0 times it for the instant snap back.
	 */
	int animDuration= 75;
	/**
	 * Set when a quick-switch avatar is tapped and cleared only when the snap-back animation ends,
	 * so taps made during a running switch are ignored.
	 */
	boolean account_change_progress = false;
	/**
	 * Gates the wiring of click handlers and cached texts in onCreateView; it is initialized to
	 * true.
	 */
	Boolean enableListners = true;

	/**
	 * Tap handler for the plus icon. It registers this fragment for messages first, so the events
	 * that follow the picker reach send(), then opens an image chooser. The result goes to the
	 * activity with request code 2, not to this fragment.
	 */
	View.OnClickListener ava_upload = new View.OnClickListener() {

		public void onClick(View v) {
			Reg();
			Intent result = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			ActivityMainScreen._instance.startActivityForResult(Intent.createChooser(result, getString(R.string.pick_image_to_send)), 2);
		}
	};

	/**
	 * Long-press variant on the avatar itself, with the same steps as the tap handler; returning
	 * true consumes the event so no normal click follows.
	 */
	View.OnLongClickListener ava_upload_long = new View.OnLongClickListener() {

		public boolean onLongClick(View v) {
			Reg();
			Intent result = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			ActivityMainScreen._instance.startActivityForResult(Intent.createChooser(result, getString(R.string.pick_image_to_send)), 2);
			return true;
		}
	};


	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {

		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if (0 == attrs.getAttributeName(i).compareTo("contentDescription")) {
			}
		}

		super.onInflate(activity, attrs, savedInstanceState);
	}

	/**
	 * Redraws the top avatar asynchronously from the stored profile image.
	 */
	public void AvaUpdate(){

		Constants._VK_Profile.load(getActivity(), new UserVKprofile.OnBitmapLoaded() {
			@Override
			public void OnLoad(Drawable d) {
				// With the plus icon in the layout, the avatar is replaced only when CIRCLE_AVA is
				// on and the drawable is a BitmapDrawable, which is then cropped by
				// lib.getCroppedBitmap, and the plus icon is retinted. Without the plus icon, the
				// drawable is set unchanged.
				if (mainQuery.id(R.id.home_photo_plus).getImageView()!=null) {
					Boolean corp = Settings.getrSet(getActivity(), "CIRCLE_AVA", false);
					if (corp) {
						Drawable D = d;
						if (D instanceof BitmapDrawable) {
							mainQuery.id(R.id.home_ava_image).image(lib.getCroppedBitmap(((BitmapDrawable) D).getBitmap()));
						}
					}
					mainQuery.id(R.id.home_photo_plus).image(lib.applyColorFilter(ActivityMainScreen._instance,lib.getIntFromTheme(getActivity(), R.attr.ic_wall_photo_plus), R.attr.drawler_text_color));
				} else {
					mainQuery.id(R.id.home_ava_image).image(d);
				}
			}
		});
	}

	/**
	 * Inflates and wires the menu. The network refresh starts only at the end through
	 * refreshAccounts, so the first frame shows values cached in preferences.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			if (getArguments() != null) {
				getArguments();
			} else {
				getActivity().getIntent().getExtras();
			}
		}

		View vi = inflater.inflate(R.layout.just_fragment_home, container, false);

		mainQuery = new AQuery(vi);

		if (enableListners) {
			mainQuery.id(R.id.home_photo_plus).clicked(ava_upload);
			mainQuery.id(R.id.home_ava_image).longClicked(ava_upload_long);

			// Status and name are read from preferences keyed by a prefix plus the account id,
			// e.g. STATUS12345 for id 12345; applyProfile writes the STATUS key after each fetch.
			mainQuery.id(R.id.home_online).text(lib.smileText(getActivity(), Settings.getStringFromPref(getActivity(), "STATUS" + String.valueOf(Constants._account.getID(getActivity()))) , null)).visible();
			mainQuery.id(R.id.home_name).text(Settings.getStringFromPref(getActivity(), "USERNAME" + String.valueOf(Constants._account.getID(getActivity()))));

			// The account switcher area is shown only when more than one account is logged in.
			if (ActivityLoginManager.GetAccountList(getActivity()).size() > 1){
				mainQuery.id(R.id.home_sing).visible();
			} else {
				mainQuery.id(R.id.home_sing).gone();
			}

			mainQuery.id(R.id.home_info).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityMainScreen.ChangeMidFragmenTo(FragmentUserInfo.newInstance(Constants._account.getID(getActivity())));
				}
			});


			mainQuery.id(R.id.home_settings).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityMainScreen.ChangeMidFragmenTo(SettingsFragment.newInstance());
				}
			});

			// Each panel follows one rule: if the main screen already shows the matching fragment
			// type, only the drawer closes; otherwise a new fragment opens. News and wall also
			// clear the fragment stack first.
			mainQuery.id(R.id.panel_news).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ActivityMainScreen.getCurrentFragment()  != null && (ActivityMainScreen.getCurrentFragment() instanceof LNewsFragment ) ) {
						ActivityMainScreen.CloseRightDrawler();
					} else {
						ActivityMainScreen._instance.CleadStackFragment();
						ActivityMainScreen.ChangeMidFragmenTo(NewsFragment.newInstance());
					}
				}
			});

			mainQuery.id(R.id.panel_messages).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ActivityMainScreen.getCurrentFragment()  != null && (ActivityMainScreen.getCurrentFragment() instanceof LDialogFragment)) {
						ActivityMainScreen.CloseRightDrawler();
					} else {
						ActivityMainScreen.OpenDialogsFragment();
					}
				}
			});

			mainQuery.id(R.id.panel_wall).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// For per-user screens the current fragment counts as a match only when it
					// shows id 0 or the active account's id. A wall open for another user, say id
					// 42, is replaced by the own wall.
					Fragment current = ActivityMainScreen.getCurrentFragment();
					if(current != null && (current instanceof LWallFragment)
							&& (((LWallFragment)current).userid == 0 || ((LWallFragment)current).userid == Constants._account.getID(getActivity()))) {
						ActivityMainScreen.CloseRightDrawler();
					} else {
						ActivityMainScreen._instance.CleadStackFragment();
						// The new wall gets owner 0 and the currentUser fetched in the background,
						// which may still be null.
						ActivityMainScreen.ChangeMidFragmenTo(WallFragment.newInstance(getActivity(), 0L, false, currentUser));
					}
				}
			});


			mainQuery.id(R.id.panel_friends).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Fragment current = ActivityMainScreen.getCurrentFragment();
					if (current != null && (current instanceof FriendsPager)
						&& (((FriendsPager)current).userid == 0 || ((FriendsPager)current).userid == Constants._account.getID(getActivity()))
					){
						ActivityMainScreen.CloseRightDrawler();
					} else {
						// Goes through the activity helper with the uid field rather than the
						// account id.
						ActivityMainScreen.openFragmentFriend(uid);
					}
				}
			});

			mainQuery.id(R.id.panel_groups).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ActivityMainScreen.getCurrentFragment()  != null && (ActivityMainScreen.getCurrentFragment() instanceof GroupChooseFragment ) ) {
						ActivityMainScreen.CloseRightDrawler();
					} else {
						ActivityMainScreen.ChangeMidFragmenTo(GroupChooseFragment.newInstance());
					}
				}
			});

			mainQuery.id(R.id.panel_audio).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Fragment current = ActivityMainScreen.getCurrentFragment();
					if (current != null && (current instanceof LAudioFragment)
							&& (((LAudioFragment)current).uid == 0 || ((LAudioFragment)current).uid.equals(Constants._account.getID(getActivity())))
							){
						ActivityMainScreen.CloseRightDrawler();
					} else {
						// Audio, followers, notes and docs open for the active account's id
						// explicitly, while video and photos pass owner 0.
						ActivityMainScreen.ChangeMidFragmenTo(AudioFragment.newInstance(Constants._account.getID(getActivity()),false));
					}
				}
			});

			mainQuery.id(R.id.panel_video).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Fragment current = ActivityMainScreen.getCurrentFragment();
					if (current != null && (current instanceof LVideoFragment)
							&& (((LVideoFragment)current).uid == 0 || ((LVideoFragment)current).uid == Constants._account.getID(getActivity()))
							){
						ActivityMainScreen.CloseRightDrawler();
					} else {
						ActivityMainScreen.ChangeMidFragmenTo(VideoFragment.newInstance(0L, false));
					}
				}
			});

			mainQuery.id(R.id.panel_album).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Fragment current = ActivityMainScreen.getCurrentFragment();
					if (current != null && (current instanceof LPhotoFragment)
							&& (((LPhotoFragment)current).uid == 0 || ((LPhotoFragment)current).uid.equals(Constants._account.getID(getActivity())))
							){
						ActivityMainScreen.CloseRightDrawler();
					} else {
						ActivityMainScreen.ChangeMidFragmenTo(imageFragment.newInstance((long) 0, null));
					}
				}
			});

			mainQuery.id(R.id.panel_comments).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Fragment current = ActivityMainScreen.getCurrentFragment();
					// Comments, answers and bookmarks match on fragment type alone, with no owner
					// check.
					if (current != null && (current instanceof LFragmentNewsComment)){
						ActivityMainScreen.CloseRightDrawler();
					} else {
						ActivityMainScreen.ChangeMidFragmenTo(Fragment_news_comments.newInstance());
					}
				}
			});

			mainQuery.id(R.id.panel_answer).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Fragment current = ActivityMainScreen.getCurrentFragment();
					if (current != null && (current instanceof LFragmentNewsResponse)){
						ActivityMainScreen.CloseRightDrawler();
					} else {
						ActivityMainScreen.ChangeMidFragmenTo(Fragment_news_otvet.newInstance());
					}
				}
			});

			mainQuery.id(R.id.panel_bookmark).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Fragment current = ActivityMainScreen.getCurrentFragment();
					if (current != null && (current instanceof FavoriteFragment)){
						ActivityMainScreen.CloseRightDrawler();
					} else {
						ActivityMainScreen.ChangeMidFragmenTo(FavoriteFragment.newInstance());
					}
				}
			});

			mainQuery.id(R.id.panel_folowers).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Fragment current = ActivityMainScreen.getCurrentFragment();
					if (current != null && (current instanceof LFragmentFollow)
							&& (((LFragmentFollow)current).uid == 0 || ((LFragmentFollow)current).uid == Constants._account.getID(getActivity()))
							){
						ActivityMainScreen.CloseRightDrawler();
					} else {
						ActivityMainScreen.ChangeMidFragmenTo(FollowersFragment.newInstance(Constants._account.getID(getActivity()), false));
					}
				}
			});

			mainQuery.id(R.id.panel_notes).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Fragment current = ActivityMainScreen.getCurrentFragment();
					if (current != null && (current instanceof LFragmentNote)
							&& (((LFragmentNote)current).uid == 0 || ((LFragmentNote)current).uid == Constants._account.getID(getActivity()))
							){
						ActivityMainScreen.CloseRightDrawler();
					} else {
						ActivityMainScreen.ChangeMidFragmenTo(NoteFragment.newInstance(Constants._account.getID(getActivity())));
					}
				}
			});

			mainQuery.id(R.id.panel_doc).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Fragment current = ActivityMainScreen.getCurrentFragment();
					if (current != null && (current instanceof LFragmentDoc)
							&& (((LFragmentDoc)current).owner_id == 0 || ((LFragmentDoc)current).owner_id == Constants._account.getID(getActivity()))
							){
						ActivityMainScreen.CloseRightDrawler();
					} else {
						ActivityMainScreen.ChangeMidFragmenTo(FragmentDocs.newInstance(Constants._account.getID(getActivity())));
					}
				}
			});

		}

		// Each icon is a themed drawable tinted with the drawer text color, so it follows the
		// current theme; DoLiveView is applied to each row view.
		long start = System.currentTimeMillis();
		mainQuery.id(R.id.home_photo_plus).image(lib.applyColorFilter(ActivityMainScreen._instance,lib.getIntFromTheme(getActivity(), R.attr.ic_wall_photo_plus), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.panel_news).getView());
		mainQuery.id(R.id.panel_news_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_news_im), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.panel_messages).getView());
		mainQuery.id(R.id.panel_messages_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_message), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.panel_wall).getView());
		mainQuery.id(R.id.panel_wall_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_wall), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.panel_friends).getView());
		mainQuery.id(R.id.panel_friends_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_friends), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.panel_groups).getView());
		mainQuery.id(R.id.panel_groups_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_groups), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.panel_audio).getView());
		mainQuery.id(R.id.panel_audio_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_audio), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.panel_video).getView());
		mainQuery.id(R.id.panel_video_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_video), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.panel_album).getView());
		mainQuery.id(R.id.panel_album_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_photos), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.panel_comments).getView());
		mainQuery.id(R.id.panel_comments_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_comment), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.panel_answer).getView());
		mainQuery.id(R.id.panel_answer_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_answers), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.panel_bookmark).getView());
		mainQuery.id(R.id.panel_bookmark_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_favorite), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.panel_folowers).getView());
		mainQuery.id(R.id.panel_folowers_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_folowers), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.panel_notes).getView());
		mainQuery.id(R.id.panel_notes_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_notes), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.panel_doc).getView());
		mainQuery.id(R.id.panel_doc_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_doc), R.attr.drawler_text_color));
		mainQuery.id(R.id.home_info_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_info), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.home_info).getView());
		mainQuery.id(R.id.home_settings_img).image(lib.applyColorFilter(getActivity(),lib.getIntFromTheme(getActivity(), R.attr.ic_profile_settings), R.attr.drawler_text_color));
		lib.DoLiveView(mainQuery.id(R.id.home_settings).getView());

		// Starts the background loads of other accounts' pictures and the live profile; their
		// results reach the views later on the UI thread.
		refreshAccounts(true);

		long end = System.currentTimeMillis();
		long passed = end - start;

		// Tags the root view so it can be found by tag.
		vi.setTag("HomeFrag");

		return vi;
	}

	/**
	 * Plays the account switch after the click handler has already made the tapped account active.
	 * The main avatar shrinks toward the tapped slot while the slot avatar grows into the main
	 * spot; then both snap back and their drawables are swapped. size is the total account count;
	 * name is not read here.
	 */
	private void AnimateView(AQuery aq, final View v, final String name, final int size){

		// With three accounts both slots are filled. If the tapped view is not account_1,
		// account_1 slides out of the way during the move and slides back in at the end.
		if (size == 3 && v.getId() != R.id.account_1) {
			aq.id(R.id.account_1).animate(R.anim.slide_out_to_top).invisible();
		}

		// Start positions of both views are recorded so the second animation can return them
		// exactly.
		final float x = v.getX();
		final float y = v.getY();

		final float fx = aq.id(R.id.home_ava_image).getView().getX();
		final float fy = aq.id(R.id.home_ava_image).getView().getY();

		mainQuery.id(R.id.home_name).animate(R.anim.fadeout).invisible();
		mainQuery.id(R.id.home_photo_plus).animate(R.anim.fadeout).invisible();
		mainQuery.id(R.id.home_online).animate(R.anim.fadeout).invisible();
		mainQuery.id(R.id.include_lay).animate(R.anim.slide_out_to_bottom).invisible();


		// Drawables are captured before the move so they can be exchanged once the views are back
		// in place.
		final Drawable old_d = aq.id(R.id.home_ava_image).getImageView().getDrawable();
		final Drawable new_d = ((ImageView) v).getDrawable();
		// The main avatar moves to the slot position minus 17 dp and scales to 0.52, while the
		// slot avatar moves to 16 dp from the corner and scales to 1.89; both run for 6 x 75 = 450
		// ms.
		aq.id(R.id.home_ava_image).getView().animate().x(x - lib.DPtoPixel(getActivity(), 17)).y(y - lib.DPtoPixel(getActivity(), 17)).scaleX(0.52f).scaleY(0.52f).setDuration(animDuration * 6);
		v.animate().setDuration(animDuration * 6).x(lib.DPtoPixel(getActivity(), 16)).y(lib.DPtoPixel(getActivity(), 16)).scaleX(1.89f).scaleY(1.89f).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
						 

					}

					@Override
					public void onAnimationEnd(Animator animation) {

						// Texts are reloaded from preferences under the new account id, because
						// the click handler already switched Constants._account.
						mainQuery.id(R.id.home_online).text(lib.smileText(getActivity(), Settings.getStringFromPref(getActivity(), "STATUS" + String.valueOf(Constants._account.getID(getActivity()))) , null) ).animate(R.anim.fadein).visible();
						mainQuery.id(R.id.home_name).text(Settings.getStringFromPref(getActivity(), "USERNAME" + String.valueOf(Constants._account.getID(getActivity())))).animate(R.anim.fadein).visible();
						mainQuery.id(R.id.home_photo_plus).animate(R.anim.fadein).visible();
						mainQuery.id(R.id.home_online).animate(R.anim.fadein).visible();
						// Only when the panel list has slid back in does the main screen reset:
						// gnf is cleared, the stack emptied, news opened without closing the
						// drawer, and message 28 sent to registered recipients.
						mainQuery.id(R.id.include_lay).animate(R.anim.slide_in_from_bottom, new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								ActivityMainScreen.gnf = null;
								ActivityMainScreen._instance.CleadStackFragment();
								ActivityMainScreen.ChangeMidFragmenNoClose(NewsFragment.newInstance());

								RecipientsManager.getInstance().SendToRecipient(28, null);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						}).visible();

						// Duration 75 x 0 = 0, so both views jump straight back to their recorded
						// start positions.
						aq.id(R.id.home_ava_image).getView().animate().x(fx).y(fy).scaleX(1).scaleY(1).setDuration(animDuration * 0);
						v.animate().x(x).y(y).scaleX(1).scaleY(1).setDuration(animDuration * 0).setListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {
								
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								 
								// Exchanging the drawables at the original positions leaves the
								// new account's picture on top and the old one in the slot.
								aq.id(R.id.home_ava_image).image(new_d);
								((ImageView) v).setImageDrawable(old_d);
								// Clearing the flag here allows the next quick switch only after
								// the whole sequence has finished.
								account_change_progress = false;

								if (size == 3 && v.getId() != R.id.account_1) {
									aq.id(R.id.account_1).animate(R.anim.slide_in_from_top).visible();
								}

								// Rebuilds the slots so they list the accounts other than the
								// newly active one.
								refreshAccounts(false);
							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						});
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
	}

	/**
	 * Downloads and decodes an image on the calling thread, so it belongs off the UI thread;
	 * refreshAccounts calls it from a worker. Returns null for a null or empty url or when the
	 * stream cannot be opened, and otherwise whatever createFromStream yields; errors on close are
	 * ignored.
	 */
	public Drawable loadImageFromUrl(String url) {
		if (url == null || url.length() == 0) return null;
		InputStream is = null;
		try {
			URL urlI = new URL(url);
			is = urlI.openStream();
		} catch (IOException e) {
			return null;
		}
		Drawable d;
		try {
			// The stream is closed in finally whether decoding succeeds or throws.
			d = Drawable.createFromStream(is, "src");
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return d;
	}

	/**
	 * Reloads the status and profile of the active account on a daemon thread and posts
	 * applyProfile. It matches the second worker of refreshAccounts but does not refresh the
	 * stored profile image. Any API, network or JSON failure is printed and nothing is posted.
	 */
	private void forceme() {
		Thread TH = new Thread() {
			@Override
			public void run() {
				if (getActivity() != null) {

					try {

						VkStatus stat = ManagerAPI.api(getActivity()).getStatus(Constants._account.getID(getActivity()));
						HomeMenuFragment.this.status = stat.text;

						ArrayList<String> AS = new ArrayList<>();
						AS.add("" + Constants._account.getID(getActivity()));

						ArrayList<User> AU = ManagerAPI.api(getActivity()).getProfiles(AS, null, "");
						// One user is expected for the single id sent; any other count leaves
						// currentUser as it was.
						if (AU.size() == 1) {
							currentUser = AU.get(0);
						}

						// The fragment may have been detached during the network calls, so the
						// activity is checked again before posting.
						if (getActivity() != null) {
							getActivity().runOnUiThread(applyProfile);
						}

					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (KException e) {
						e.printStackTrace();
					}

				}

			}
		};

		// As a daemon thread it does not keep the process alive.
		TH.setDaemon(true);
		TH.start();
	}


	/**
	 * Runs two daemon threads in parallel; the update flag is not read. The first fills the
	 * quick-switch slots from stored account pictures; the second fetches the live status and
	 * profile.
	 */
	private void refreshAccounts(final boolean update){
		// Avatars of the other logged-in accounts become quick-switch buttons
		Thread THH = new Thread() {
			@Override
			public void run() {
				try {

					if (getActivity()!=null) {

						final ArrayList<Long> my_accounts = ActivityLoginManager.GetAccountList(getActivity());

						// position counts only the accounts that are not active, including those
						// without a stored picture. Position 1 maps to account_2, position 2 to
						// account_1, and later positions get no view. Example: accounts [A, B, C]
						// with B active give A to account_2 and C to account_1.
						int position=0;
						for (int i=0 ; i < my_accounts.size() ; i++){
							if (!my_accounts.get(i).equals(Constants._account.user_id)){
								position++;
								Drawable d =  Account.loadDrawable(getActivity(), ""+String.valueOf(my_accounts.get(i)));
								BitmapDrawable bd = (BitmapDrawable)d;

								final Long id = my_accounts.get(i);
								// Only a non-null drawable is cropped; the cast above turns a null
								// drawable into a null reference without failing.
								final  Bitmap b = d != null ? lib.getCroppedBitmap(bd.getBitmap()) : null;
								final  String name = Settings.getStringFromPref(getActivity(), "USERNAME" + String.valueOf(id));
								final int pos = position;

								// An account without a stored picture leaves its slot untouched
								// but still uses up its position.
								if (d!=null && getActivity()!=null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {


											AQuery aqi = null;

											if (pos == 1){
												aqi = mainQuery.id(R.id.account_2);
											}

											if (pos == 2){
												aqi = mainQuery.id(R.id.account_1);
											}

											if (aqi!=null){
												aqi.image(b).visible();

												aqi.clicked(new View.OnClickListener() {

													@Override
													public void onClick(final View v) {

														// A tap switches accounts only when no switch is
														// running: the tapped account is loaded, saved and
														// restored as current, and the API client is rebuilt
														// with its token before the animation starts.
														if (!account_change_progress) {
															account_change_progress = true;
															Constants._account.load(getActivity(), "" + String.valueOf(id));
															Constants._account.save(getActivity());
															Constants._account.restore(getActivity());
															ManagerAPI.createApi(Constants._account.access_token, "" + Constants._account.user_id);

															// my_accounts.size() is the total account count,
															// which AnimateView compares with 3.
															AnimateView(mainQuery, v, name, my_accounts.size());
														}

													}
												});
											}
										}
									});

								}

							}
						}

					}


				} catch (Exception e) {
					e.printStackTrace();
				}

				super.run();
			}

		};

		THH.setDaemon(true);
		THH.start();

		// Second worker: it fetches status and profile and posts applyProfile, then downloads the
		// user's photo here and stores it as the main profile drawable when it decodes.
		Thread TH = new Thread() {
			@Override
			public void run() {
				if (getActivity() != null) {

					try {

						VkStatus stat = ManagerAPI.api(getActivity()).getStatus(Constants._account.getID(getActivity()));
						HomeMenuFragment.this.status = stat.text;
						Constants._VK_Profile.getUrlImage(getActivity());
						ArrayList<String> AS = new ArrayList<>();
						AS.add("" + Constants._account.getID(getActivity()));

						ArrayList<User> AU = ManagerAPI.api(getActivity()).getProfiles(AS, null, "");
						if (AU.size() == 1) {
							currentUser = AU.get(0);
						}

						if (getActivity() != null) {
							getActivity().runOnUiThread(applyProfile);

							// The download runs on this worker after applyProfile was only posted,
							// so the UI update and the download proceed independently.
							String url = lib.getPhotoFromUserList(currentUser, getActivity());
							Drawable d = loadImageFromUrl(url);

							if (d != null) {
								Constants._VK_Profile.SetMainDraw(d, getActivity(), url);
							}

						}

					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (KException e) {
						e.printStackTrace();
					}

				}

			}
		};

		TH.setDaemon(true);
		TH.start();
	}



	/**
	 * Applies the fetched status and profile on the UI thread and is also re-run after a failed
	 * status update. It expects status to be set beforehand.
	 */
	Runnable applyProfile = new Runnable() {
		@Override
		public void run() {
			if (getActivity()!=null) {

				// An empty status shows a prompt at 45% opacity instead of the text.
				if (status.length()!=0) {
					mainQuery.id(R.id.home_online).text(lib.smileText(getActivity(), status, null ) ).visible();
					mainQuery.id(R.id.home_online).getView().setAlpha(1);
				} else {
					mainQuery.id(R.id.home_online).text(getString(R.string.set_status)).visible();
					mainQuery.id(R.id.home_online).getView().setAlpha((float) 0.45);
				}
				
				// Tapping the status opens the new-post dialog layout as a status editor, with the
				// attachment and emoji buttons hidden.
				mainQuery.id(R.id.home_online).clicked(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						
						final Dialog d = lib.GetCenterDialog(getActivity(),true, 0);
						
						WindowManager.LayoutParams lp =  d.getWindow().getAttributes();
						d.getWindow().setAttributes(lp);
						d.setCanceledOnTouchOutside(true);
						d.setContentView(R.layout.xml_new_post);

						int color = lib.getIntFromTheme(getActivity(), R.attr.ic_smile);
						lib.applyColorFilter(getActivity(), color, R.attr.icon_color_activ);
						color = lib.getIntFromTheme(getActivity(), R.attr.ic_keyboard);
						lib.applyColorFilter(getActivity(), color, R.attr.icon_color_activ);

						TextView txt  = (TextView) d.findViewById(R.id.gui_song_name);
						final EditText edit = (EditText) d.findViewById(R.id.auto_input_to_send);
						CircularProgressButton btn_send = (CircularProgressButton) d.findViewById(R.id.btn_send);
						btn_send.setText("Обновить");

						txt.setText(getString(R.string.enter_new_status));
						d.findViewById(R.id.input_add_attach).setVisibility(View.GONE);
						View emoji = d.findViewById(R.id.input_smiles_btn);
						emoji.setVisibility(View.GONE);


						d.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {

								// The label shows the typed text at once, before the request is
								// sent on a daemon thread.
								d.dismiss();
								mainQuery.id(R.id.home_online).text(lib.smileText(getActivity(), edit.getText().toString(), null ) ).
										animate(R.anim.fadein).visible();
								mainQuery.id(R.id.home_online).getView().setAlpha(1);

								Thread thread = new Thread(){
									 public void run() {
										 try {
											// The status field is not changed when the request
											// succeeds, so the cached STATUS preference keeps the
											// old text until the next fetch.
											ManagerAPI.api(getActivity()).setStatus(edit.getText().toString(), "");
										} catch (Exception e) {
											e.printStackTrace();
											// Show the last saved status again, since the new one was not stored.
											final Activity a = getActivity();
											if (a != null) {
												a.runOnUiThread(applyProfile);
											}

										}

									};
									
								};

								thread.setDaemon(true);
								thread.start();

							}
						});






                        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

						d.show();
					}
				});
				
				// Caching the status under STATUS plus the account id lets onCreateView and
				// AnimateView show it before the next network fetch.
				Settings.setStringFromPref(getActivity(), "STATUS" + String.valueOf(Constants._account.getID(getActivity())), status);

				// The status steps above run even without a profile; the name and avatar steps
				// below need currentUser.
				if (getActivity() == null || currentUser == null) 
					return;
				 
				mainQuery.id(R.id.home_name).text(lib.getNameFromUser(currentUser));	


				Boolean corp = Settings.getrSet(getActivity(), "CIRCLE_AVA", false);
				// The flag passed to the image loader is true only when circular avatars are
				// enabled and the plus icon exists in the layout.
				Boolean imageSquere = corp && mainQuery.id(R.id.home_photo_plus).getView()!=null;

				ThrederImage.SetThreadmage(getActivity(), mainQuery.id(R.id.home_ava_image).getImageView(), lib.getPhotoFromUser(currentUser), imageSquere, true );

				// When the account's stored picture needs an update for this photo URL, it is
				// downloaded off the UI thread and saved under the account id. refreshAccounts
				// later reads that picture through Account.loadDrawable for the quick-switch
				// slots.
				if (Constants._account.needUpdateImageOfAccount(getActivity(), lib.getPhotoFromUser(currentUser), "" + String.valueOf(Constants._account.getID(getActivity()) ) ) ){
					Thread Th = new Thread(){
						 public void run() {

							try {

								ImageThreadloader lod = new ImageThreadloader();
								Drawable d = lod.loadImageFromUrl(lib.getPhotoFromUser(currentUser));
								Account.SetMainDraw(d, getActivity(), lib.getPhotoFromUser(currentUser), "" + String.valueOf(Constants._account.getID(getActivity()) ) );


							} catch (final Exception e) {
								e.printStackTrace();
							}
						 
						};
						
					};

					Th.setDaemon(true);
					Th.start();
				}

			}

		}
	};

	@Override
	public void send(int type, Object what) {
		if (type == 30){
			AvaUpdate();
		}
		if (type == 13){
			forceme();
			UnReg();
		}
	}

	@Override
	public void Reg(){
		RecipientsManager.getInstance().RegisterRecipient(this);
	}

	@Override
	public void UnReg(){
		RecipientsManager.getInstance().UnRegisterRecipient(this);

	}

	/**
	 * An empty argument bundle is attached, so getArguments is non-null for instances made here.
	 */
	public static Fragment newInstance() {
		HomeMenuFragment hf = new HomeMenuFragment();

		Bundle args = new Bundle();

		hf.setArguments(args);

		return hf;
	}
}
