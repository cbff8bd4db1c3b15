/*
 * Turns a conversation's messages into list rows, either for a one-to-one dialog with a companion
 * user (CU) or for a group chat whose participants are collected in Users. MyMessage is kept
 * newest first, and getView reads it back to front, so the oldest message is drawn at the top.
 * Tapping rows builds a selection in PickedMessage, and the action buttons wired by set() delete
 * or forward that selection. A long press copies the text. The last adapter built for a companion
 * is held in a static slot and registered with RecipientsManager, so send() can update the state
 * of messages that are still being sent.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.api.UserVKprofile;
import com.sydatec.vk.fragmenst.communicationFragment;
import com.sydatec.vk.gui.ActiveTopBar;
import com.sydatec.vk.interfaces.Recipient;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.attachment_photo;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.lib.offline_worker;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Map;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Attachment;
import vk.api.KException;
import vk.api.Message;
import vk.api.User;

public class DialogAdapter extends BaseAdapter implements Recipient {

    /**
     * Static slot for the current dialog adapter. The companion constructor and init() unregister
     * whatever adapter was here before taking its place, so at most one of them is left registered
     * through this slot.
     */
    public static DialogAdapter _instanceDialog = null;
    /**
     * Companion uid seen last, shared by all instances. When a different companion arrives, bangBe
     * is cleared and this is updated.
     */
    static Long LastId = null;
    static ArrayList<String> bangBe = new ArrayList<String>();
    User CU = null;
    /**
     * Chat participants. It is filled by the chat constructor and grown by both replaceNewMessage
     * overloads, and setChat searches it by uid to find a sender's avatar.
     */
    ArrayList<User> Users = new ArrayList<User>();
    private LayoutInflater inflater = null;
    AQuery communicationQuery = null;
    /**
     * Messages the user has tapped, in tap order. The delete and share buttons act on this list,
     * and getView highlights rows found in it.
     */
    ArrayList<Message> PickedMessage = new ArrayList<Message>();
    /**
     * Pool of pre-built rows supplied through setView. getView takes rows from it only when no
     * convertView is passed, and empties it as soon as a recycled view shows up.
     */
    ArrayList<View> viewForAdapter = new ArrayList<View>();
    String emptyText;
    Activity _activity;
    Boolean anim = true;
    int cnt;
    /**
     * Messages with the newest at index 0, which is why new arrivals are inserted at position 0.
     */
    ArrayList<Message> MyMessage;

    /**
     * Group-chat constructor. CU stays null, so getView later takes the setChat branch, and this
     * adapter is neither stored in the static slot nor registered as a recipient.
     */
    public DialogAdapter(Activity a, ArrayList<Message> dial, ArrayList<User> users) {
        cnt = dial.size();
        MyMessage = new ArrayList<Message>(dial);
        _activity = a;
        inflater = LayoutInflater.from(_activity);
        Users = new ArrayList<User>(users);


    }

    /**
     * One-to-one constructor. _compan may be null, in which case the companion bookkeeping is
     * skipped and rows fall back to the chat path only if Users is non-empty.
     */
    public DialogAdapter(Activity activity, ArrayList<Message> MyMessageArray, User _compan) {

        cnt = MyMessageArray.size();
        MyMessage = new ArrayList<Message>(MyMessageArray);
        _activity = activity;
        emptyText = _activity.getString(R.string.dialog_whis_user_load_empty);
        inflater = LayoutInflater.from(_activity);
        CU = _compan;

        if (CU != null) {
            if (LastId == null) {
                LastId = CU.uid;
            }

            // After the check above LastId is never null here. So this only detects a switch to
            // another companion and clears the shared bangBe list for it.
            if (LastId != null) {
                if (LastId != CU.uid) {
                    bangBe.clear();
                    LastId = CU.uid;
                }
            }
        }

        // The previous adapter is unregistered first so that RecipientsManager does not deliver
        // send() events to a stale list.
        if (_instanceDialog != null)
            _instanceDialog.UnReg();
        _instanceDialog = this;
        _instanceDialog.Reg();

    }

    public void SetEmptyText(String emnty) {
        emptyText = emnty;
    }

    /**
     * Counts the live list, not cnt, so rows added by replaceNewMessage appear as soon as the
     * caller notifies the list.
     */
    @Override
    public int getCount() {

        return MyMessage.size();
    }

    /**
     * Rows are not looked up by item. The click handlers close over their own Message instead.
     */
    @Override
    public Object getItem(int position) {
        return null;

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int ps,final View convertView,final ViewGroup parent) {

        View vi;
        vi = convertView;

        // A non-null convertView means the ListView is recycling rows, so the external pool is
        // dropped and is no longer drawn from.
        if (convertView != null) {
            viewForAdapter.clear();
        }

        int pos;

        pos = getCount() - ps - 1;


        final Message m = MyMessage.get(pos);
        ArrayList<Attachment> A = m.attachments;
        // A fresh row is needed when there is no convertView or when the recycled view carries a
        // tag. Only in this branch are the avatars loaded. A reused untagged view keeps the
        // avatars it already shows.
        if (vi == null || vi.getTag() != null) {
            if (viewForAdapter.size() == 0) {
                vi = inflater.inflate(R.layout.llay_lite_message, null);
            } else {
                vi = viewForAdapter.get(0);
                viewForAdapter.remove(0);
            }

            // The CIRCLE_AVA preference decides whether both avatars are drawn cropped to a
            // circle.
            final boolean corp = Settings.getrSet(_activity, "CIRCLE_AVA", false);

            AQuery qq = new AQuery(vi.findViewById(R.id.avaPreView));
            if (m != null && CU != null) {
                ThrederImage.SetThreadmage(_activity, qq.getImageView(), lib.getPhotoFromUserList(CU, _activity), corp, true);
            }

            final ImageView im = (ImageView) vi.findViewById(R.id.MyAvaPreView);

            // The user's own avatar comes from the cached profile drawable. If nothing is cached
            // yet, it is loaded and set from the callback.
            Drawable d = Constants._VK_Profile.GetMainDraw();

            if (d == null) {
                if (Constants._VK_Profile.load(_activity, new UserVKprofile.OnBitmapLoaded() {
                    @Override
                    public void OnLoad(Drawable d) {
                        Drawable dr = d;


                        // Casting null yields null, so br is null only when the loaded drawable is
                        // null. In that case the profile's current main drawable is used instead.
                        BitmapDrawable br = ((BitmapDrawable) dr);
                        if (br != null) {
                            if (corp) {
                                im.setImageBitmap(lib.getCroppedBitmap(br.getBitmap()));
                            }
                        } else {
                            im.setImageDrawable(Constants._VK_Profile.GetMainDraw());
                        }


                    }

                })) {

                }

            } else {
                // With cropping on, the bitmap is cut to a circle. Without it, the drawable is
                // shown as is.
                if (corp) {
                    BitmapDrawable br = ((BitmapDrawable) d);
                    if (br != null)
                        im.setImageBitmap(lib.getCroppedBitmap(br.getBitmap()));
                    else
                        im.setImageDrawable(d);

                } else {
                    im.setImageDrawable(d);
                }
            }

        }


        // The click listener is rebound on every call because views are recycled and m changes
        // with the position.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Selection works only after set() has supplied the communication screen's AQuery.
                if (communicationQuery != null) {

                    ActiveTopBar atbar = null;
                    if (communicationQuery.id(R.id.activeTopBar).isExist()) {
                        atbar = ((ActiveTopBar) communicationQuery.id(R.id.activeTopBar).getView());
                    }

                    // On the first pick the normal top bar fades out, the action layout fades in,
                    // and the active top bar is reset to minimised before the pick is added.
                    if (PickedMessage.size() == 0) {
                        communicationQuery.id(R.id.commun_top).gone().animate(R.anim.fadeout);
                        communicationQuery.id(R.id.commun_action_lay).visible().animate(R.anim.fadein);
                        if (atbar != null) {
                            atbar.ForceOpen(false);
                            atbar.MakeMin();
                        }

                    }


                    // Tapping toggles the message. A message already picked is removed, and a new
                    // pick expands the active top bar.
                    if (PickedMessage.contains(m)) {

                        PickedMessage.remove(m);


                    } else {
                        PickedMessage.add(m);
                        if (atbar != null) {
                            atbar.MakeMax();
                            atbar.ForceOpen(true);
                        }

                    }
                    // When the last pick is removed, the screen goes back to the normal top bar.
                    if (PickedMessage.size() == 0) {
                        if (atbar != null) {
                            atbar.ForceOpen(false);
                            atbar.MakeMin();
                        }
                        communicationQuery.id(R.id.commun_top).visible().animate(R.anim.fadein);
                        communicationQuery.id(R.id.commun_action_lay).gone().animate(R.anim.fadeout);
                    }
                    // The list is redrawn so that the selection highlight follows PickedMessage.
                    notifyDataSetChanged();

                }
            }
        });

        // A long press copies the message body as plain text to the clipboard and shows a toast.
        // Returning true keeps the click listener from also firing.
        vi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(_activity, "Текст сообщения скопирован", Toast.LENGTH_LONG).show();

                ClipboardManager clipboard = (ClipboardManager) _activity.getSystemService(_activity.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Message", m.body);
                clipboard.setPrimaryClip(clip);
                return true;
            }
        });

        // Recycled rows may still hold a selection highlight, so the background is reset to
        // transparent before it is applied again below.
        if (vi.findViewById(R.id.root) != null) {
            vi.findViewById(R.id.root).setBackgroundColor(_activity.getResources().getColor(android.R.color.transparent));
        }


        if (PickedMessage.contains(m)) {
            if (vi.findViewById(R.id.root) != null) {
                vi.findViewById(R.id.root).setBackgroundDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.message_select_color), R.attr.icon_color_activ));
            }
        }


        Drawable Back;
        AQuery aq = new AQuery(vi);

        // The theme flag custom_message_back selects the bubble style. When it is false the
        // theme's bubble keeps its colour filter, and when it is true the filter is cleared.
        // Outgoing messages use messages_background_re and incoming ones use
        // messages_background_income.
        if (!_activity.getResources().getBoolean(lib.getIntFromTheme(_activity, R.attr.custom_message_back))) {

            // outcome() aligns text to the right and shows the user's own avatar. income() does
            // the reverse.
            if (m.is_out) {
                outcome(aq);
                Back = lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.messages_background_re), R.attr.message_color_filter);

                vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);
            } else {

                income(aq);


                Back = lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.messages_background_income), R.attr.message_color_filter);

                vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);


            }

        } else {
            if (m.is_out) {
                outcome(aq);
                Back = lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.messages_background_re), R.attr.message_color_filter);
                Back.clearColorFilter();

                vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);
            } else {
                income(aq);

                Back = lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.messages_background_income), R.attr.message_color_filter);
                Back.clearColorFilter();
                vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);

            }

        }


        // BodySequence is shown rather than body. The raw body is used only for copying.
        aq.id(R.id.body).text(m.BodySequence);


        attachment_photo at = ((attachment_photo) aq.id(R.id.at_photo).getView());
        // The attachment view is reset first so a recycled row does not keep images from another
        // message.
        at.reset();
        if (A.size() != 0) {

            at.setImages(_activity, A);
            at.ShowTable();

            // The view is hidden when setImages produced nothing to show, even though attachments
            // were present.
            if (at.isEmpty())
                at.setVisibility(View.GONE);

        } else {

            at.setVisibility(View.GONE);
        }


        // date holds a numeric timestamp string, and Long.parseLong throws on anything else.
        long timeStamp = Long.parseLong(m.date);
        aq.id(R.id.ttl).text(lib.getDataFrom(_activity, timeStamp, true));

        // These mode-specific passes run last, so their read-state backgrounds replace the bubble
        // chosen above.
        if (m != null && CU != null) {
            setDialog(vi, m, A);
        } else if (m != null && Users.size() != 0) {
            setChat(vi, m, A);
        }


        return vi;
    }

    private void income(AQuery aq) {
        aq.id(R.id.body).getTextView().setGravity(Gravity.LEFT);
        aq.id(R.id.ttl).getTextView().setGravity(Gravity.LEFT);
        aq.id(R.id.avaPreView).visible();
        aq.id(R.id.MyAvaPreView).gone();

    }

    private void outcome(AQuery aq) {
        aq.id(R.id.body).getTextView().setGravity(Gravity.RIGHT);
        aq.id(R.id.ttl).getTextView().setGravity(Gravity.RIGHT);

        aq.id(R.id.avaPreView).gone();
        aq.id(R.id.MyAvaPreView).visible();
    }

    /**
     * Chat-mode touch-up. Unread messages get the not-read tint. Otherwise every message, whether
     * incoming or outgoing, gets the messages_background_re bubble. The sender's avatar is linked
     * to their profile unless the account itself sent the message.
     */
    private void setChat(View vi, final Message m, ArrayList<Attachment> A) {


        // read_state is a numeric string, and 0 means unread.
        if (Integer.parseInt(m.read_state) == 0) {
            Drawable Back;

            Back = lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.messages_background_re), R.attr.messages_not_read);
            vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);

        } else {
            Drawable Back;
            if (!_activity.getResources().getBoolean(lib.getIntFromTheme(_activity, R.attr.custom_message_back))) {

                Back = lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.messages_background_re), R.attr.message_color_filter);

                vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);

            } else {
                Back = _activity.getResources().getDrawable(lib.getIntFromTheme(_activity, R.attr.messages_background_re));
                Back.clearColorFilter();
                vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);
            }

        }


        final boolean corp = Settings.getrSet(_activity, "CIRCLE_AVA", false);


        if (m.uid != Constants._account.getID(_activity)) {

            ImageView im = ((ImageView) vi.findViewById(R.id.avaPreView));
            // This listener looks the sender up at click time, so a participant added later by
            // replaceNewMessage is still found. When several users share the uid, the last one
            // wins.
            im.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User u = null;
                    for (int i = 0; i < Users.size(); i++) {
                        if (m.uid == Users.get(i).uid) {
                            u = Users.get(i);
                        }
                    }
                    if (u != null) {
                        ActivityMainScreen.OpenFragmentProfile(u, u.uid);
                    }

                }
            });
            // The same lookup is done now so the avatar can be drawn at once. When it succeeds,
            // aq.clicked rebinds the click on this same ImageView.
            AQuery aq = new AQuery(im);

            User u = null;
            for (int i = 0; i < Users.size(); i++) {
                if (m.uid == Users.get(i).uid) {
                    u = Users.get(i);
                }
            }

            final User CU = u;

            if (u != null) {
                ThrederImage.SetThreadmage(_activity, aq.getImageView(), lib.getPhotoFromUser(CU), corp, true);
                aq.clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityMainScreen.OpenFragmentProfile(CU, CU.uid);

                    }
                });
            }


        }
    }

    /**
     * Dialog-mode touch-up. It applies only to messages whose SenderID differs from the
     * companion's uid. replaceNewMessage stamps incoming messages with that uid, so those are
     * skipped. Matching messages get the unread tint or the plain messages_background_re bubble.
     */
    private void setDialog(View vi, Message m, ArrayList<Attachment> A) {
        if (m.SenderID != CU.uid) {

            if (Integer.parseInt(m.read_state) == 0) {
                Drawable Back;

                Back = lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.messages_background_re), R.attr.messages_not_read);
                vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);

            } else {
                Drawable Back;
                if (!_activity.getResources().getBoolean(lib.getIntFromTheme(_activity, R.attr.custom_message_back))) {

                    Back = lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.messages_background_re), R.attr.message_color_filter);

                    vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);

                } else {
                    Back = _activity.getResources().getDrawable(lib.getIntFromTheme(_activity, R.attr.messages_background_re));
                    Back.clearColorFilter();
                    vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);
                }

            }

        }
    }

    /**
     * Replaces the contents in place, keeping the same list object, and redraws.
     */
    public void addM(ArrayList<Message> dial) {
        MyMessage.clear();
        MyMessage.addAll(dial);
        notifyDataSetChanged();
    }

    /**
     * Inserts a live message if it belongs to the companion and reports whether it did. It does
     * not call notifyDataSetChanged, so the caller must redraw. lU must be non-null because its
     * entries are merged into Users in any case.
     */
    public boolean replaceNewMessage(Message m, Map<Long, User> lU) {
        boolean result = false;
        if (CU != null && m != null) {
            if (CU.uid == m.uid) {
                //удалить отложенное сообщение
                for (int i = 0; i < MyMessage.size(); i++) {
                    // A message with a null mid is treated as a pending local copy. Only the first
                    // one found is removed before the server's message is added.
                    if (MyMessage.get(i).mid == null) {
                        MyMessage.remove(i);
                        break;
                    }
                }


                // An incoming reply means the companion has seen the earlier messages, so every
                // outgoing one is marked read. The sender is also stamped with the companion uid
                // so that setDialog skips it.
                if (!m.is_out) {
                    m.SenderID = CU.uid;
                    for (int i = 0; i < MyMessage.size(); i++) {
                        if (MyMessage.get(i).is_out)
                            MyMessage.get(i).read_state = "1";
                    }

                }
                MyMessage.add(0, m);
                result = true;
            }
        }

        // Participants are added only if Users does not already contain an equal user.
        for (Map.Entry<Long, User> entry : lU.entrySet()) {
            if (!Users.contains(entry.getValue())) {
                Users.add(entry.getValue());
            }
        }

        return result;
    }

    /**
     * Group-chat counterpart. It only inserts messages whose chat_id equals ChatID. It does not
     * remove a pending copy, does not stamp a sender and does not redraw.
     */
    public void replaceNewMessage(Long ChatID, Message m, Map<Long, User> lU) {

        if (m != null) {
            if (m.chat_id != null) {
                if (m.chat_id.equals(ChatID)) {
                    if (!m.is_out) {
                        for (int i = 0; i < MyMessage.size(); i++) {
                            if (MyMessage.get(i).is_out)
                                MyMessage.get(i).read_state = "1";
                        }

                    }
                    MyMessage.add(0, m);
                }
            }
        }

		/*заполняем список участников диалога*/
        for (Map.Entry<Long, User> entry : lU.entrySet()) {
            if (!Users.contains(entry.getValue())) {

                Users.add(entry.getValue());
            }
        }
    }

    /**
     * Binds the communication screen. The AQuery is kept for the selection UI in getView, and the
     * delete and share buttons are wired to act on PickedMessage.
     */
    public void set(final AQuery communicationQuery) {
        this.communicationQuery = communicationQuery;
        communicationQuery.id(R.id.commun_delete_message).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The server call runs on a background daemon thread. The list itself is changed
                // only from runOnUiThread.
                Thread TH = new Thread() {
                    public void run() {
                        try {

                            ArrayList<String> mids = new ArrayList<String>();
                            for (int i = 0; i < PickedMessage.size(); i++) {
                                mids.add(PickedMessage.get(i).mid);
                            }
                            // ArrayList.toString gives "[a, b]", and the substring strips the
                            // brackets. For example, mids 10 and 11 become "10, 11". An empty
                            // selection gives "[]", which becomes an empty string.
                            String m = mids.toString().substring(1, mids.toString().length() - 1);
                            ManagerAPI.api(_activity).deleteMessage(m);

                            _activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Picked messages are removed from the local list only after
                                    // deleteMessage returned without throwing. Any exception skips
                                    // this step and is swallowed.
                                    for (int i = 0; i < PickedMessage.size(); i++) {
                                        if (MyMessage.contains(PickedMessage.get(i))) {
                                            MyMessage.remove(PickedMessage.get(i));
                                        }
                                    }


                                    PickedMessage.clear();
                                    communicationQuery.id(R.id.commun_top).visible().animate(R.anim.fadein);
                                    communicationQuery.id(R.id.commun_action_lay).gone().animate(R.anim.fadeout);
                                    notifyDataSetChanged();
                                }
                            });


                        } catch (Exception e) {
                            Log.v("", "");
                        }
                        super.run();
                    }
                };
                TH.setDaemon(true);
                TH.start();

            }
        });


        communicationQuery.id(R.id.commun_share).clicked(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // The share dialog opens at once with its loading indicator shown and its title
                // hidden. The friends list is filled in later from a background thread.
                final Dialog dialog = lib.GetRightDialog(_activity, true, 320);
                dialog.setContentView(R.layout.dialog_albums_pick);

                final View loadView = dialog.findViewById(R.id.dialog_albums_loadindic);
                loadView.setVisibility(View.VISIBLE);

                final View titleView = dialog.findViewById(R.id.dialog_album_title_lay);
                titleView.setVisibility(View.GONE);

                final ListView AList = ((ListView) dialog.findViewById(R.id.dialog_album_list));

                final Button chatCreate = (Button) dialog.findViewById(R.id.chat_creator);

                TextView title = ((TextView) dialog.findViewById(R.id.dialog_album_title));
                title.setText(_activity.getString(R.string.home_panel_friends));

                TextView load_title = ((TextView) dialog.findViewById(R.id.picker_title));
                load_title.setText(_activity.getString(R.string.friends_loading));


                Thread TH = new Thread() {

                    public void run() {
                        try {

                            final ArrayList<User> AU = ManagerAPI.api(_activity).getFriends(0L, null, null);


                            // If the friend list is null, the dialog stays in its loading state.
                            if (AU != null) {
                                _activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        user_list_adapter ula = new user_list_adapter(_activity, AU, chatCreate);
                                        // The list's own listeners are switched off so that the
                                        // item click below decides what a tap does.
                                        ula.DissableListners();
                                        AList.setAdapter(ula);
                                        loadView.setVisibility(View.GONE);
                                        titleView.setVisibility(View.VISIBLE);
                                        AList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                                                User user = AU.get(pos);
                                                ArrayList<Long> mids = new ArrayList<Long>();
                                                for (int i = 0; i < PickedMessage.size(); i++) {
                                                    // Each picked mid must be a numeric string, because
                                                    // it is parsed into the forward list given to the
                                                    // new conversation.
                                                    mids.add(Long.parseLong(PickedMessage.get(i).mid));
                                                }

                                                // Switches the main screen to a conversation with
                                                // the chosen friend, passing along the ids of the
                                                // messages to forward.
                                                ActivityMainScreen.ChangeMidFragmenTo(communicationFragment.newInstance(AU.get(pos).uid, mids, AU.get(pos)));
                                                dialog.dismiss();

                                            }
                                        });

                                    }
                                });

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


                        super.run();
                    }
                };
                TH.setDaemon(true);
                TH.start();


                dialog.show();


            }
        });


    }

    /**
     * Unlike addM, this swaps in a new copy of the list. A null argument is ignored.
     */
    public void updateListMessage(ArrayList<Message> dial) {
        if (dial != null) {
            MyMessage = new ArrayList<Message>(dial);
            notifyDataSetChanged();
        }
    }

    /**
     * Marks every loaded message read, for example after the companion has read the conversation,
     * and redraws.
     */
    public void readAllMessage() {
        if (MyMessage != null) {
            for (int i = 0; i < MyMessage.size(); i++) {
                MyMessage.get(i).read_state = "1";
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void send(int type, Object what) {
        if (type == 14) {
            ArrayList<Object> AO = ((ArrayList<Object>) what);
            if (AO.get(0).getClass().equals(Message.class)) {
                Message m = (Message) AO.get(0);
                if (MyMessage.contains(m)) {
                    MyMessage.get(MyMessage.indexOf(m)).Send_state = null;
                    notifyDataSetChanged();
                }
            }

        }


        if (type == 15) {


            if (what.getClass().equals(Message.class)) {
                Message m = (Message) what;
                if (MyMessage.contains(m)) {

                    Message Message_in_array = MyMessage.get(MyMessage.indexOf(m));

                    Message_in_array.Send_state = Message.STATE_ERROR;
                    // The failed message is stored under a key built from the companion uid, so
                    // this path needs CU to be set, as it is in dialog mode.
                    offline_worker.save_not_recived_message(_activity, CU.uid + "_ERROR_MESSAGE", Message_in_array);
                    notifyDataSetChanged();

                }
            }

        }


    }

    /**
     * Registration with the shared RecipientsManager is what lets send() receive events.
     */
    @Override
    public void Reg() {
        RecipientsManager.getInstance().RegisterRecipient(this);
    }

    @Override
    public void UnReg() {
        RecipientsManager.getInstance().UnRegisterRecipient(this);

    }

    public void dontAnimate() {
        anim = false;
    }

    /**
     * Re-targets an existing adapter at a new companion. compan must be non-null because its uid
     * is read without a check. Unlike the constructor, this takes over the static slot but does
     * not call Reg().
     */
    public void init(ArrayList<Message> MyMessageArray, User compan) {
        cnt = MyMessageArray.size();
        MyMessage = new ArrayList<Message>(MyMessageArray);
        emptyText = _activity.getString(R.string.dialog_whis_user_load_empty);
        inflater = LayoutInflater.from(_activity);
        CU = compan;

        if (LastId == null) {
            LastId = CU.uid;
        }

        if (LastId != null) {
            if (LastId != CU.uid) {
                bangBe.clear();
                LastId = CU.uid;
            }
        }

        if (_instanceDialog != null)
            _instanceDialog.UnReg();
        _instanceDialog = this;

    }

    /**
     * Supplies the pool of pre-built rows that getView uses when it is called without a
     * convertView.
     */
    public void setView(ArrayList<View> viewForAdapter) {
        this.viewForAdapter = viewForAdapter;
    }

}
