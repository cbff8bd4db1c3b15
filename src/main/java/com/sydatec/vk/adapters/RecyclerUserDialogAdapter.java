/*
 * Backs a RecyclerView list of conversations, one row per private dialog or group chat, kept in
 * _dialogs alongside a user map (_forUser) keyed by user id. Adapter position 0 is an empty
 * leading row that exists only while the list is non-empty, so a dialog at index i of _dialogs is
 * shown at position i+1 and every notify call adds that offset. onBindViewHolder hides or shows
 * the row's widgets and hands each dialog to one of two binders, chosen by whether it has a
 * chat_id. Public mutators reorder, insert or drop dialogs and send the matching change
 * notifications. Removal also deletes the thread through the API on a background thread.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.api.UserVKprofile;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.Api;
import vk.api.KException;
import vk.api.Message;
import vk.api.User;

public class RecyclerUserDialogAdapter extends RecyclerView.Adapter{

    /**
     * Static flags shared by all adapter instances; the constructor turns a null anim into false.
     */
    public static Boolean global_anim = true;
    public static Boolean anim = null;

    /**
     * Pool of pre-made row views; onCreateViewHolder takes views from its front before it inflates
     * new ones.
     */
    private ArrayList<View> arrayView=new ArrayList<View>();
    LayoutInflater 					inflater;
    Activity 						_parent = null;
    /**
     * Private copy of the dialogs, newest first after insertions; index i is shown at adapter
     * position i+1.
     */
    public ArrayList<Message> 		_dialogs = null;
    public Map<Long,User>			_forUser = null;

    long 							MaxTime = 0;

    /**
     * Cropped avatar of the signed-in profile, loaded once and then reused by every outgoing row.
     */
    Bitmap							UserBitmap = null;
    /**
     * These three drawables are filled by the constructor's background thread, and nothing in this
     * class waits for it, so a reader can still see null.
     */
    Drawable ic_has_attach	 		= null;
    Drawable ic_online_pc 			;
    Drawable ic_online_mobile 		;

    int Height;
    String emptyText;


    /**
     * Holds the row view and two children looked up once per row; isLast is set on every bind.
     */
    public static class mViewHolder extends RecyclerView.ViewHolder {
        public View vi;
        public View rooe;
        public View BKG;
        public boolean isLast;
        public mViewHolder(View v) {
            super(v);
            vi = v;
            rooe = (View)vi.findViewById(R.id.root);
            BKG = (View)vi.findViewById(R.id.BKG);
        }
    }
    /**
     * parent may be null only if ActivityMainScreen._instance is set, because emptyText is read
     * from _parent right away. forUser must not be null: copying it into a HashMap would throw.
     * Both collections are copied, so the clear and addAll calls in addReplaceToAdapter never
     * touch the caller's list.
     */
    public RecyclerUserDialogAdapter(Activity parent,
                               ArrayList<Message> dialogs,
                               Map<Long,User> forUser) {

        if(anim == null)
            anim = false;
        _parent = parent;

        if(_parent==null)
            _parent = ActivityMainScreen._instance;

        emptyText = _parent.getString(R.string.load_dialog_list_empty);
        if (dialogs==null)
            dialogs = new ArrayList<Message>();

        _dialogs = new ArrayList<Message>(dialogs);
        _forUser = new HashMap<Long, User>(forUser);


        Height = 48;

        if (_parent != null)
            inflater = (LayoutInflater)_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Tints the three icons off the calling thread. As a daemon, this thread will not keep the
        // process alive.
        final Thread TH = new Thread(){

            @Override
            public void run() {

                ic_online_pc		= lib.applyColorFilter(_parent,R.drawable.ic_online_pc		,R.attr.icon_color_activ);
                ic_online_mobile 	= lib.applyColorFilter(_parent,R.drawable.ic_online_mobile	,R.attr.icon_color_activ);
                ic_has_attach	 	= lib.applyColorFilter(_parent,R.drawable.ic_has_attach	,R.attr.icon_color_wall);

                super.run();
            }
        };
        TH.setDaemon(true);
        TH.start();
    }
    /**
     * Result of replaceNewMessage: oldpos and newpos are indexes into _dialogs, not adapter
     * positions. Only the group-chat insert path sets ADD; a private-dialog insert returns it with
     * state NON and both positions 0.
     */
    public static class ReplacedMessageNum{
        public enum STATE{
            ADD,
            REMOVE,
            CHANGE,
            NON
        }
        public int oldpos;
        public int newpos;
        public STATE _state = STATE.NON;
    }
    public void setArrayView(ArrayList<View> arrayView) {
        this.arrayView = arrayView;
    }
    public ArrayList<View> getArrayView() {
        return arrayView;
    }
    /**
     * Finds dialogs whose mid equals msg.mid converted to a string. If msg carries rpm, the dialog
     * is reset from it and its row (i+1) is redrawn. If there is no rpm and no_more_history is
     * true, the dialog is removed, which also deletes it on the server. Returns true only if some
     * dialog was reset.
     */
    public boolean removeByMid(Api.UserMessage msg) {
        boolean  returner = false;

        for (int i=0; i<_dialogs.size(); i++) {
            if (_dialogs.get(i).mid.equals(""+msg.mid)) {
                if (msg.rpm != null) {
                    _dialogs.get(i).resetFrom(msg.rpm);
                    returner = true;
                    notifyItemChanged(i+1);
                } else {
                    if (msg.no_more_history == true ) {
                        remove(i);
                    }
                }
            }
        }
        return returner;
    }
    public void SetEmptyText(String emnty) {
        emptyText = emnty;
    }
    /**
     * viewType is ignored, because every row uses the same layout.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View vi;

        if(arrayView.size()==0) {
            vi = (View) inflater.inflate(R.layout.llay_adapter_message, null);
        } else {
            vi = (View) arrayView.get(0);
            arrayView.remove(0);
        }
        // the rows are inflated with no parent: they take the list's width here
        vi.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mViewHolder hv = new mViewHolder(vi);

        return hv;
    }

    /**
     * Position 0 hides every widget and returns. Any other position shows the widgets again,
     * because recycled views may come from row 0. It then binds _dialogs[position-1]. The unread
     * badge reads "+3" for unread_count 3 and is hidden when the count is null or 0.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        AQuery aq = null;
        View vi;
        mViewHolder hv = (mViewHolder) viewHolder;

        if (position == _dialogs.size()-1) {
            hv.isLast = true;

        } else {
            hv.isLast = false;

        }


        vi = hv.vi;
        aq = new AQuery(vi);

        // row 0 is an empty leading row; dialogs start at position 1
        if (position == 0) {
            aq.id(R.id.txt_unread).gone();

            aq.id(R.id.txt_body).gone();

            aq.id(R.id.funcImage).gone();
            aq.id(R.id.txt_date).gone();
            aq.id(R.id.mobile_dote_im).gone();
            aq.id(R.id.online_dote_im).gone();
            aq.id(R.id.txt_username).invisible();

            aq.id(R.id.ava_Preview).gone();


            return;

        } else{
            aq.id(R.id.txt_unread).visible();

            aq.id(R.id.txt_body).visible();
            aq.id(R.id.funcImage).visible();
            aq.id(R.id.txt_date).visible();
            aq.id(R.id.mobile_dote_im).gone();
            aq.id(R.id.online_dote_im).gone();
            aq.id(R.id.txt_username).visible();

            aq.id(R.id.ava_Preview).visible();

        }

        int posit = position-1;

        Message m = _dialogs.get(posit);
        User	u = _forUser.get(m.uid);

        if (m.unread_count != null) {
            if (m.unread_count != 0) {
                aq.id(R.id.txt_unread).visible().text("+" + m.unread_count);
            } else {
                aq.id(R.id.txt_unread).gone();
            }
        } else {
            aq.id(R.id.txt_unread).gone();
        }

        // A null chat_id marks a one-to-one dialog; otherwise the row is a group chat.
        if (m.chat_id == null) {
            setNormarDiolog(m, u, (int)posit, vi);
        }else{
            setChatBegin(m, u, (int)posit, vi);
        }


    }


    /**
     * Every row reports the same id, 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Three dialogs give four rows, the leading one included. An empty list gives zero rows, so
     * the leading row disappears along with the last dialog.
     */
    public int getItemCount() {
        if(_dialogs.size()==0)
            return _dialogs.size() + 0;
        return _dialogs.size() + 1;
    }

    /**
     * Binds a group-chat row. position is the _dialogs index; it is stored as the content
     * description. The touch listener is cleared because a recycled view may still carry one.
     */
    private void setChatBegin(final Message m,final User u, final int position,final View vi){
        if (_parent == null) {
            return;
        }

        vi.setContentDescription(""+position);
        vi.setOnTouchListener(null);

        final AQuery 	aq = new AQuery(vi);

        // Long press vibrates for 100 ms and asks for confirmation. removeDialog then looks up m's
        // current index rather than trusting the bound position.
        vi.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                ((Vibrator)_parent.getSystemService(_parent.VIBRATOR_SERVICE)).vibrate(100);
                lib.showSimpleDialogOK(_parent, "Удалить переписку?", "Удалить", new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(m);
                    }
                });
                return true;
            }
        });

        aq.id(R.id.online_dote_im).gone();
        aq.id(R.id.mobile_dote_im).gone();

        ImageView ima = aq.id(R.id.ava_Preview).getImageView();

        // With no chat photo URL, the tinted conference icon is shown. Otherwise the image loads
        // on a worker, cropped round when the CIRCLE_AVA setting is true (default false).
        final String url  = lib.getChatPhoto(m);
        boolean corp = Settings.getrSet(_parent, "CIRCLE_AVA", false);

        if (url == null || url.length() == 0) {
            ima.setImageDrawable(lib.applyColorFilter(_parent,R.drawable.ic_conference,R.attr.icon_color_activ));
        } else {
            ThrederImage.SetThreadmage(_parent,aq.id(R.id.ava_Preview).getImageView(), url, corp,true);
        }
        View la =(View)vi.findViewById(R.id.rooe);

        // An unread incoming message highlights the row. For outgoing messages the background is
        // set again further down. read_state must parse as an int, or this throws
        // NumberFormatException.
        if(Integer.parseInt(m.read_state) == 0 && !m.is_out)
            la.setBackgroundResource(lib.getIntFromTheme(_parent, R.attr.messages_hightlight));
        else
            la.setBackgroundResource(lib.getIntFromTheme(_parent, R.attr.messages_normal));

        // When body is empty, the label comes from the first attachment's type (photo, video,
        // audio or sticker). With no attachments, the generic message label is used. An unknown
        // type falls back to that label only if the field is still empty after BodySequence was
        // set.
        aq.id(R.id.txt_body).text(m.BodySequence);
        if (m.body.length() == 0) {
            if (m.attachments.size() == 0) {
                aq.id(R.id.txt_body).text(_parent.getString(R.string.message));
            } else {
                if(m.attachments.get(0).type.equals("photo")) {
                    aq.id(R.id.txt_body).text(_parent.getString(R.string.photo));
                }
                if(m.attachments.get(0).type.equals("video")) {
                    aq.id(R.id.txt_body).text(_parent.getString(R.string.video));
                }
                if(m.attachments.get(0).type.equals("audio")) {
                    aq.id(R.id.txt_body).text(_parent.getString(R.string.audio));
                }
                if(m.attachments.get(0).type.equals("sticker")) {
                    aq.id(R.id.txt_body).text(_parent.getString(R.string.sticker));
                }
                if (aq.id(R.id.txt_body).getText().toString().length()==0)
                    aq.id(R.id.txt_body).text(_parent.getString(R.string.message));
            }
        }

        // A chat with no title shows the generic chat label instead.
        if (m.title != null && m.title.length() != 0) {
            aq.id(R.id.txt_username).text(m.title);
        } else {
            aq.id(R.id.txt_username).text(_parent.getString(R.string.chat));
        }

        // m.date must be a numeric string; lib.getDataFrom formats it.
        long timeStamp = Long.parseLong(m.date);
        String DATELIB = lib.getDataFrom(_parent,timeStamp,false);
        aq.id(R.id.txt_date).text(DATELIB);

        // When a user is known for m.uid, that user's photo goes into the small funcImage slot.
        if (u != null) {

            aq.id(R.id.txt_body).text(m.BodySequence);

            ThrederImage.SetThreadmage(_parent,aq.id(R.id.funcImage).getImageView(), lib.getPhotoFromUser(u), true, false);
        }

        // An outgoing message that is still unread gets the messages_not_read background. Its
        // funcImage shows the signed-in user's avatar: the first row to need it starts the load,
        // and the callback caches the cropped bitmap in UserBitmap for all later rows.
        if (m.is_out) {

            if(Integer.parseInt(m.read_state) == 0)
                la.setBackgroundResource(lib.getIntFromTheme(_parent, R.attr.messages_not_read));
            else
                la.setBackgroundResource(lib.getIntFromTheme(_parent, R.attr.messages_normal));

            aq.id(R.id.funcImage).visible();
            if (UserBitmap == null) {
                Constants._VK_Profile.load(_parent,new UserVKprofile.OnBitmapLoaded() {

                    @Override
                    public void OnLoad(Drawable d) {
                        BitmapDrawable bd = (BitmapDrawable)d;
                        UserBitmap = lib.getCroppedBitmap(bd.getBitmap());
                        aq.id(R.id.funcImage).image(UserBitmap);
                    }
                });
            }  else {
                aq.id(R.id.funcImage).image(UserBitmap);
            }

        }
        // A tap opens the chat by chat_id.
        vi.setOnClickListener(new openChat(m));
    }

    /**
     * Binds a one-to-one dialog row. The listener setup and the body-text rules match
     * setChatBegin, with differences in the avatar, the online dots and the user name.
     */
    private void setNormarDiolog(final Message m, final User u, final int position,View v){

        final View vi = v;
        if (_parent == null) {
            return;
        }


        vi.setContentDescription(""+position);
        vi.setOnTouchListener(null);

        final AQuery 	aq = new AQuery(vi);

        vi.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                ((Vibrator)_parent.getSystemService(_parent.VIBRATOR_SERVICE)).vibrate(100);
                lib.showSimpleDialogOK(_parent, "Удалить переписку?", "Удалить", new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(m);
                    }
                });
                return true;
            }
        });

        // Tapping the avatar opens the profile of u (which may be null) together with m.uid, then
        // closes the right drawer.
        aq.id(R.id.ava_Preview).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View iv) {
                ImageView vv =(ImageView)iv;

                ActivityMainScreen.OpenFragmentProfile(u, m.uid);
                ActivityMainScreen.CloseRightDrawler();


            }
        });

        View la =(View)vi.findViewById(R.id.rooe);

        if(Integer.parseInt(m.read_state) == 0 && !m.is_out)
            la.setBackgroundResource(lib.getIntFromTheme(_parent, R.attr.messages_hightlight));
        else
            la.setBackgroundResource(lib.getIntFromTheme(_parent, R.attr.messages_normal));

        aq.id(R.id.txt_body).text(m.BodySequence);
        if (m.body.length() == 0) {
            if (m.attachments.size() == 0) {
                aq.id(R.id.txt_body).text(_parent.getString(R.string.message));
            } else {
                if(m.attachments.get(0).type.equals("photo")) {
                    aq.id(R.id.txt_body).text(_parent.getString(R.string.photo));
                }
                if(m.attachments.get(0).type.equals("video")) {
                    aq.id(R.id.txt_body).text(_parent.getString(R.string.video));
                }
                if(m.attachments.get(0).type.equals("audio")) {
                    aq.id(R.id.txt_body).text(_parent.getString(R.string.audio));
                }
                if(m.attachments.get(0).type.equals("sticker")) {
                    aq.id(R.id.txt_body).text(_parent.getString(R.string.sticker));
                }
                if (aq.id(R.id.txt_body).getText().toString().length()==0)
                    aq.id(R.id.txt_body).text(_parent.getString(R.string.message));
            }
        }

        boolean corp = Settings.getrSet(_parent, "CIRCLE_AVA", false);

        // The avatar URL comes from lib.getPhotoFromUserList, and the CIRCLE_AVA flag decides
        // whether it is cropped.
        ThrederImage.SetThreadmage(_parent,aq.id(R.id.ava_Preview).getImageView(), lib.getPhotoFromUserList(u, _parent), corp,true);

        long timeStamp = Long.parseLong(m.date);
        String DATELIB = lib.getDataFrom(_parent,timeStamp,false);
        aq.id(R.id.txt_date).text(DATELIB);

        aq.id(R.id.online_dote_im).gone();
        aq.id(R.id.mobile_dote_im).gone();

        lib.applyColorFilter(_parent,R.drawable.ic_online_pc,R.attr.online_color);
        lib.applyColorFilter(_parent,R.drawable.ic_online_mobile,R.attr.online_color);

        // Online on mobile shows only the mobile dot, online elsewhere shows only the PC dot, and
        // offline shows neither. With no user known, the raw uid is shown as the name and both
        // dots stay hidden.
        if (u != null) {

            if(u.online == true){
                aq.id(R.id.online_dote_im).visible();
                if(u.online_mobile == true){
                    aq.id(R.id.online_dote_im).gone();
                    aq.id(R.id.mobile_dote_im).visible();
                }
            }else{
                aq.id(R.id.online_dote_im).gone();
                aq.id(R.id.mobile_dote_im).gone();
            }
            aq.id(R.id.txt_username).text(u.first_name +" "+u.last_name);

        } else {
            aq.id(R.id.txt_username).text(""+m.uid);
        }

        if (m.is_out) {

            if(Integer.parseInt(m.read_state) == 0)
                la.setBackgroundResource(lib.getIntFromTheme(_parent, R.attr.messages_not_read));
            else
                la.setBackgroundResource(lib.getIntFromTheme(_parent, R.attr.messages_normal));

            aq.id(R.id.funcImage).visible();


            // When load returns true, the profile drawable can be read at once through GetMainDraw
            // and is cropped and cached right here. Otherwise the callback does the same later.
            if (UserBitmap == null) {

                if(Constants._VK_Profile.load(_parent,new UserVKprofile.OnBitmapLoaded() {

                    @Override
                    public void OnLoad(Drawable d) {
                        BitmapDrawable bd = (BitmapDrawable)d;
                        UserBitmap = lib.getCroppedBitmap(bd.getBitmap());
                        aq.id(R.id.funcImage).image(UserBitmap);
                    }
                }) == true){
                    Bitmap b = ((BitmapDrawable)Constants._VK_Profile.GetMainDraw()).getBitmap();
                    UserBitmap = lib.getCroppedBitmap(b);
                    aq.id(R.id.funcImage).image(UserBitmap);
                }

            }  else {
                aq.id(R.id.funcImage).image(UserBitmap);
            }

        } else {
            // Incoming rows hide funcImage, because recycled views may still show it.
            aq.id(R.id.funcImage).gone();
        }
        // A tap opens the one-to-one dialog for m.uid.
        vi.setOnClickListener(new openDialoger(m,u));
    }

    /**
     * Tap handler for chat rows. It clears the unread count, marks an incoming last message as
     * read ("1") in local state only, redraws all rows, then opens the chat and closes the right
     * drawer.
     */
    public class openChat implements View.OnClickListener{
        Message firstMessage;
        public openChat(Message m){
            firstMessage = m;
        }
        public void onClick(View v) {
            if (firstMessage.unread_count != null) {
                firstMessage.unread_count = null;
            }
            if(!firstMessage.is_out)
                firstMessage.read_state = "1";
            notifyDataSetChanged();

            ActivityMainScreen.openFragmentChat(firstMessage.chat_id);
            ActivityMainScreen.CloseRightDrawler();
        }
    };

    /**
     * Same as openChat, except that it opens the dialog by uid and user and leaves the drawer as
     * it is.
     */
    public class openDialoger implements View.OnClickListener{
        Message firstMessage;
        User us;

        public openDialoger(Message m, User u){
            firstMessage = m; us = u;
        }
        public void onClick(View v) {
            if (firstMessage.unread_count != null) {
                firstMessage.unread_count = null;
            }
            if (!firstMessage.is_out ) {
                firstMessage.read_state = "1";
            }
            notifyDataSetChanged();
            ActivityMainScreen.openFragmentDialog(firstMessage.uid,us);

        }
    };


    /**
     * Replaces all dialogs and users in place. It sends no change notification, so the caller must
     * notify. Both arguments must be non-null. Always returns true.
     */
    public boolean addReplaceToAdapter(Map<Long,User> listOfUser, ArrayList<Message> listOfMessage) {
        _dialogs.clear();
        _dialogs.addAll(listOfMessage);
        _forUser.clear();
        _forUser.putAll(listOfUser);
        return true;
    }

    /**
     * Adds users missing from _forUser without overwriting existing entries. Returns null when m
     * is already in the list (by equals), when the matching dialog already has m's mid, or when an
     * existing dialog was moved. Moving a dialog from index 2 removes it, puts m at index 0, and
     * notifies a move from row 3 to row 1 followed by a change at row 1.
     */
    public ReplacedMessageNum replaceNewMessage(Message m, Map<Long,User> listOfUser) {

        final ReplacedMessageNum rp = new ReplacedMessageNum();
        if (listOfUser != null) {

            for(Map.Entry < Long , User > val : listOfUser.entrySet()) {
                if (!_forUser.containsKey(val.getKey()))
                    _forUser.put(val.getKey(), val.getValue());
            }
        }
        if(!_dialogs.contains(m)) {
            if (m.chat_id == null) {

                boolean add = false;
                for (int i = 0; i < _dialogs.size(); i++) {
                    if (_dialogs.get(i).uid == m.uid && _dialogs.get(i).chat_id == null) {
                        if (m.mid != null && m.mid.equals(_dialogs.get(i).mid)) {
                            return null;
                        }
                        rp.oldpos = i;
                        rp.newpos = 0;
                        _dialogs.remove(i);
                        _dialogs.add(0,m);

                        notifyItemMoved(i+1, 1);
                        notifyItemChanged(1);
                        rp._state =  ReplacedMessageNum.STATE.REMOVE;
                        return null;

                    }
                }
                // Nothing ever sets add, so this branch always runs when no match was found: m
                // goes on top. On an empty list it becomes the only dialog, so rows 0 and 1 are
                // both reported as inserted and getItemCount goes from 0 to 2.
                if (!add) {
                    _dialogs.add(0,m);
                    // the first dialog brings the leading row with it
                    if (_dialogs.size() == 1)
                        notifyItemInserted(0);
                    notifyItemInserted(1);

                }
                return rp;
            } else {

                // Group-chat path: matches on chat_id instead of uid, with the same duplicate
                // check, move and notifications.
                boolean add = false;
                for (int i = 0; i < _dialogs.size(); i++) {
                    if (_dialogs.get(i).chat_id != null && _dialogs.get(i).chat_id.equals(m.chat_id)) {
                        if (m.mid != null && m.mid.equals(_dialogs.get(i).mid)) {
                            return null;
                        }
                        rp.oldpos = i;
                        rp.newpos = 0;
                        _dialogs.remove(i);
                        _dialogs.add(0,m);
                        notifyItemMoved(i+1, 1);
                        notifyItemChanged(1);


                        return null;

                    }
                }
                if (!add) {
                    rp.oldpos = 0;
                    rp.newpos = 0;
                    rp._state =  ReplacedMessageNum.STATE.ADD;
                    _dialogs.add(0,m);
                    if (_dialogs.size() == 1)
                        notifyItemInserted(0);
                    notifyItemInserted(1);

                }
                return rp;

            }
        } else {
            return null;
        }

    }

    /**
     * Only one-to-one messages are handled; a message with a chat_id does nothing. A dialog with
     * the same uid is replaced by m and moved to the front. With no match, m is appended at the
     * end. No change notification is sent.
     */
    public void replaceIncomNewMessage(Message m) {
        if (m.chat_id == null) {

            boolean add = false;
            for (int i = 0; i < _dialogs.size(); i++) {
                if (_dialogs.get(i).uid == m.uid) {
                    _dialogs.remove(i);
                    _dialogs.add(0,m);
                    return;
                }
            }
            if (!add) {
                _dialogs.add(m);
            }

        }
    }
    /**
     * Removes m's dialog where it stands now (rows above may have come or gone since its row was
     * bound); nothing when the list no longer holds it.
     */
    private void removeDialog(Message m) {
        int current = _dialogs.indexOf(m);
        if (current >= 0)
            remove(current);
    }

    /**
     * pos is a _dialogs index, so its row is pos+1. The dialog is dropped from the list before the
     * background delete runs, so the local list does not depend on whether the server call
     * succeeds.
     */
    public void remove(int pos) {
        Message m  = _dialogs.get(pos);
        _dialogs.remove(pos);
        delete(m);
        notifyItemRemoved(pos+1);
        // the last dialog takes the leading row with it
        if (_dialogs.isEmpty())
            notifyItemRemoved(0);


    }
    /**
     * A chat with members is deleted by admin_id and chat_id; anything else is deleted by uid and
     * chat_id. API errors are only printed, and the row is not restored.
     */
    private void delete(final Message message) {
        final Thread TH = new Thread(){

            @Override
            public void run() {
                Log.v("", "");
                try {

                    if(message.chat_members != null && message.chat_id != null) {
                        ManagerAPI.api(_parent).deleteMessageThread(message.admin_id,message.chat_id);
                    } else {
                        ManagerAPI.api(_parent).deleteMessageThread(message.uid,message.chat_id);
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
        };
        TH.setDaemon(true);
        TH.start();
    }

    /**
     * Returns a new list of the known users, in the HashMap's unspecified order.
     */
    public ArrayList<User> GetUsers() {
        ArrayList<User> au = new  ArrayList<User>();
        for(Map.Entry< Long , User > val : _forUser.entrySet()) {
            au.add(val.getValue());
        }
        return au;
    }

    /**
     * Marks every one-to-one dialog with this uid as read and zeroes its unread count, which hides
     * the badge on the next bind. Group chats are skipped. All rows are then redrawn.
     */
    public void readAllMessages(Long uid) {
        for(int i=0; i< _dialogs.size(); i++) {
            Message m = _dialogs.get(i);
            if(m.chat_id != null) continue;
            if(m.uid == uid) {

                m.read_state = "1";
                m.unread_count = 0;
            }
        }
        notifyDataSetChanged();
    }
}
