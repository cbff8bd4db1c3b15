/*
 * Static helpers that fill one feed or wall row, reached through an AQuery, from a WallNews item.
 * placeHead fills the header: the author's avatar and name, the repost owner's name, and a tap
 * chooser between the two. It also writes the resolved names and photo URLs back into the item.
 * placeTagAttachText fills the body: hashtags, text and attachments. setHeadMenu binds the popup
 * menu, and placeBottom fills the date, repost, like and comment bar. Users and groups are looked
 * up by id: positive ids go to the user map, and other ids go to the group map by absolute value.
 */
package com.sydatec.vk.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmenst.HashNewsFragment;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.attachment_photo;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.util.ArrayList;
import java.util.Map;

import mi.vslav.miro.R;

import vk.api.Attachment;
import vk.api.Group;
import vk.api.NewsItem;
import vk.api.User;
import vk.api.WallMessage;
import vk.interfac.WallNews;

/**
 * Holds no fields. Every method works only on the views under the passed AQuery and on the passed
 * item, so a recycled row layout can be filled again for a different item.
 */
public class NewsReplacer {
	/**
	 * Walks the view tree depth-first and applies the stored text appearance to each leaf
	 * TextView. Nested ViewGroups are searched but not styled. v must be a ViewGroup, or the cast
	 * fails.
	 */
	private static void findAllTextView(final Activity _activity,View v){
		for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
		    View a = ((ViewGroup) v).getChildAt(i);
		    if (a instanceof ViewGroup) {
		        findAllTextView(_activity,a);
		    }
		    else
		    {
		    	// A null preference means no override, so the leaf keeps the style set by its
		    	// layout.
		    	if ((a instanceof TextView)&&(Settings.getIntFromPref(_activity,"WALL_TEXTSIZE_APP")!=null)){
		    		((TextView)a).setTextAppearance(_activity, Settings.getIntFromPref(_activity,"WALL_TEXTSIZE_APP"));
		    	}
		    }
		};
	};
	/**
	 * Resolves the item's source id and copy owner id against the two maps. For example, source id
	 * -123 is looked up as group 123 and source id 456 as user 456. It then binds a tap on
	 * wall_mover that opens a profile or a chooser dialog.
	 */
	public static void placeHead(final Activity _activity,AQuery aq,final Map<Long,User> mapUser, final Map<Long, Group> mapGroup,
				final WallNews newsItem){
		// Circle-avatar preference, false when unset. It is passed to every avatar load in this
		// method, including the dialog's.
		final boolean corp =Settings.getrSet(_activity,"CIRCLE_AVA",false);
		// 72dp converted to pixels. This size is used for the header avatar and both dialog
		// avatars.
		final int size=lib.DPtoPixel(_activity, 72);
		aq.id(R.id.wall_mover).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Object repost;
				final Object main;
				// An id of 0 takes the group branch and looks up key 0.
				if (newsItem.getCopyOwnerId()>0){
					repost=mapUser.get(newsItem.getCopyOwnerId());
				}else{
					repost=mapGroup.get(Math.abs(newsItem.getCopyOwnerId()));
				};
				if (newsItem.GetSourceId()>0){
					main=mapUser.get(newsItem.GetSourceId());
				}else{
					main=mapGroup.get(Math.abs(newsItem.GetSourceId()));
				};
				// With only the original author resolved, its profile opens directly. In every
				// other case the chooser dialog is shown, including when both lookups are null, in
				// which case neither slot gets an avatar or name.
				if ((repost==null)&&(main!=null)){
					if (main instanceof User){
						ActivityMainScreen.OpenFragmentProfile((User) main, ((User)main).uid);
					}else{
						ActivityMainScreen.OpenFragmentGroupProfile((Group) main, ((Group)main).gid);
					};
				}else{
					// Tapping the dialog's outer container closes it without opening anything.
					final Dialog d=new Dialog(_activity,R.style.popupDialogStyle);
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					d.setContentView(R.layout.dialog_pick_post_user);
					final View vi = d.findViewById(R.id.main_in_dialog);
					vi.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							d.dismiss();
						}
					});
					// The tapped view's position in the window becomes the dialog content's
					// padding, so the chooser appears where the header sits, raised by 20dp.
					int[] sizew=new int[2];
					v.getLocationInWindow(sizew);
					// Message 24 is sent each time the chooser opens, and message 25 is sent in
					// onDismiss, so the two always come in pairs.
					RecipientsManager.getInstance().SendToRecipient(24, null);
					AQuery dQuery=new AQuery(vi);
					int sizeCallerHeight=_activity.getWindow().findViewById(android.R.id.content).getHeight();
					int sizeCallerWidth=_activity.getWindow().findViewById(android.R.id.content).getWidth();
					int[] size_ava=new int[2];
					dQuery.id(R.id.wall_ava1).getView().getLocationInWindow(size_ava);
					int downavatar=size_ava[1]-sizew[1];
					vi.setPadding(sizew[0], sizew[1]-lib.DPtoPixel(_activity, 20), 0, 0);
					// Slot 1 always shows the original author and slot 2 the repost owner. An
					// unresolved entity leaves its slot as the layout has it.
					if (main instanceof User){
						
						ThrederImage.SetThreadmage(_activity, dQuery.id(R.id.wall_ava1).getImageView(), lib.getPhotoFromUserList((User)main,_activity), corp,true, size, size);
						dQuery.id(R.id.wall_sender1).text(lib.getNameFromUser((User)main));
					}else {if (main instanceof Group){
						ThrederImage.SetThreadmage(_activity, dQuery.id(R.id.wall_ava1).getImageView(), lib.getPhotoFromGroup((Group)main), corp,true, size, size);
						dQuery.id(R.id.wall_sender1).text(((Group)main).name);
					}};
					if (repost instanceof User){
						ThrederImage.SetThreadmage(_activity, dQuery.id(R.id.wall_ava2).getImageView(), lib.getPhotoFromUserList((User)repost,_activity), corp,true, size, size);
						dQuery.id(R.id.wall_sender2).text(lib.getNameFromUser((User)repost));
					}else {if (repost instanceof Group){
						ThrederImage.SetThreadmage(_activity, dQuery.id(R.id.wall_ava2).getImageView(), lib.getPhotoFromGroup((Group)repost), corp,true, size, size);
						dQuery.id(R.id.wall_sender2).text(((Group)repost).name);
					}};
					dQuery.animate(R.anim.fadein);
					 dQuery.id(R.id.wall_ava1).animate(R.anim.l_show_animation);
					 dQuery.id(R.id.wall_sender1).animate(R.anim.push_from_down_in).visible();
					 dQuery.id(R.id.user2).animate(R.anim.push_from_down_in).visible();
					 // The header's tap target fades out while the dialog is up. The dismiss
					 // listener brings it back.
					 aq.id(R.id.wall_mover).animate(R.anim.fadeout).invisible();
					 // After opening a profile the dialog is dismissed, which also runs the
					 // dismiss listener below.
					 dQuery.id(R.id.user1).clicked(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (main instanceof User){
								ActivityMainScreen.OpenFragmentProfile((User) main, ((User)main).uid);
							}else if (main instanceof Group){
								ActivityMainScreen.OpenFragmentGroupProfile((Group) main, ((Group)main).gid);
							};
							d.dismiss();
						}
					});
					 dQuery.id(R.id.user2).clicked(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (repost instanceof User){
									ActivityMainScreen.OpenFragmentProfile((User) repost, ((User)repost).uid);
								}else if (repost instanceof Group){
									ActivityMainScreen.OpenFragmentGroupProfile((Group) repost, ((Group)repost).gid);
								};
								d.dismiss();
							}
						});
					// Runs on every way the dialog closes: a background tap, a slot tap, or back.
					// This restores wall_mover and sends message 25 each time.
					d.setOnDismissListener(new OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							aq.id(R.id.wall_mover).animate(R.anim.fadein).visible();
							RecipientsManager.getInstance().SendToRecipient(25,null);
						}
					});
					d.show();
					
				}
			}
		});
		// The menu and repost buttons are made visible here. placeTagAttachText hides them again for
		// friend and photo-only items, so it must run after this method.
		aq.id(R.id.wall_news_menu).visible();
		aq.id(R.id.wall_repost).visible();
		// The header is filled only when the right map is non-empty and the lookup finds the
		// entity. Otherwise the sender text and avatar stay as they were and the item's name and
		// URL are not set.
		if (newsItem.GetSourceId()>0) {
			if (mapUser.size()!=0){
				final User u=mapUser.get(newsItem.GetSourceId());
				if (u!=null){
					newsItem.SetName(lib.getNameFromUser(u).toString());
					newsItem.SetUrl(lib.getPhotoFromUserList(u,_activity));
					aq.id(R.id.wall_sender).text(lib.getNameFromUser(u));
					ThrederImage.SetThreadmage(_activity, aq.id(R.id.wall_ava).getImageView(), lib.getPhotoFromUserList(u,_activity), corp,true, size, size);
				};
			};
		}else{
			if (mapGroup.size()!=0){
				final Group G=mapGroup.get(Math.abs(newsItem.GetSourceId()));
				if (G!=null){
					newsItem.SetName(G.name);
					newsItem.SetUrl(lib.getPhotoFromGroup(G));
					aq.id(R.id.wall_sender).text(G.name);
					ThrederImage.SetThreadmage(_activity, aq.id(R.id.wall_ava).getImageView(), lib.getPhotoFromGroup(G), corp,true, size, size);
				};
			};
		};
		// Cleared first so a recycled row never keeps an earlier repost owner. It is refilled as
		// "• name" only when the copy owner resolves.
		aq.id(R.id.wall_resender_name).text("");
		if (newsItem.getCopyOwnerId()>0){
			final User u=mapUser.get(newsItem.getCopyOwnerId());
			if (u!=null){
				newsItem.SetResenderName(lib.getNameFromUser(u).toString());
				// The repost owner's photo uses the lookup variant with the extra true flag,
				// unlike the header avatar above.
				newsItem.SetResenderUrl(lib.getPhotoFromUserList(u,true,_activity));
				aq.id(R.id.wall_resender_name).text("• "+lib.getNameFromUser(u));
			};
		}else{ final Group G=mapGroup.get(Math.abs(newsItem.getCopyOwnerId()));
			if (G!=null){
				newsItem.SetResenderName(G.name);
				newsItem.SetResenderUrl(lib.getPhotoFromGroup(G,true,_activity));
				aq.id(R.id.wall_resender_name).text("• "+G.name);
			};
		};

	};
	/**
	 * Fills the body views. When enableListners is false, the attachment view's own listeners are
	 * disabled, for rows where taps must not open attachments. The elapsed time is logged under
	 * WALL_TIME.
	 */
	public static void placeTagAttachText(final Activity _activity,AQuery aq,final WallNews newsItem,Boolean enableListners){
		long startTime = System.currentTimeMillis();
		aq.id(R.id.wall_text).visible();
		TagIndicator ti=(TagIndicator) aq.id(R.id.wall_tag).getView();
		if (ti!=null){
			ti.clear();
			// The hashtag list must not be null. A tap opens a hashtag feed for this same list.
			final ArrayList<String> AS=newsItem.getHashTag();
			if (AS.size()!=0){
				ti.setVisibility(View.VISIBLE);
				ti.SetHTag(AS);
				ti.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityMainScreen.ChangeMidFragmenTo(HashNewsFragment.newInstance(AS));
					}
				});
			} else{
				ti.setVisibility(View.GONE);
			}
		};
		// When a text size is stored, the appearance is applied to the three text views. Their
		// colors are then set again from theme attributes, because setTextAppearance also takes
		// the text color from the style when the style defines one.
		if (Settings.getIntFromPref(_activity,"WALL_TEXTSIZE_APP")!=null){
			aq.id(R.id.wall_text).getTextView().setTextAppearance(_activity, Settings.getIntFromPref(_activity,"WALL_TEXTSIZE_APP"));
			aq.id(R.id.wall_resender_name).getTextView().setTextAppearance(_activity, Settings.getIntFromPref(_activity,"WALL_TEXTSIZE_APP"));
			aq.id(R.id.wall_sender).getTextView().setTextAppearance(_activity, Settings.getIntFromPref(_activity,"WALL_TEXTSIZE_APP"));
			aq.id(R.id.wall_text).textColor(_activity.getResources().getColor(lib.getIntFromTheme(_activity, R.attr.default_text_color)));
			aq.id(R.id.wall_resender_name).textColor(_activity.getResources().getColor(lib.getIntFromTheme(_activity, R.attr.default_text_color)));
			// The sender name uses the theme's online color, not the default text color.
			aq.id(R.id.wall_sender).textColor(_activity.getResources().getColor(lib.getIntFromTheme(_activity, R.attr.online_color)));
		};
		// The post text is set first, so the friend and profile-photo cases below can override
		// what is shown.
		aq.id(R.id.wall_text).text((newsItem.getSmileText(_activity)));
		// Friend items replace the sender line with a count message and hide like, menu and
		// repost. One friend uses the singular string; for three friends the plural string is
		// formatted with 3. A null friend list leaves the line empty.
		if ((newsItem.getType()!=null)&&(newsItem.getType().equals("friend"))){
			String text="";
			if (newsItem.getNewfriends()!=null){
				if (newsItem.getNewfriends().size()==1){
					text=_activity.getResources().getString(R.string.user_add_new_friend);
				}else{
					text=String.format(_activity.getResources().getString(R.string.user_add_new_friends),newsItem.getNewfriends().size());
				};
			};
			aq.id(R.id.wall_like).gone();
			aq.id(R.id.wall_news_menu).gone();
			aq.id(R.id.wall_repost).gone();
			aq.id(R.id.wall_sender).text(text);
			aq.id(R.id.wall_sender).visible();
		};
		if ((newsItem.getData()!=null)&&(newsItem.getData().equals("profile_photo"))){
			aq.id(R.id.wall_text).text(_activity.getString(R.string.profile_photo_changed));
		};
		// The attachment view is reset on every call because rows are reused. If the item has
		// attachments, they are laid out in wall mode and the view is hidden when nothing ends up
		// shown.
		attachment_photo at=(attachment_photo) aq.id(R.id.wall_attachment).getView();
		ArrayList<Attachment> A=newsItem.getAttachements();
		at.reset();
		if (A.size()!=0){
			at.setImages(_activity, A);
			if (!enableListners){
				at.dissableAllListners();
			};
			at.IsWall();
			at.ShowTable();
			if (at.isEmpty()){
				at.setVisibility(View.GONE);
				
			}
		}else {
			// With no attachments, photo tags or added photos make this a photo item. Like, menu
			// and repost are hidden, and tagged and added photos are both added when present.
			// Without either, the attachment view is hidden.
			if (
					(newsItem.getPhotoTags()!=null && newsItem.getPhotoTags().size()!=0)||
					(newsItem.getPhoto()!=null && newsItem.getPhoto().size()!=0)
					){
				aq.id(R.id.wall_like).gone();
				aq.id(R.id.wall_news_menu).gone();
				aq.id(R.id.wall_repost).gone();
				at.reset();
				if (newsItem.getPhotoTags()!=null && newsItem.getPhotoTags().size()!=0){
					at.setPhotoTag(_activity,newsItem.getPhotoTags());
				};
				if ((newsItem.getPhoto()!=null)&& (newsItem.getPhoto().size()!=0)){
					at.setAddedPhotos(_activity, newsItem.getPhoto());
				};
			}else{
					at.reset();
					at.setVisibility(View.GONE);
			}
		};
		// Checked after all overrides, so an empty body collapses instead of leaving a blank gap.
		if (aq.id(R.id.wall_text).getText().length()==0){
			aq.id(R.id.wall_text).gone();
		};
		// Applies the text size to text inside the attachment view as well.
		findAllTextView(_activity,at);
		long finalTime = System.currentTimeMillis()-startTime;
		
			Log.v("WALL_TIME", "time - "+finalTime);	
	};
	/**
	 * Binds a popup menu to the menu button click and to a long-press on wall_mover. The
	 * long-press sits beside the tap that placeHead sets on the same view. Wall items get
	 * wall_menu, with edit, ban and delete rules. Feed items get news_menu with the hide-source
	 * option.
	 */
	public static void setHeadMenu(final Activity _activity , final AQuery aq,final WallNews newsItem,
			final BaseAdapter rootAdapter, final Boolean isGroupAdmin,final Long RootID,final Map<Long,User> MapUser,final Map<Long, Group> MapGroup,
			final View.OnClickListener removeListner){
		if (newsItem.IsWall()){
			final View.OnClickListener Clicked=new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passed to the edit dialog so the list is redrawn after a post is edited.
					final Runnable runme = new Runnable() {
						
						@Override
						public void run() {
							rootAdapter.notifyDataSetChanged();			
						}
					};
					PopupMenu popup = new PopupMenu(_activity, v);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.wall_menu, popup.getMenu());
					// Commenting and copy-text are hidden when they have nothing to act on:
					// comments are closed or the text is empty.
					if (!newsItem.canComment()){
						popup.getMenu().findItem(R.id.make_comment).setVisible(false);
					};
					if (newsItem.getText().length()==0){
						popup.getMenu().findItem(R.id.copy_text).setVisible(false);
					};
					// Edit needs the post to be dated today. A non-admin also needs the wall
					// (RootID) or the author to be the current account. For example, on the user's
					// own wall, a post from yesterday still loses Edit because isToday fails.
					if (!isGroupAdmin){
						if (!((RootID.equals(Constants._account.getID(_activity)))||(newsItem.GetSourceId().equals(Constants._account.getID(_activity))))||!(lib.isToday(newsItem.getDate()))){
							popup.getMenu().findItem(R.id.post_edit).setVisible(false);
							
						};
					}else{
						 // For a group admin, edit is kept for posts authored by the wall itself
						 // (source equals to-id) or by the current account, again only when dated
						 // today.
						 if (!((newsItem.GetSourceId().equals(newsItem.getToId()))||(newsItem.GetSourceId().equals(Constants._account.getID(_activity))))||!(lib.isToday(newsItem.getDate()))){
							popup.getMenu().findItem(R.id.post_edit).setVisible(false);							
						};
					};
					// Ban appears only for admins, and even then not when the author is both the
					// wall and the current account.
					if (( (newsItem.GetSourceId().equals(newsItem.getToId())) && (newsItem.GetSourceId().equals(Constants._account.getID(_activity))))
							||!isGroupAdmin){
						popup.getMenu().findItem(R.id.add_ban).setVisible(false);
					};
					// Delete shows for the wall owner, an admin, or the post's author; everyone
					// else loses it.
					if (!((RootID.equals(Constants._account.getID(_activity)))||isGroupAdmin||(newsItem.GetSourceId().equals(Constants._account.getID(_activity))))){
						popup.getMenu().findItem(R.id.del).setVisible(false);
					};
					if ( newsItem.LikeCount()==0){
						popup.getMenu().findItem(R.id.who_like).setVisible(false);
					};
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
							case R.id.del:
								// Deletion is left to the caller's listener, which receives the
								// menu's anchor view.
								removeListner.onClick(v);
								return true;
							case R.id.post_edit:
								// Only the wall branch reaches here, so the item is cast to
								// WallMessage.
								lib.ShowDialogEditWall(_activity, (WallMessage)newsItem, runme);		
								return true;
							case R.id.post_copy:
								Toast.makeText(_activity,_activity.getResources().getString(R.string.post_copy_done),Toast.LENGTH_LONG).show();
								ClipboardManager clipboard = (ClipboardManager) _activity.
								        getSystemService(_activity.CLIPBOARD_SERVICE);
								ClipData clip = ClipData.
								newPlainText("Link", "http://vk.com/wall"+newsItem.getToId()+"_"+newsItem.getId());
								clipboard.setPrimaryClip(clip);
								return true;
							case R.id.add_ban:
								// The user lookup is by author id. It yields null for a group
								// author or a user missing from the map, and the raw id is passed
								// along too.
								lib.dialogBan(_activity,RootID,(User) MapUser.get(newsItem.GetSourceId()),newsItem.GetSourceId());
								return true;
							case R.id.who_like:
								lib.whoLike(_activity, newsItem);
								return true;
							case R.id.copy_text:
								Toast.makeText(_activity,_activity.getResources().getString(R.string.post_copy_text_done),Toast.LENGTH_LONG).show();
								ClipboardManager clipboard2 = (ClipboardManager) _activity.
								        getSystemService(_activity.CLIPBOARD_SERVICE);
								ClipData clip2 = ClipData.
								newPlainText("Message", newsItem.getText());
								clipboard2.setPrimaryClip(clip2);
								return true;
							case R.id.make_comment:
								lib.showDialogFastComment(_activity, newsItem);
								return true;
							default:
								return false;
							}
						};

					});
					popup.show();

				}
			};
			aq.id(R.id.wall_news_menu).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Clicked.onClick(v);
				}
			});
			aq.id(R.id.wall_mover).longClicked(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					Clicked.onClick(v);
					return true;
				}
			});
		}else{
			// Feed items get a different menu: no edit, ban or delete, and a dont_show entry for
			// hiding the source.
			final View.OnClickListener Clicked=new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(_activity, v);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.news_menu, popup.getMenu());
					if ( newsItem.LikeCount()==0){
						popup.getMenu().findItem(R.id.who_like).setVisible(false);
					};
					if (!newsItem.canComment()){
						popup.getMenu().findItem(R.id.make_comment).setVisible(false);
					};
					if (newsItem.getText().length()==0){
						popup.getMenu().findItem(R.id.copy_text).setVisible(false);
					};
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
							case R.id.dont_show:
								// A null source id leaves the item unhandled. Otherwise the author
								// and the copy owner are each resolved to either a user or a
								// group, and the other is null.
								if (newsItem.GetSourceId()==null){
									return false;
								};
									final User su;
									final User su_copy;
									final Group gu;
									final Group gu_copy;
								if (newsItem.GetSourceId()>0){
									su=(User) MapUser.get(newsItem.GetSourceId());
									gu=null;
								}else{
									su=null;
									gu=(Group) MapGroup.get(Math.abs(newsItem.GetSourceId()));
								};
								if (newsItem.getCopyOwnerId()>0){
									su_copy=(User) MapUser.get(newsItem.getCopyOwnerId());
									gu_copy=null;
								}else{
									su_copy=null;
									Long l=newsItem.getCopyOwnerId();
									// The group lookup for the copy owner is skipped when the id
									// or the group map is null, leaving gu_copy null.
									if ((l!=null)&&(MapGroup!=null)){
										gu_copy=(Group) MapGroup.get(Math.abs(l));
									}else{
										gu_copy=null;
									}					
								};
								lib.showDialogBanPost(_activity, v, su, gu, su_copy, gu_copy);
								return true;
							case R.id.post_copy:
								Toast.makeText(_activity,_activity.getResources().getString(R.string.post_copy_done),Toast.LENGTH_LONG).show();
								ClipboardManager clipboard = (ClipboardManager) _activity.
								        getSystemService(_activity.CLIPBOARD_SERVICE);
								ClipData clip = ClipData.
								newPlainText("Link", "http://vk.com/wall"+newsItem.GetSourceId()+"_"+newsItem.getId());
								clipboard.setPrimaryClip(clip);
								return true;
							case R.id.who_like:
								lib.whoLike(_activity, newsItem);
								return true;
							case R.id.copy_text:
								Toast.makeText(_activity,_activity.getResources().getString(R.string.post_copy_text_done),Toast.LENGTH_LONG).show();
								ClipboardManager clipboard2 = (ClipboardManager) _activity.
								        getSystemService(_activity.CLIPBOARD_SERVICE);
								ClipData clip2 = ClipData.
								newPlainText("Message", newsItem.getText());
								clipboard2.setPrimaryClip(clip2);
								return true;
							case R.id.make_comment:
								lib.showDialogFastComment(_activity, newsItem);
								return true;
							default:
								return false;
							}
						};

					});
					popup.show();

				}
			}; 
			aq.id(R.id.wall_news_menu).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Clicked.onClick(v);
				}
			});
			aq.id(R.id.wall_mover).longClicked(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					Clicked.onClick(v);
					return true;
				}
			});
		}

	};
	/**
	 * Fills the bottom bar and binds its taps. like, comment and fullReadClick come from the
	 * caller. The like and comment taps check for null first, but fullReadClick is passed on as
	 * given.
	 */
	public static void placeBottom(final Activity _activity,AQuery aq,final WallNews newsItem,
			final View.OnClickListener like,final View.OnClickListener comment, final View.OnClickListener fullReadClick){
		
			// Groups map from the item. When it is non-empty, taps on the row open a picker
			// instead of the full-read view.
			final Map<String, String> Mapa=newsItem.getGroupsMap();
			// The date is in seconds. A date more than 10000 seconds, about 2.8 hours, past now is
			// shown as a scheduled post in red.
			if (newsItem.getDate()>(System.currentTimeMillis()/1000.0F)+10000.0F){
				aq.id(R.id.wall_when).text(_activity.getResources().getString(R.string.to_be_post)+" "+lib.getDataFrom(_activity,newsItem.getDate(),true));
				aq.id(R.id.wall_when).textColor(Color.RED);
			}else{
				aq.id(R.id.wall_when).text(lib.getDataFrom(_activity,newsItem.getDate(),true));
			};
			final Button repost=aq.id(R.id.wall_repost).getButton();
			repost.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Exact class comparison: only WallMessage itself takes the first path, and
					// every other class is cast to NewsItem.
					if (newsItem.getClass().equals(WallMessage.class)){
						lib.RepostNews(_activity, (WallMessage)newsItem,repost);
					}else{
						lib.RepostNewsN(_activity, (NewsItem)newsItem,repost);
					}
				}
			});
			// The repost icon is filled when the user has reposted, empty otherwise, and tinted
			// with the wall icon color. The drawables are cleared before the new one is set.
			if (newsItem.UserIsRepost()){
				final Drawable img = lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity, 
					R.attr.button_repost_on), R.attr.icon_color_wall);
				repost.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				repost.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
			}else{
				final Drawable img = lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity, 
					R.attr.button_repost_empty), R.attr.icon_color_wall);
				repost.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				repost.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
			};
			// Zero reposts shows the bare label. Otherwise the count is appended, for example 7
			// gives "<label> 7".
			long st=newsItem.RepostCount();
			if (st==0){
				repost.setText(_activity.getResources().getString(R.string._d_repost));
			}else{
				repost.setText(_activity.getResources().getString(R.string._d_repost_count)+" "+st);
			};
			Button T=aq.id(R.id.wall_like).getButton();

			// The like button is optional in the layout. All of the like setup below runs only
			// when it is present.
			if (T!=null){
				T.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						lib.whoLike(_activity, newsItem);
						return true;
					}
				});
				T.setVisibility(View.VISIBLE);	
				final Drawable like_on = lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity, 
						R.attr.button_like_on), R.attr.icon_color_wall);
				final Drawable like_non = lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity, 
					R.attr.button_like_empty), R.attr.icon_color_wall);
				final Drawable like_liked;
				// A theme with custom_like uses its liked drawable as is. Otherwise the same
				// drawable is tinted with like_color_filter.
				if (_activity.getResources().getBoolean(lib.getIntFromTheme(_activity, R.attr.custom_like))) {
					like_liked = _activity.getResources().getDrawable(lib.getIntFromTheme(_activity, 
							R.attr.button_like_liked));
				} else {
					like_liked = lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity, 
							R.attr.button_like_liked), R.attr.like_color_filter);
				};
				T.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				// Liked items show like_liked, others like_on. A zero count below replaces either
				// with like_non, so a liked item with a count of 0 still shows the empty icon.
				if (newsItem.UserIsLike()){
					T.setCompoundDrawablesWithIntrinsicBounds(null, null, like_liked, null);
				}else{
					T.setCompoundDrawablesWithIntrinsicBounds(null, null, like_on, null);
				}
			T.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (like!=null){
						like.onClick(v);
					};
				}
			});
			T.setText(_activity.getResources().getString(R.string._d_like_count)+" 0");
			// With 0 likes the label has no number. With 12 it reads "<label> 12".
			if (newsItem.LikeCount()==0){
				T.setCompoundDrawablesWithIntrinsicBounds(null, null, like_non, null);
				T.setText(_activity.getResources().getString(R.string._d_like));
			}else{
				T.setText(_activity.getResources().getString(R.string._d_like_count)+" "+newsItem.LikeCount());		
			}};
			// The comment button is shown only for commentable items. With 4 comments the label
			// reads "<label> (4) ", and with none the plain label is shown with the empty icon.
			T=aq.id(R.id.wall_comment).getButton();
			T.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			if (newsItem.canComment()){
				T.setVisibility(View.VISIBLE);
				final Drawable comment_non = lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity, 
						R.attr.button_comment_empty), R.attr.icon_color_wall);
				final Drawable comm = lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity, 
					R.attr.button_comment_on), R.attr.icon_color_wall);
				if (newsItem.commentCount()!=0){
					T.setCompoundDrawablesWithIntrinsicBounds(null, null, comm, null);
					T.setText(_activity.getResources().getString(R.string._d_comment)+" ("+newsItem.commentCount()+") ");
				}else{
					T.setCompoundDrawablesWithIntrinsicBounds(null, null, comment_non, null);
					T.setText(_activity.getResources().getString(R.string._d_comment));
				};
				
			}else{
				T.setVisibility(View.GONE);
			};
			T.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tap checks again whether comments are allowed, because the same listener
					// stays on a reused button.
					if (newsItem.canComment()){
						if (comment!=null) {
							comment.onClick(v);
						}
					}
				}
			});
			
			// With no group map, taps on the row and the text open the full post directly.
			if (Mapa.size()==0){
				View.OnClickListener click=new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (newsItem.canComment()){
							if (comment!=null) {
								comment.onClick(v);
							}
						}
					}
				};
				aq.id(R.id.root).clicked(fullReadClick);
				aq.id(R.id.wall_text).clicked(fullReadClick);
			}else{
				// With a group map, a tap opens a picker that offers the comment listener only
				// when commenting is allowed, and always offers the full-read action.
				View.OnClickListener click=new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (newsItem.canComment()){
							lib.pickNews(_activity, Mapa,comment,fullReadClick,v); 
						}else{
							lib.pickNews(_activity, Mapa,null,fullReadClick,v); 
						}
					}
				};
				aq.id(R.id.root).clicked(click);
				aq.id(R.id.wall_text).clicked(click);
			};
	};
}
