/*
 * Binds either a list of users or a list of groups to rows. Which layout is inflated and which
 * binder runs depends on which list is non-null. The constructors copy the given lists into new
 * ArrayLists, so later changes to the caller's lists are not seen. Row clicks first dismiss the
 * shared static dialog and then ask ActivityMainScreen to open the profile. In request and
 * follower modes, user rows also get accept and reject buttons. These call ActivityMainScreen,
 * drop the row, and open the friend fragment with 0 once the list is empty.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.lib.RecipientsManager;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.util.ArrayList;

import mi.vslav.miro.R;

import vk.api.Group;
import vk.api.User;

public class GridFriendAdapter  extends BaseAdapter {

    /**
     * Users shown. When non-null, this list decides getCount and makes getView run the user
     * binder.
     */
    ArrayList<User>  UserArray;
    /**
     * Groups shown. When non-null, this list picks the group row layout for new views and makes
     * getView run the group binder.
     */
    ArrayList<Group>  groupArray;

    Activity _Activity;
    LayoutInflater _Inflater;

    /**
     * When true, user rows show the request buttons, and a mutual friend count replaces the status
     * text.
     */
    public boolean req=false;

    boolean followerMode = false;
    /**
     * Set only by dissListners. Once set, rows bound afterwards get no click listeners.
     */
    boolean DissableListners = false;

    /**
     * Shared by every instance. Any row click dismisses this dialog and clears it before opening a
     * profile.
     */
    public static Dialog papa = null;


    public GridFriendAdapter(Activity a,ArrayList<User> arrayUser,ArrayList<Group>arrayGroup){
        UserArray = null;
        groupArray = null;

        _Activity = a;
         if(arrayUser!=null)
             UserArray = new ArrayList<User>(arrayUser);
        if(arrayGroup!=null)
        groupArray = new ArrayList<Group>(arrayGroup);

        if (a != null)
            _Inflater = LayoutInflater.from(a);

    }

    /**
     * Only the user list is taken, and the group list stays null, so every row is a user row. The
     * inflater is created without a null check, so the activity must be non-null.
     */
    public GridFriendAdapter(Activity a,ArrayList<User> arrayUser,ArrayList<Group>arrayGroup,boolean needReq){
        UserArray = null;
        groupArray = null;

        _Activity = a;
        if(arrayUser!=null)
            UserArray = new ArrayList<User>(arrayUser);

        _Inflater = LayoutInflater.from(a);
        req = needReq;

    }


    /**
     * With needAdmin, arrayGroup is read without a null check, so it must be non-null. Only groups
     * whose is_admin is set and true are kept.
     */
    public GridFriendAdapter(FragmentActivity activity, boolean needAdmin, ArrayList<User> arrayUser, ArrayList<Group> arrayGroup) {
        UserArray = null;
        groupArray = null;

        _Activity = activity;
        if(arrayUser!=null)
            UserArray = new ArrayList<User>(arrayUser);
        if(!needAdmin) {
            if(arrayGroup!=null)
                groupArray = new ArrayList<Group>(arrayGroup);
        }
        else {
            groupArray = new ArrayList<Group>();

            for(int i = 0 ;i< arrayGroup.size();i++)
            {
                // is_admin is a Boolean, so the null check comes first. A null counts as not
                // admin, and unboxing it would throw.
                if(arrayGroup.get(i).is_admin!=null)
                    if(arrayGroup.get(i).is_admin)
                        groupArray.add(arrayGroup.get(i));

            }
        }
        if (activity != null)
            _Inflater = LayoutInflater.from(activity);

    }


    /**
     * Users are counted whenever the user list exists, even if groups are held too. Otherwise
     * groups are counted, and 0 is returned when neither list is set.
     */
    @Override
    public int getCount() {
        if(UserArray!=null) {
            return UserArray.size();
        }
        if(groupArray!= null)
        {
            return groupArray.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if(convertView!=null)
        vi = convertView;
            else
        {
            // When both lists exist, the group layout is inflated and both binders below run on
            // it.
            if(groupArray==null)
            vi = _Inflater.inflate(R.layout.adapter_ava_addware, null);
            else
            vi = _Inflater.inflate(R.layout.adapter_group_list,null);
        }



        if(UserArray!=null)
        setUserArray(vi,position);
        if(groupArray!=null)
        setGroupArray(vi, position);
        return vi;
    }

    /**
     * Fills a group row with its avatar, type label, name and a member count whose wording follows
     * the count's last digit. It also attaches a click that opens the group profile.
     */
    private void setGroupArray(View vi, final int pos) {
        AQuery aq = new AQuery(vi);


        // Passes the CIRCLE_AVA setting to the image loader, with false when the setting is unset.
        boolean corp = Settings.getrSet(_Activity,"CIRCLE_AVA",false);
        ThrederImage.SetThreadmage(_Activity, aq.id(R.id.ava_image).getImageView(), lib.getPhotoFromGroup(groupArray.get(pos)),corp,true);

        String mem = _Activity.getString(R.string.members_count);
        String num = groupArray.get(pos).mem_count+"";
        int numb = -1;
        try
        {
            // Only the last digit of mem_count picks the wording. 1 (e.g. 21) gives member_count,
            // 2 to 4 (e.g. 22) give member_counts, and 0, 5 to 9 and 11 to 14 keep members_count. If
            // parsing fails, numb stays -1 and the plural default is kept.
            numb = Integer.parseInt(""+num.charAt(num.length()-1));
            if(num.length()>1 && num.charAt(num.length()-2)=='1')
                numb = -1;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if(numb!=-1)
        {
            if(numb==1)
                mem = _Activity.getString(R.string.member_count);
            if(numb==2|| numb==3 || numb ==4)
                mem = _Activity.getString(R.string.member_counts);
        }

        // type must be non-null for compareTo. A type other than group, page or event leaves the
        // group_type text untouched.
        if(groupArray.get(pos).type.compareTo("group")==0)
        {
            if(groupArray.get(pos).is_closed)
                aq.id(R.id.group_type).text(_Activity.getString(R.string.closed_group));
            else
                aq.id(R.id.group_type).text(_Activity.getString(R.string.group));
        }

       // Pages switch to subscriber wording using the same numb from above. For example, 31 gives
       // subscriber_count and 23 gives subscriber_counts.
       if(groupArray.get(pos).type.compareTo("page")==0)
       {
           aq.id(R.id.group_type).text(_Activity.getString(R.string.community));
           mem = _Activity.getString(R.string.subscribers_count);

           if(numb!=-1)
           {
               if(numb==1)
                   mem = _Activity.getString(R.string.subscriber_count);
               if(numb==2|| numb==3 || numb ==4)
                   mem = _Activity.getString(R.string.subscriber_counts);
           }

       }
        if(groupArray.get(pos).type.compareTo("event")==0)
            aq.id(R.id.group_type).text(_Activity.getString(R.string.event));

       // For example, a page with mem_count 23 shows "23" followed by the subscriber_counts text.
       aq.id(R.id.group_member_count).text(groupArray.get(pos).mem_count+" "+mem);


        // A count of 0 hides the line but keeps its space. Other counts set it visible again,
        // which undoes the state of a recycled row.
        if(groupArray.get(pos).mem_count == 0)
                aq.id(R.id.group_member_count).invisible();
        else
                aq.id(R.id.group_member_count).visible();

        aq.id(R.id.ava_name).text(groupArray.get(pos).name);

        // The listener looks the group up at click time. If the list was replaced since binding,
        // it gets whatever group is now at that index.
        int pos2 = pos;



        if(!DissableListners)
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(papa!=null)
                {
                    papa.dismiss();
                    papa=null;
                }
                ActivityMainScreen.OpenFragmentGroupProfile(groupArray.get(pos2),groupArray.get(pos2).gid);
            }
        });
    }


    /**
     * Scales the bitmap to a 48 dp square. The cast means the drawable must be a BitmapDrawable.
     */
    private Drawable resize(Drawable image) {
        Bitmap d = ((BitmapDrawable)image).getBitmap();
        int size = lib.DPtoPixel(_Activity,48);
        Bitmap bitmapOrig = Bitmap.createScaledBitmap(d, size, size, false);
        return new BitmapDrawable(bitmapOrig);
    }

    /**
     * Fills a user row with avatar, name, online status and online dots. It attaches the profile
     * click and, depending on follower and request modes, the accept and reject buttons.
     */
    private void setUserArray(View vi,final int pos)
    {
        AQuery aq = new AQuery(vi);

            // Made visible first because the last_seen check below may have hidden the status line
            // on a recycled row.
            aq.id(R.id.ava_status).visible();

        boolean corp = Settings.getrSet(_Activity,"CIRCLE_AVA",false);
        ThrederImage.SetThreadmage(_Activity, aq.id(R.id.ava_image).getImageView(), lib.getPhotoFromUser(UserArray.get(pos)),corp,true);
        lib.applyColorFilter(_Activity,R.drawable.ic_online_pc,R.attr.default_text_color);
        lib.applyColorFilter(_Activity,R.drawable.ic_online_mobile,R.attr.default_text_color);

        lib.applyColorFilter(_Activity,lib.getIntFromTheme(_Activity,R.attr.ic_ok),R.attr.default_text_color);
        lib.applyColorFilter(_Activity,lib.getIntFromTheme(_Activity,R.attr.ic_cancel),R.attr.default_text_color);

        aq.id(R.id.ava_name).text(lib.getNameFromUser(UserArray.get(pos)));
        // Offline users with a known sex get the "last was" wording plus the formatted last_seen
        // time. Sex 1 picks the she wording, and any other value picks the he wording.
        if(!UserArray.get(pos).online)
        {
            if(UserArray.get(pos).sex!=null)
                aq.id(R.id.ava_status).text((UserArray.get(pos).sex==1 ? _Activity.getString(R.string.last_was_she):_Activity.getString(R.string.last_was_he))+" "+ lib.getDataFrom(_Activity,UserArray.get(pos).last_seen,true));
            else
                aq.id(R.id.ava_status).text("");
        }else {
             aq.id(R.id.ava_status).text(_Activity.getString(R.string.online_text));
        }
        // A last_seen of 0 hides the status line even for online users, overriding the text set
        // above.
        if(UserArray.get(pos).last_seen == 0)
            aq.id(R.id.ava_status).gone();



        // Both dots are hidden first. A mobile online flag then wins over plain online, so only
        // the mobile dot shows.
        aq.id(R.id.mobile_dote_im).gone();
        aq.id(R.id.online_dote_im).gone();

        if(UserArray.get(pos).online!=null)
            if(UserArray.get(pos).online)
                aq.id(R.id.online_dote_im).visible();
        if(UserArray.get(pos).online_mobile!=null)
            if(UserArray.get(pos).online_mobile){
             aq.id(R.id.online_dote_im).gone();
         aq.id(R.id.mobile_dote_im).visible();
        }


        int pos2 = pos;

        // The click goes on the root view and looks the user up by index when tapped.
        if(!DissableListners)
        aq.id(R.id.root).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(papa!=null)
                {
                    papa.dismiss();
                    papa=null;
                }

               ActivityMainScreen.OpenFragmentProfile(UserArray.get(pos2),UserArray.get(pos2).uid);
            }
        });

        // Follower mode shows only the accept button. Accepting sends the friend request, removes
        // the row and refreshes.
        if(followerMode)
        {
            aq.id(R.id.req_ok).image(lib.applyColorFilter(_Activity,lib.getIntFromTheme(_Activity,R.attr.ic_ok),R.attr.icon_color_activ));
            aq.id(R.id.req_cancel).image(lib.applyColorFilter(_Activity, lib.getIntFromTheme(_Activity, R.attr.ic_cancel), R.attr.icon_color_activ));

            aq.id(R.id.ava_request).visible();
            aq.id(R.id.req_cancel).gone();
            aq.id(R.id.req_ok).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pos is the index at bind time. notifyDataSetChanged rebinds the rows, so
                    // each button then gets its new index.
                    ActivityMainScreen.AddToFriend(UserArray.get(pos).uid);
                    UserArray.remove(pos);
                    notifyDataSetChanged();

                    if(UserArray.size()==0)
                        ActivityMainScreen.openFragmentFriend(0);

                }
            });
        }

        if(req)
        {

            aq.id(R.id.ava_request).visible();

            // A nonzero count replaces the status text. For example, 5 is formatted into the
            // friend_mutual string.
            if(UserArray.get(pos).mutual_friends!=0)
                aq.id(R.id.ava_status).text(String.format(_Activity.getResources().getString(R.string.friend_mutual),UserArray.get(pos).mutual_friends));

            aq.id(R.id.req_ok).image(lib.applyColorFilter(_Activity, lib.getIntFromTheme(_Activity, R.attr.ic_ok), R.attr.icon_color_activ));
            aq.id(R.id.req_cancel).image(lib.applyColorFilter(_Activity,lib.getIntFromTheme(_Activity,R.attr.ic_cancel),R.attr.icon_color_activ));

            aq.id(R.id.req_ok).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityMainScreen.AddToFriend(UserArray.get(pos).uid);
                    // Accept and reject both send code 7 with the user to RecipientsManager before
                    // the row is removed.
                    RecipientsManager.getInstance().SendToRecipient(7, UserArray.get(pos));
                    UserArray.remove(pos);
                    notifyDataSetChanged();


                    if(UserArray.size()==0)
                        ActivityMainScreen.openFragmentFriend(0);

                }
            });
            aq.id(R.id.req_cancel).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityMainScreen.RemoveFriend(UserArray.get(pos).uid);
                    RecipientsManager.getInstance().SendToRecipient(7, UserArray.get(pos));
                    UserArray.remove(pos);
                    notifyDataSetChanged();

                    if(UserArray.size()==0)
                        ActivityMainScreen.openFragmentFriend(0);
                }
            });
        }

    }

    public void setFollowerMode()
    {
        followerMode = true;
    }

    /**
     * Appends to the held lists. A list passed in needs its matching list in this adapter to exist
     * already.
     */
    public void addMoreUser(ArrayList<User> UserArray,ArrayList<Group>groupArray)
    {

        if(UserArray!=null) {
            this.UserArray.addAll(UserArray);
        }
        if(groupArray!= null)
        {
            this.groupArray.addAll(groupArray);
        }

        notifyDataSetChanged();

    }

    /**
     * Keeps only entries whose user name or group name contains str, ignoring case. An empty str
     * keeps everything. Dropped entries are gone, so a wider search cannot bring them back without
     * calling set.
     */
    public void setSearch(String str){
        if(UserArray!=null) {
            ArrayList<User> temp = new  ArrayList<User>();
            for(int i = 0; i < UserArray.size(); ++i) {
                if(lib.getNameFromUser(UserArray.get(i)).toString().toLowerCase().contains(str.toLowerCase())) {
                    temp.add(UserArray.get(i));
                }
            }
            UserArray = new  ArrayList<User>(temp);
        }
        if(groupArray!= null)
        {
            ArrayList<Group> temp = new  ArrayList<Group>();
            for(int i = 0; i < groupArray.size(); ++i) {
                if(groupArray.get(i).name.toLowerCase().contains(str.toLowerCase())) {
                    temp.add(groupArray.get(i));
                }
            }
            groupArray = new  ArrayList<Group>(temp);
        }


        notifyDataSetChanged();

    }



    /**
     * Replaces the contents of the existing lists, not the list objects. The user list must
     * already exist when new users are given.
     */
    public void set(ArrayList<User> UserArray,ArrayList<Group>groupArray) {

        if(UserArray != null)
        {
            this.UserArray.clear();
            this.UserArray.addAll(UserArray);
        }
        // Groups are replaced when this adapter already has a group list and a new one is given.
        if(this.groupArray != null && groupArray != null)
        {
            this.groupArray.clear();
            this.groupArray.addAll(groupArray);
        }
        notifyDataSetChanged();

    }

    /**
     * Replaces users only. Both the held user list and s must be non-null.
     */
    public void SetAdapterForUpdate(ArrayList<User> s)
    {
        UserArray.clear();
        UserArray.addAll(s);
        notifyDataSetChanged();
    }

    public void dissListners() {
        DissableListners = true;
    }
}
