/*
 * Supplies a grid or list of either users or groups on top of GridBaseAdapter, using the inherited
 * _Activity, _Inflater and topElementCount. The constructors copy the given lists and set
 * topElementCount from a row-count resource or from an argument. UserArray takes precedence over
 * groupArray in size and array lookups. initView picks the layout and setView fills it. Group rows
 * get an avatar, a plural-aware member or subscriber label and a type label. User rows get an
 * avatar, name, online or last-seen status and, in follower or request mode, accept and decline
 * buttons. Clicks open profiles through ActivityMainScreen static calls unless dissListners was
 * called before the rows were bound.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.androidquery.AQuery;
import com.sydatec.vk.interfaces.GridBaseAdapter;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Group;
import vk.api.User;

public class GridViewFriendAdapter extends GridBaseAdapter {

	/**
	 * When non-null, this list wins over groupArray in getArraySize and getArray, but setView
	 * still binds both lists if both exist.
	 */
	ArrayList<User> UserArray = null;
	ArrayList<Group> groupArray = null;
	/**
	 * When true, user rows show accept and decline buttons and a mutual-friend count instead of
	 * the last-seen status.
	 */
	public boolean req = false;
	boolean followerMode = false;
	/**
	 * Checked each time a row is bound, so only rows bound after dissListners get no click
	 * handler.
	 */
	boolean DissableListners = false;
	public boolean activeTopBarHaving = true;

	/**
	 * If both lists are given, topElementCount ends up as group_in_row, because the group branch
	 * runs last.
	 */
	public GridViewFriendAdapter(Activity activity, ArrayList<User> users,
			ArrayList<Group> groups) {

		_Activity = activity;
		if (activity != null)
			_Inflater = LayoutInflater.from(_Activity);

		if (users != null) {
			UserArray = new ArrayList<User>(users);
			topElementCount = _Activity.getResources().getInteger(
					R.integer.user_in_row);
		}

		if (groups != null) {
			groupArray = new ArrayList<Group>(groups);
			topElementCount = _Activity.getResources().getInteger(
					R.integer.group_in_row);
		}

	}

	/**
	 * @param g_columns
	 *            - used as topElementCount as is
	 */
	public GridViewFriendAdapter(Activity activity, ArrayList<User> users,
			ArrayList<Group> groups, int g_columns) {
		_Activity = activity;
		topElementCount = g_columns;
		if (activity != null)
			_Inflater = LayoutInflater.from(_Activity);

		// The lists are shallow copies, so later removals and filtering in the adapter leave the
		// caller's lists unchanged.
		if (users != null) {
			UserArray = new ArrayList<User>(users);

		}

		if (groups != null) {
			groupArray = new ArrayList<Group>(groups);

		}

	}

	/**
	 * This constructor ignores groups, so the adapter shows users only, and need sets request
	 * mode.
	 */
	public GridViewFriendAdapter(FragmentActivity activity, ArrayList<User> users,
			ArrayList<Group> groups, boolean need) {
		_Inflater = LayoutInflater.from(activity);
		_Activity = activity;
		if (users != null) {
			UserArray = new ArrayList<User>(users);
			topElementCount = _Activity.getResources().getInteger(
					R.integer.user_in_row);
		}

		req = need;
	}

	public GridViewFriendAdapter(FragmentActivity activity, boolean onlyGroupAdmin,
			ArrayList<User> users, ArrayList<Group> groups) {
		if (activity != null)
			_Inflater = LayoutInflater.from(activity);
		_Activity = activity;
		if (users != null)
			UserArray = new ArrayList<User>(users);

		if (!onlyGroupAdmin) {

			if (groups != null) {
				groupArray = new ArrayList<Group>(groups);
				topElementCount = _Activity.getResources().getInteger(
						R.integer.group_in_row);
			}
		} else {

			groupArray = new ArrayList<Group>();
			topElementCount = _Activity.getResources().getInteger(
					R.integer.group_in_row);
			// Only groups whose is_admin is Boolean true are kept; false or null is skipped. For
			// example, three groups with is_admin true, null and false yield one row.
			for (int i = 0; i < groups.size(); i++)
				if (groups.get(i).is_admin != null)
					if (groups.get(i).is_admin)
						groupArray.add(groups.get(i));

		}

	}

	@Override
	public Object getItem(int pos) {

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getArraySize() {
		// For example, 5 users and 8 groups give 5. With only groups it gives 8, and with neither
		// it gives 0.
		return UserArray != null ? UserArray.size() : groupArray != null ? groupArray
				.size() : 0;

	}

	@Override
	public View initView(int position) {
		View vi;
		// The group layout is used whenever groupArray exists, even if users were also supplied.
		if (groupArray == null) {
			vi = _Inflater.inflate(R.layout.adapter_ava_grid, null);
		} else
			vi = _Inflater.inflate(R.layout.adapter_group_list, null);
		return vi;
	}

	@Override
	public void setView(View vi, int position) {
		if (UserArray != null)
			setUserArray(vi, position);
		if (groupArray != null)
			setGroupArray(vi, position);

	}

	@Override
	public ArrayList<?> getArray() {
		return UserArray != null ? UserArray : groupArray;
	}

	private void setGroupArray(View vi, int pos) {
		final Group group = groupArray.get(pos);
		AQuery aq = new AQuery(vi);

		ThrederImage.SetThreadmage(
				_Activity,
				aq.id(R.id.ava_image).getImageView(),
				lib.getPhotoFromGroup(groupArray.get(pos)), true, true);

		String mem = _Activity.getString(R.string.members_count);

		// The count is turned into text so that its last two digits can be inspected.
		String num = groupArray.get(pos).mem_count + "";

		// last digit of the count picks the plural form
		int numb = -1;
		try {

			// For example, 21 and 1 end in 1 and get member_count; 3 and 23 end in 3 and get
			// member_counts; 0, 5–9 and 11–14 keep members_count. If the last character is not a
			// digit, parsing throws, numb stays -1 and the default is kept.
			numb = Integer.parseInt(num.charAt(num.length() - 1) + "");
			// A tens digit of 1, as in 11 to 14 or 112, forces the default plural form.
			if (num.length() > 1 && num.charAt(num.length() - 2) == '1')
				numb = -1;

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only a last digit of 1, or of 2 to 4, changes the label. Any other digit, or -1, keeps
		// members_count.
		if (numb != -1) {
			if (numb == 1) {
				mem = _Activity.getString(R.string.member_count);
			}
			if (numb == 2 || numb == 3 || numb == 4) {
				mem = _Activity.getString(R.string.member_counts);

			}

		}

		// A "page" overrides the member label with subscriber wording and reuses the same numb.
		// Any other type than group, page or event leaves group_type unchanged.
		if (groupArray.get(pos).type.compareTo("group") == 0) {
			if (groupArray.get(pos).is_closed)
				aq.id(R.id.group_type).text(
						_Activity.getString(R.string.closed_group));
			else
				aq.id(R.id.group_type).text(
						_Activity.getString(R.string.group));
		}

		if (groupArray.get(pos).type.compareTo("page") == 0) {
			aq.id(R.id.group_type).text(_Activity.getString(R.string.community));
			mem = _Activity.getString(R.string.subscribers_count);

			if (numb != -1) {
				if (numb == 1) {
					mem = _Activity.getString(R.string.subscriber_count);
				}
				if (numb == 2 || numb == 3 || numb == 4) {
					mem = _Activity.getString(R.string.subscriber_counts);

				}

			}
		}

		if (groupArray.get(pos).type.compareTo("event") == 0)
			aq.id(R.id.group_type).text(_Activity.getString(R.string.event));

		// For example, mem_count 21 shows as "21 " followed by the member_count string.
		aq.id(R.id.group_member_count).text(
				groupArray.get(pos).mem_count + " " + mem);

		aq.id(R.id.ava_name).text(groupArray.get(pos).name);
		// The position is copied into a final local so that the anonymous listener can read it.
		final int pos2 = pos;
		if (!DissableListners)
			vi.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					ActivityMainScreen.OpenFragmentGroupProfile(
							groupArray.get(pos2), groupArray.get(pos2).gid);

				}
			});

	}

	/**
	 * Expects a BitmapDrawable, scales its bitmap to a 38 dp square and returns a new drawable
	 * tinted by multiplying with color.
	 */
	private Drawable resize(Drawable image, int color) {
		image.clearColorFilter();
		Bitmap b = ((BitmapDrawable) image).getBitmap();

		int size = lib.DPtoPixel(_Activity, 38);
		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, size, size, true);
		Drawable d = new BitmapDrawable(bitmapResized);
		d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

		return d;

	}

	private void setUserArray(View vi, int pos) {

		AQuery aq = new AQuery(vi);

		aq.id(R.id.ava_image).image(
				lib.getPhotoFromUser(UserArray.get(pos)),
				false,
				true,
				0,
				0,
				null,
				R.anim.fadein);
		

		aq.id(R.id.ava_name).text(lib.getNameFromUser(UserArray.get(pos)));
		aq.id(R.id.ava_status).getTextView();

		lib.applyColorFilter(_Activity,
				R.drawable.ic_online_pc, R.attr.default_text_color);

		lib.applyColorFilter(_Activity,
				R.drawable.ic_online_mobile, R.attr.default_text_color);

		lib.applyColorFilter(_Activity,
				lib.getIntFromTheme(_Activity, R.attr.ic_ok),
				R.attr.head_text_color);
		lib.applyColorFilter(_Activity,
				lib.getIntFromTheme(_Activity, R.attr.ic_cancel),
				R.attr.head_text_color);

		// Both indicator dots are hidden before the online checks, so each binding starts from the
		// same state.
		aq.id(R.id.mobile_dote_im).gone();
		aq.id(R.id.online_dote_im).gone();

		// For an offline user, sex 1 picks last_was_she and any other value picks last_was_he,
		// followed by last_seen as formatted by lib.getDataFrom. If sex is null, the status text
		// is left as it was.
		if (!UserArray.get(pos).online) {
			if (UserArray.get(pos).sex != null) {

				aq.id(R.id.ava_status)
						.text(
								(UserArray.get(pos).sex.intValue() == 1 ? _Activity
										.getString(R.string.last_was_she)
										: _Activity
												.getString(R.string.last_was_he))
										+ " " + lib.getDataFrom(_Activity, UserArray.get(pos).last_seen, true));
			}
		} else {
			aq.id(R.id.ava_status).text(_Activity.getString(R.string.online_text));
			aq.id(R.id.online_dote_im).visible();
		}

		// A last_seen of 0 hides the status even when the user is online.
		if (UserArray.get(pos).last_seen == 0)
			aq.id(R.id.ava_status).invisible();
		// The mobile flag replaces the desktop online dot with the mobile one.
		if (UserArray.get(pos).online_mobile != null)
			if (UserArray.get(pos).online_mobile) {
				aq.id(R.id.online_dote_im).gone();
				aq.id(R.id.mobile_dote_im).visible();
			}

		final int pos2 = pos;
		if (!DissableListners) {
			aq.id(R.id.root).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					ActivityMainScreen.OpenFragmentProfile(
							UserArray.get(pos2), UserArray.get(pos2).uid);

				}
			});
		}
		// Follower mode rewrites the same status and shows the request area with only the accept
		// button.
		if (followerMode) {

			if (!UserArray.get(pos).online) {
				if (UserArray.get(pos).sex != null)
					aq.id(R.id.ava_status)
							.text(
									(UserArray.get(pos).sex.intValue() == 1 ? _Activity
											.getString(R.string.last_was_she)
											: _Activity
													.getString(R.string.last_was_he))
											+ " " + lib.getDataFrom(_Activity, UserArray.get(pos).last_seen, true));
			} else {
				aq.id(R.id.ava_status).text(
						_Activity.getString(R.string.online_text));
			}
			if (UserArray.get(pos).last_seen == 0)
				aq.id(R.id.ava_status).invisible();
			aq.id(R.id.ava_request).visible();
			aq.id(R.id.req_cancel).gone();
			aq.id(R.id.req_ok).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityMainScreen.AddToFriend(UserArray.get(pos2).uid);
					// The row is dropped after the friend request, and when the list becomes empty
					// the friend fragment is opened with argument 0.
					UserArray.remove(pos2);
					notifyDataSetChanged();
					if (UserArray.size() == 0)
						ActivityMainScreen.openFragmentFriend(0);
				}
			});

		}
		if (req) {
			aq.id(R.id.ava_request).visible();
			// A nonzero mutual_friends value is formatted into friend_mutual, and zero hides the
			// status line.
			if (UserArray.get(pos).mutual_friends != 0) {
				aq.id(R.id.ava_status)
						.text(
								String.format(
										_Activity
												.getResources()
												.getString(
														R.string.friend_mutual),
										UserArray.get(pos).mutual_friends));
			} else
				aq.id(R.id.ava_status).invisible();
			aq.id(R.id.req_ok).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityMainScreen.AddToFriend(UserArray.get(pos2).uid);
					// RecipientsManager is called before the removal, while the user is still at
					// pos2.
					RecipientsManager.getInstance().SendToRecipient(
							7,
							UserArray.get(pos2));
					UserArray.remove(pos2);
					notifyDataSetChanged();
					if (UserArray.size() == 0)
						ActivityMainScreen.openFragmentFriend(0);
				}
			});
			aq.id(R.id.req_cancel).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Declining calls RemoveFriend, and then follows the same notify, remove and
					// refresh steps as accepting.
					ActivityMainScreen.RemoveFriend(UserArray.get(pos2).uid);
					RecipientsManager.getInstance().SendToRecipient(
							7,
							UserArray.get(pos2));
					UserArray.remove(pos2);
					notifyDataSetChanged();
					if (UserArray.size() == 0)
						ActivityMainScreen.openFragmentFriend(0);
				}
			});

		}

	}

	/**
	 * This must be called before the rows are bound, because setUserArray reads the flag while
	 * binding.
	 */
	public void setFollowerMode() {
		followerMode = true;
	}

	/**
	 * Appends to the existing lists and so requires the matching list to have been created by a
	 * constructor.
	 */
	public void addMoreUser(ArrayList<User> us, ArrayList<Group> gr) {
		if (us != null)
			UserArray.addAll(us);
		if (gr != null)
			groupArray.addAll(gr);

		notifyDataSetChanged();
	}

	/**
	 * Matching is a case-insensitive substring test, so "an" matches "Anna". The lists are
	 * replaced by the filtered copies, so a later, wider search cannot bring back dropped entries
	 * until set or SetAdapterForUpdate refills them.
	 */
	public void setSearch(String search) {

		if (UserArray != null) {
			ArrayList<User> au = new ArrayList<User>();
			for (int i = 0; i < UserArray.size(); i++) {
				if (lib.getNameFromUser(UserArray.get(i)).toString()
						.toLowerCase().contains(search.toLowerCase()))
					au.add(UserArray.get(i));

			}
			UserArray = new ArrayList<User>(au);
		}

		if (groupArray != null) {
			ArrayList<Group> aq = new ArrayList<Group>();
			for (int i = 0; i < groupArray.size(); i++)
				if (groupArray.get(i).name.toLowerCase().contains(
						search.toLowerCase()))
					aq.add(groupArray.get(i));

			groupArray = new ArrayList<Group>(aq);
		}

		notifyDataSetChanged();

	}

	/**
	 * Users are replaced when us is non-null. Groups are replaced only if groupArray already
	 * exists and gr is non-null.
	 */
	public void set(ArrayList<User> us, ArrayList<Group> gr) {
		if (us != null) {
			UserArray.clear();
			UserArray.addAll(us);

		}
		if (groupArray != null && gr != null) {
			groupArray.clear();
			groupArray.addAll(gr);
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces the user list in place and refreshes. It requires UserArray and users to be
	 * non-null.
	 */
	public void SetAdapterForUpdate(ArrayList<User> users) {
		UserArray.clear();
		UserArray.addAll(users);
		notifyDataSetChanged();

	}

	public void dissListners() {
		this.DissableListners = true;

	}

	public void noActive() {

		this.activeTopBarHaving = false;

	}
}
