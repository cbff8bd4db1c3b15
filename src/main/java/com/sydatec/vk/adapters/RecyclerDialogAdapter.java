/*
 * Backs a RecyclerView with the messages of one conversation, either a dialog with a single
 * companion user (CU set) or a chat whose senders come from Users. Rows are drawn mirrored, so the
 * message at list index 0 appears at the last adapter position. Item clicks build a selection in
 * PickedMessage that switches the top bar and feeds the delete and share actions wired in by
 * set(), and long clicks copy a message body. New messages arrive through replaceNewMessage, and
 * send status updates arrive through send(), because each dialog-mode adapter unregisters the
 * previous static instance from RecipientsManager and registers itself. The static fields are
 * shared by every instance of the class.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class RecyclerDialogAdapter extends RecyclerView.Adapter  implements Recipient {


    Activity _activity;

    /**
     * Own copy of the messages; replaceNewMessage inserts at index 0, and onBindViewHolder reads
     * position p from index size-1-p.
     */
    ArrayList<Message> MyMessage;
    /**
     * Companion of a one-to-one dialog, null in chat mode; whether it is set decides if
     * onBindViewHolder calls setDialog or setChat, and send() needs it for type 15.
     */
    User CU=null;

    /**
     * Last dialog adapter created, kept statically so the next one can unregister it from
     * RecipientsManager before taking its place.
     */
    public static RecyclerDialogAdapter _instanceDialog=null;

    /**
     * Chat participants searched by uid for avatars and profile clicks; the replaceNewMessage
     * methods append users that contains() does not already find.
     */
    ArrayList<User> Users=new ArrayList<User>();

    private LayoutInflater inflater = null;
    String emptyText;


    AQuery communicationQuery=null;
    /**
     * Messages selected by clicks; contains and remove rely on Message equality, and both the
     * delete and share actions read this list.
     */
    ArrayList<Message> PickedMessage=new ArrayList<Message>();
    /**
     * Shared by all instances and cleared whenever a dialog adapter is set up for a companion
     * whose uid differs from LastId.
     */
    static ArrayList<String> bangBe=new ArrayList<String>();

    /**
     * uid of the companion seen by the most recent dialog setup, used to detect a switch to
     * another companion.
     */
    static Long LastId=null;

    /**
     * Pool of prepared row views; onCreateViewHolder takes them from the front before inflating
     * new ones.
     */
    ArrayList<View> viewForAdapter=new ArrayList<View>();


    /**
     * Chat-mode constructor: CU stays null so rows go through setChat, and it neither registers
     * with RecipientsManager nor touches the static fields. Both lists are copied, so later
     * changes by the caller do not reach the adapter.
     */
    public RecyclerDialogAdapter(Activity a, ArrayList<Message> dial, ArrayList<User> users)
    {
        cnt=dial.size();
        MyMessage=new ArrayList<Message>(dial);
        _activity=a;
        inflater = LayoutInflater.from(_activity);
        Users=new ArrayList<User>(users);
    }

    /**
     * Dialog-mode constructor. After copying the messages it updates the shared companion
     * tracking, then replaces the static current instance and registers this one, so the previous
     * adapter stops receiving send() events.
     */
    public RecyclerDialogAdapter(Activity activity, ArrayList<Message> MyMessageArray, User _compan)
    {
        cnt=MyMessageArray.size();
        MyMessage=new ArrayList<Message>(MyMessageArray);
        _activity=activity;
        emptyText=_activity.getString(R.string.dialog_whis_user_load_empty);
        inflater = LayoutInflater.from(_activity);
        CU=_compan;

        if(CU!=null) {
            // The first dialog setup seeds LastId; a later one for another companion clears
            // bangBe. Example: LastId 5 and a companion with uid 7 clear the list and set LastId
            // to 7.
            if(LastId==null) LastId=CU.uid;
            if(LastId!=null && LastId!=CU.uid) {bangBe.clear(); LastId=CU.uid;}
        }

        // Unregister before replacing, otherwise the old adapter would keep getting send() events
        // for messages it no longer shows.
        if(_instanceDialog!=null) _instanceDialog.UnReg();
        _instanceDialog=this;
        _instanceDialog.Reg();
    }

    public void SetEmptyText(String emnty)
    {
        emptyText=emnty;
    }


    int cnt;



    /**
     * Builds a row view and fills both avatars: the companion's only in dialog mode, and the
     * account owner's own profile picture always. Views from the setView pool are reused first; a
     * layout is inflated only when the pool is empty.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int vieType) {

        View vi=null;

        if(viewForAdapter.size()==0)
        vi = inflater.inflate(R.layout.llay_lite_message, null);
        else
        {
            vi=viewForAdapter.get(0);
            viewForAdapter.remove(0);
        }

        int pos = getItemCount()-vieType-1;

        Message m = MyMessage.get(pos);
        // The CIRCLE_AVA setting (default false) selects cropped round avatars here and in
        // setChat.
        final boolean corp = Settings.getrSet(_activity, "CIRCLE_AVA", false);

        AQuery qq=new AQuery(vi.findViewById(R.id.avaPreView));
        if(m!=null && CU!=null) {
            ThrederImage.SetThreadmage(_activity, qq.getImageView(), lib.getPhotoFromUserList(CU, _activity), corp, true);
        }


        final ImageView im =(ImageView)vi.findViewById(R.id.MyAvaPreView);





        // If the own profile picture is not cached yet, it is loaded asynchronously and the
        // callback fills the captured final ImageView when the drawable arrives.
        Drawable d= Constants._VK_Profile.GetMainDraw();
        if(d==null) {
            if(Constants._VK_Profile.load(_activity,new UserVKprofile.OnBitmapLoaded() {
                @Override
                public void OnLoad(Drawable d)
                {
                    Drawable dr = d;


                    // The cast expects a BitmapDrawable; a null drawable skips to the else branch,
                    // which reads GetMainDraw() again.
                    BitmapDrawable br = ((BitmapDrawable) dr);

                    if (br != null) {
                        if (corp)
                            im.setImageBitmap(lib.getCroppedBitmap(br.getBitmap()));
                        else
                            im.setImageDrawable(dr);

                    } else
                        im.setImageDrawable(Constants._VK_Profile.GetMainDraw());


                }
            }));
        }
        else
        {
            if (corp) {

                BitmapDrawable br = ((BitmapDrawable) d);

                if (br != null) {
                    im.setImageBitmap(lib.getCroppedBitmap(br.getBitmap()));
                } else
                    im.setImageDrawable(d);
            } else
                im.setImageDrawable(d);
        }



        mViewHolder vh=new mViewHolder(vi);


        return vh;
    }


    /**
     * The int parameter here is the adapter position, mirrored onto MyMessage. Example: with 5
     * messages, position 0 reads index 4 and position 4 reads index 0, the slot replaceNewMessage
     * fills with each new message.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int vieType) {

        int pos=getItemCount()-vieType-1;

        final Message m=MyMessage.get(pos);


        ArrayList<Attachment> A=m.attachments;


        mViewHolder vh=(mViewHolder)viewHolder;

        // Clicks toggle selection only after set() has supplied communicationQuery; before that a
        // click does nothing.
        vh.vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(communicationQuery!=null){

                    ActiveTopBar atbar=null;


                    if(communicationQuery.id(R.id.activeTopBar).isExist()){
                        atbar=(ActiveTopBar)communicationQuery.id(R.id.activeTopBar).getView();
                    }

                    // Checked before the toggle, so it fires on the first pick: the normal top bar
                    // is hidden, the action bar shown and the ActiveTopBar collapsed.
                    if(PickedMessage.size()==0) {
                        communicationQuery.id(R.id.commun_top).gone().animate(R.anim.fadeout);
                        communicationQuery.id(R.id.commun_action_lay).visible().animate(R.anim.fadein);

                        if(atbar!=null) {

                            atbar.ForceOpen(false);
                            atbar.MakeMin();
                        }
                    }
                    // Toggles membership; adding a message also expands and forces open the
                    // ActiveTopBar.
                    if(PickedMessage.contains(m))PickedMessage.remove(m);
                    else {
                        PickedMessage.add(m);
                        if(atbar!=null) {

                        atbar.MakeMax();
                        atbar.ForceOpen(true);
                        }

                    }

                    // If the toggle emptied the selection, the normal top bar returns. Example:
                    // clicking the only picked message again leaves size 0 and switches back.
                    if(PickedMessage.size()==0)
                    {
                        if(atbar!=null) {
                            atbar.ForceOpen(false);
                          atbar.MakeMin();
                        }
                        communicationQuery.id(R.id.commun_top).visible().animate(R.anim.fadein);
                        communicationQuery.id(R.id.commun_action_lay).gone().animate(R.anim.fadeout);
                    }

                    // Full refresh so every visible row redraws its selection highlight, not just
                    // the clicked one.
                    notifyDataSetChanged();
                }
            }
        });

        // Copies the raw body rather than BodySequence as plain text, and returns true to consume
        // the event so no click toggle follows the long press.
        vh.vi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(_activity,"Текст сообщения скопирован",Toast.LENGTH_LONG).show();
                ClipboardManager clipboard = (ClipboardManager) _activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Message", m.body);
                clipboard.setPrimaryClip(clip);
                return true;
            }
        });

        // The highlight is cleared first because a recycled row may still carry the selected color
        // of the message it showed before.
        if(vh.root!=null) {
            vh.root.setBackgroundColor(_activity.getResources().getColor(android.R.color.transparent));
        }

        if(PickedMessage.contains(m)) {
            if(vh.root!=null)vh.root.setBackgroundDrawable(lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity, R.attr.message_select_color), R.attr.icon_color_activ));
        }

       AQuery aq=new AQuery(vh.vi);

        //SetColors From Theme

        if(!_activity.getResources().getBoolean( lib.getIntFromTheme(_activity,R.attr.custom_message_back))) {
            // Direction sets text alignment and which avatar is visible. When the theme flag
            // custom_message_back is false the bubble gets the message_color_filter tint; when
            // true the same drawable is used with its filter cleared.
            if (m.is_out) {
                outcome(aq);
                Drawable Back = lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity, R.attr.messages_background_re), R.attr.message_color_filter);
                vh.MessageView.setBackgroundDrawable(Back);
            } else {
                income(aq);
                Drawable Back = lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity, R.attr.messages_background_income), R.attr.message_color_filter);
                vh.MessageView.setBackgroundDrawable(Back);
            }
        }
        else
        {
            if(m.is_out) {
                outcome(aq);
                Drawable Back= lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity,R.attr.messages_background_re),R.attr.message_color_filter);
                Back.clearColorFilter();
                vh.MessageView.setBackgroundDrawable(Back);
            }
            else
            {
                income(aq);
                Drawable Back= lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity,R.attr.messages_background_income),R.attr.message_color_filter);
                Back.clearColorFilter();
                vh.MessageView.setBackgroundDrawable(Back);
            }
        }

        aq.id(R.id.body).text(m.BodySequence);


        // The attachment view is reset because a recycled row may still hold another message's
        // images; it is hidden when the message has no attachments or none end up shown.
        attachment_photo at =(attachment_photo)aq.id(R.id.at_photo).getView();
        at.reset();

        if(A.size()!=0) {
            at.setImages(_activity, A);
            at.ShowTable();

            if(at.isEmpty())
                at.setVisibility(View.GONE);

        }
        else
            at.setVisibility(View.GONE);

        // m.date must be a numeric string; any other value throws NumberFormatException while
        // binding.
        long timeStamp = Long.parseLong(m.date);
        aq.id(R.id.ttl).text(lib.getDataFrom(_activity,timeStamp,true));


        // Dialog mode wins whenever a companion is set; chat mode also needs a non-empty Users
        // list, otherwise neither read-state styling nor sender avatars are applied.
        if(m!=null && CU!=null){
            setDialog(vh.vi, m,A);
        }
        else
        if(m!=null && Users.size()!=0){
            setChat(vh.vi, m,A);
        }
    }





    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getItemCount() {
        return MyMessage.size();
    }


    /**
     * Left alignment with the companion avatar for received messages; outcome() is the mirror
     * image for sent ones.
     */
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
     * Chat-mode styling: a message whose read_state parses to 0 gets the messages_not_read tint
     * regardless of direction, others get the themed background. For messages not written by the
     * logged-in account it shows the sender's avatar from Users and opens their profile on click.
     * read_state must parse as an integer.
     */
    private void setChat(View vi, final Message m, ArrayList<Attachment> A) {

        if(Integer.parseInt(m.read_state)==0)
            {
                Drawable Back= lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity,R.attr.messages_background_re), R.attr.messages_not_read);
                vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);
            }
            else
            {
                if(!_activity.getResources().getBoolean( lib.getIntFromTheme(_activity,R.attr.custom_message_back))) {
                    Drawable Back = lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity, R.attr.messages_background_re), R.attr.message_color_filter);
                    vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);
                }
                else {
                    Drawable Back=_activity.getResources().getDrawable( lib.getIntFromTheme(_activity,R.attr.messages_background_re));
                    Back.clearColorFilter();
                    vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);
                }
            }

        boolean corp= Settings.getrSet(_activity,"CIRCLE_AVA",false);

        if(m.uid!=Constants._account.getID(_activity)){
           ImageView im= (ImageView)vi.findViewById(R.id.avaPreView);

           // This listener searches Users at click time, so it also finds a sender appended to
           // Users after the row was bound.
           im.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   User u=null;
                   for(int i=0;i<Users.size();i++)
                   {
                       // The loop does not stop at a match, so with duplicate uids the last
                       // matching user is used.
                       if(m.uid== Users.get(i).uid) u= Users.get(i);
                   }

                   if(u!=null) ActivityMainScreen.OpenFragmentProfile(u,u.uid);
               }
           });

            AQuery aq=new AQuery(im);
            User u=null;
            for(int i=0;i<Users.size();i++)
            {
                if(m.uid== Users.get(i).uid) u= Users.get(i);
            }
            final User CU=u;
            if(u!=null) {
                ThrederImage.SetThreadmage(_activity, aq.getImageView(), lib.getPhotoFromUser(CU), corp,true);

                // Setting a listener again replaces the one installed above, so when the sender is
                // found the click opens the user captured at bind time.
                aq.clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityMainScreen.OpenFragmentProfile(CU,CU.uid);
                    }
                });
            }
        }



    }

    /**
     * Dialog-mode read styling, applied only when SenderID differs from the companion's uid.
     * replaceNewMessage sets SenderID to the companion for incoming messages, so those keep the
     * background chosen in onBindViewHolder. read_state must parse as an integer.
     */
    private void setDialog(View vi, Message m, ArrayList<Attachment> A)
    {
        if(m.SenderID!=CU.uid) {
            if(Integer.parseInt(m.read_state)==0)
            {
               Drawable Back= lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity,R.attr.messages_background_re), R.attr.messages_not_read);
                vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);
            }
            else
            {
                if(!_activity.getResources().getBoolean( lib.getIntFromTheme(_activity,R.attr.custom_message_back))) {
                    Drawable Back = lib.applyColorFilter(_activity,lib.getIntFromTheme(_activity, R.attr.messages_background_re), R.attr.message_color_filter);
                    vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);
                }
                else {
                    Drawable Back=_activity.getResources().getDrawable( lib.getIntFromTheme(_activity,R.attr.messages_background_re));
                    Back.clearColorFilter();
                    vi.findViewById(R.id.MessageView).setBackgroundDrawable(Back);
                }
            }
    }
    }

    /**
     * Replaces the list contents in place and redraws; unlike init it keeps CU and the current
     * registration.
     */
    public void addM(ArrayList<Message> dial)
    {
        MyMessage.clear();
        MyMessage.addAll(dial);
        notifyDataSetChanged();
    }



    /**
     * Takes a message only when a companion is set and its uid equals the companion's: the first
     * entry with a null mid is dropped, and an incoming message gets SenderID set and marks each
     * outgoing entry read. The message is then inserted at index 0. The user map is merged either
     * way, and the return value says whether the list changed, since nothing here notifies the
     * RecyclerView.
     */
    public boolean replaceNewMessage(Message m, Map<Long,User> lU)
    {
        boolean result=false;

        if(CU!=null && m!=null && CU.uid==m.uid) {


            int i = 0;
            for (i = 0; i < MyMessage.size(); i++) {
                // Only the first entry without a mid is removed; the break also keeps the index
                // from running past the shortened list.
                if (MyMessage.get(i).mid == null) {
                    MyMessage.remove(i);
                    break;
                }
            }

            // When an incoming message arrives, every outgoing entry already in the list gets
            // read_state "1".
            if (!m.is_out) {
                m.SenderID = CU.uid;
                for (i = 0; i < MyMessage.size(); i++) {
                    if (MyMessage.get(i).is_out)
                        MyMessage.get(i).read_state = "1";
                }

            }
            MyMessage.add(0, m);
            result=true;
        }

        // Runs even when the message was not taken, so participants still accumulate.
        for (Map.Entry<Long, User>entry:lU.entrySet()) {

            if (!Users.contains(entry.getValue())) {
                Users.add(entry.getValue());
            }

        }
        return result;
    }

    /**
     * Chat counterpart: inserts at index 0 only when chat_id equals ChatID, compared with equals
     * so boxed Longs match by value. No null-mid entry is removed, and nothing is returned or
     * notified.
     */
    public void replaceNewMessage(Long ChatID, Message m, Map<Long,User> lU)
    {
       if(m!=null && m.chat_id!=null && m.chat_id.equals(ChatID)) {
            int i=0;
           if (!m.is_out) {

               for (i = 0; i < MyMessage.size(); i++) {
                   if (MyMessage.get(i).is_out)
                       MyMessage.get(i).read_state = "1";
               }

           }
           MyMessage.add(0, m);}

       for (Map.Entry<Long, User>entry:lU.entrySet()) {


            if (!Users.contains(entry.getValue())) {
                Users.add(entry.getValue());
            }

        }
    }

    /**
     * Wires the conversation screen's action bar: stores the AQuery that item clicks need for the
     * top bar switch, and binds the delete and share buttons, both acting on PickedMessage.
     */
    public void set(final AQuery communication_query) {
        communicationQuery=communication_query;

        communication_query.id(R.id.commun_delete_message).clicked(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Snapshot taken on the UI thread so the worker does not read PickedMessage while
                // clicks may change it.
                final ArrayList<Message> picked=new ArrayList<Message>(PickedMessage);
                Thread TH = new Thread() {

                    @Override
                    public void run() {
                        try {
                            ArrayList<String> mids=new ArrayList<String>();

                            for(int i=0;i<picked.size();i++){
                                mids.add(picked.get(i).mid);
                            }


                                // ArrayList.toString gives "[a, b]", and dropping the first and
                                // last characters leaves a comma-separated list. Example: mids 12
                                // and 15 become "12, 15".
                                String m=mids.toString().substring(1,mids.toString().length()-1);


                               ManagerAPI.api(_activity).deleteMessage(m);

                            // The list and the selection are changed only on the UI thread, after
                            // the API call has returned.
                            _activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    for(int i=0;i<picked.size();i++){
                                        // Removal goes by equals; entries already gone are
                                        // skipped.
                                        if(MyMessage.contains(picked.get(i)))
                                        MyMessage.remove(picked.get(i));
                                    }

                                    PickedMessage.clear();

                                    communication_query.id(R.id.commun_top).visible().animate(R.anim.fadein);
                                    communication_query.id(R.id.commun_action_lay).gone().animate(R.anim.fadeout);

                                    notifyDataSetChanged();

                                }
                            });
                        } catch (Exception e) {
                            Log.v("","");
                            // Any exception, including one from the API call, clears the selection
                            // and restores the top bar without removing messages.
                            _activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(_activity,"Не удалось удалить сообщения",Toast.LENGTH_LONG).show();
                                    PickedMessage.clear();
                                    communication_query.id(R.id.commun_top).visible().animate(R.anim.fadein);
                                    communication_query.id(R.id.commun_action_lay).gone().animate(R.anim.fadeout);
                                    notifyDataSetChanged();
                                }
                            });
                        }

                        super.run();
                    }
                };
                // Daemon thread, so a pending request does not keep the process alive.
                TH.setDaemon(true);
                TH.start();
            }

        });

        // Share opens a friend picker; friends load on a worker thread while the dialog shows its
        // loading indicator and hides the title.
        communication_query.id(R.id.commun_share).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog;

                dialog = lib.GetRightDialog(_activity, true, 320);

                dialog.setContentView(R.layout.dialog_albums_pick);

                final View loadView = dialog.findViewById(R.id.dialog_albums_loadindic);
                loadView.setVisibility(View.VISIBLE);
               final View titleView=dialog.findViewById(R.id.dialog_album_title_lay);
                titleView.setVisibility(View.GONE);

                final ListView AList=(ListView)dialog.findViewById(R.id.dialog_album_list);
                final  Button chatCreate=(Button)dialog.findViewById(R.id.chat_creator);
                TextView title=(TextView)dialog.findViewById(R.id.dialog_album_title);
               title.setText(_activity.getString(R.string.home_panel_friends));

                TextView load_title=(TextView)dialog.findViewById(R.id.picker_title);
                load_title.setText(_activity.getString(R.string.friends_loading));


                Thread TH=new Thread(){
                    @Override
                    public void run() {

                        try {
                            // A null friend list takes the same failure path as an exception.
                            final ArrayList<User> AU= ManagerAPI.api(_activity).getFriends(0L,null,null);

                            if(AU!=null) {
                                _activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        user_list_adapter ula = new user_list_adapter(_activity, AU,chatCreate);
                                        ula.DissableListners();
                                        AList.setAdapter(ula);
                                        loadView.setVisibility(View.GONE);
                                        titleView.setVisibility(View.VISIBLE);


                                        AList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                                                // The chosen friend's uid and the selected mids open
                                                // a new communication fragment; mids are read from
                                                // PickedMessage when the friend is picked, not when
                                                // the dialog opened.
                                                User user = AU.get(pos);


                                                ArrayList<Long> mids=new ArrayList<Long>();

                                                for(int i=0;i<PickedMessage.size();i++){
                                                    // Each picked mid must parse as a long. A message
                                                    // still being sent has no mid yet and is skipped.
                                                    if(PickedMessage.get(i).mid!=null)
                                                    mids.add(Long.parseLong(PickedMessage.get(i).mid));
                                                }


                                                ActivityMainScreen.ChangeMidFragmenTo(communicationFragment.newInstance(AU.get(pos).uid, mids, AU.get(pos)));
                                                dialog.dismiss();
                                            }
                                        });

                                    }
                                });

                            } else onFriendsLoadFailed(dialog);


                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            onFriendsLoadFailed(dialog);
                        } catch (IOException e) {
                            e.printStackTrace();
                            onFriendsLoadFailed(dialog);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFriendsLoadFailed(dialog);
                        } catch (KException e) {
                            e.printStackTrace();
                            onFriendsLoadFailed(dialog);
                        }

                        super.run();
                    }
                };

                TH.setDaemon(true);
                TH.start();


                // Shown at once; the worker later fills the list or dismisses the dialog.
                dialog.show();


            }
        });
    }




    /**
     * Called from the worker thread, so the toast and dismissal are posted to the UI thread.
     */
    private void onFriendsLoadFailed(final Dialog dialog) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_activity,"Не удалось загрузить список друзей",Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
    }

    /**
     * Holds the row view and caches its root and MessageView lookups; onBindViewHolder guards root
     * against null.
     */
    public static class mViewHolder extends RecyclerView.ViewHolder{


        public View vi,root,MessageView;


        public mViewHolder(View v) {
            super(v);

            vi=v;
            root=vi.findViewById(R.id.root);
            MessageView=vi.findViewById(R.id.MessageView);

        }
    }


    /**
     * Receives RecipientsManager events, matching messages against MyMessage by equals. For 14 the
     * payload is a list whose first element must be exactly of class Message, not a subclass, and
     * the stored entry's Send_state is cleared; for 15 the payload itself must be a Message, whose
     * stored entry is marked STATE_ERROR and persisted.
     */
    @Override
    public void send(final int type, final Object what)
    {
        // 14: attachment sent
        if(type == 14){

            ArrayList<Object> AO=(ArrayList<Object>)what;
            if(AO.get(0).getClass().equals(Message.class)) {
                Message m = (Message) AO.get(0);
                if (MyMessage.contains(m)) {
                    MyMessage.get(MyMessage.indexOf(m)).Send_state = null;
                    notifyDataSetChanged();
                }
            }
        }

        // 15: sending failed
        if(type == 15){


            if(what.getClass().equals(Message.class)) {
                Message m = (Message) what;

                if (MyMessage.contains(m)) {
                    Message Message_in_array= MyMessage.get(MyMessage.indexOf(m));
                    Message_in_array.Send_state=Message.STATE_ERROR;
                    // Saved under a key built from the companion's uid, so CU must be set;
                    // example: uid 42 gives "42_ERROR_MESSAGE".
                    offline_worker.save_not_recived_message(_activity,CU.uid+"_ERROR_MESSAGE",Message_in_array);
                    notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void Reg() {
        RecipientsManager.getInstance().RegisterRecipient(this);
    }

    Boolean anim=true;

    @Override
    public void UnReg() {
        RecipientsManager.getInstance().UnRegisterRecipient(this);
    }

    public void dontAnimate(){anim=false;}

    /**
     * Sets the adapter up again for a companion, as the dialog constructor does; compan must not
     * be null. It becomes the current instance after unregistering the previous one, but does not
     * call Reg or notify the RecyclerView itself.
     */
    public void init(ArrayList<Message> MyMessageArray, User compan) {
        cnt=MyMessageArray.size();
        MyMessage=new ArrayList<Message>(MyMessageArray);
        emptyText=_activity.getString(R.string.dialog_whis_user_load_empty);
        inflater = LayoutInflater.from(_activity);
        CU=compan;



        if(LastId==null) LastId=CU.uid;
        if(LastId!=null && LastId!=CU.uid) {bangBe.clear(); LastId=CU.uid;}



        if(_instanceDialog!=null) _instanceDialog.UnReg();
        _instanceDialog=this;


    }

    /**
     * Supplies the pool of prepared views. The list is stored by reference, so
     * onCreateViewHolder's removals also shrink the caller's list.
     */
    public void setView(ArrayList<View> viewForAdapter) {
        this.viewForAdapter=viewForAdapter;


    }



}
