/*
 * Backs a list view of comments whose rows appear in reverse order of the stored list, so row 0
 * shows the last comment. getView computes the data index and builds the reply, long-press and
 * like listeners. It then hands the binding to the static PlaceComment, which touches no adapter
 * state. Reply selection is shared through static fields of L_S_FragmentComment, and that
 * fragment's CG group decides whether an author is drawn as the group. Delete, like, unlike and
 * who-liked go through ActivityMainScreen, using commentOwnerID, pid and currentType, so callers
 * should set those before the user acts.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Constants;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmentsL.L_S_FragmentComment;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.attachment_photo;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import vk.api.Attachment;
import vk.api.Comment;
import vk.api.CommentList;
import vk.api.Group;
import vk.api.User;

public class commentAdapter extends BaseAdapter {
    /**
     * Each string is the object type sent with a like or unlike request, paired with the int
     * constant of the same prefix; likeClick maps currentType to one of them.
     */
    public static final String VIDEO_TYPE_S = "video_comment";
    public static final String IMAGE_TYPE_S = "photo_comment";
    public static final String TOPIC_TYPE_S = "topic_comment";
    public static final String WALL_TYPE_S = "comment";
    public static final int VIDEO_TYPE = 0;
    public static final int IMAGE_TYPE = 1;
    public static final int TOPIC_TYPE = 2;
    /**
     * WALL_TYPE equals the default of currentType, so an adapter whose type is never set behaves
     * as a wall comment list.
     */
    public static final int WALL_TYPE = -1;

    Activity _Activity;
    LayoutInflater _Inflater;

    /**
     * Indices into this list are data positions, not row positions; replyPos, remove and
     * PlaceComment all use data positions.
     */
    ArrayList<Comment> comments ;
    Map<Long, User> userMap;

    int commCount;
    /**
     * Data index of the comment chosen as reply target, or -1 for none; PlaceComment highlights
     * the row whose data index equals it.
     */
    int replyPos = -1;
    /**
     * Owner of the commented object; 0 lets every comment be deleted (see canEdit), and the value
     * is forwarded to like, unlike, delete and who-liked calls.
     */
    long commentOwnerID = 0;

    boolean isGroupAdmin = false;

    /**
     * Forwarded only to deleteComment in remove.
     */
    public long pid = 0;
    public int currentType = -1; //wall by default


    /**
     * The list and map are copied into new collections, so updateData can clear and refill them
     * without touching the caller's CommentList or map. The static reply target is reset so a new
     * adapter starts with nothing selected; ReplyPost is left as it was. getView needs a non-null
     * activity, since _Inflater is only set then.
     */
    public commentAdapter(FragmentActivity mA, CommentList comment, Map<Long, User> user, long uid, Group mG) {
        _Activity = mA;
        comments = new ArrayList(comment.comments);
        userMap = new HashMap(user);

        commentOwnerID = uid;

        if(mG!=null)
            isGroupAdmin = mG.is_admin;

        if(_Activity!=null)
            _Inflater = LayoutInflater.from(mA);

        L_S_FragmentComment.Reply = 0L;
        L_S_FragmentComment.ReplyName = "";
        L_S_FragmentComment.ReplyGroup = null;
    }
    public void setMid(Fragment f){

    }



    @Override
    public int getCount() {
        return comments.size();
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
    public View getView(final int posa, View view, ViewGroup viewGroup) {
        View vi = view;
        // list is shown in reverse order
        final int pos = comments.size ()- 1 -posa;


        // Recycled rows keep their old text, listeners and background, which is why PlaceComment
        // sets every one of them on each call.
        if (vi == null)
            vi = _Inflater.inflate(R.layout.adapter_comment, null);


        final Comment currentComment = comments.get(pos);
        // True when the viewer owns the commented object, the owner id is 0, the viewer
        // administers the group, or the viewer wrote this comment; only the delete menu item
        // depends on it.
        Boolean canEdit = commentOwnerID == Constants._account.getID(_Activity) || commentOwnerID == 0 ||
                isGroupAdmin || currentComment.from_id == Constants._account.getID(_Activity);

        // Tapping the reply control of the selected comment clears the reply target; tapping
        // another comment makes it the target with its author's id and display name. The clear
        // path does not reset ReplyGroup or ReplyPost.
        View.OnClickListener reply = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(replyPos == pos){
                    replyPos = -1;
                    L_S_FragmentComment.Reply = 0L;
                    L_S_FragmentComment.ReplyName = "";
                }
                else {
                    replyPos = pos;

                    L_S_FragmentComment.Reply = currentComment.from_id;
                    L_S_FragmentComment.ReplyName = lib.getNameFromUser(userMap.get(currentComment.from_id)).toString();
                    // Group authors have a negative from_id; when the fragment has a current
                    // group, the reply goes to that group's gid and records its name.
                    if (currentComment.from_id < 0 && L_S_FragmentComment.CG != null) {
                        L_S_FragmentComment.Reply = L_S_FragmentComment.CG.gid;
                        L_S_FragmentComment.ReplyGroup = L_S_FragmentComment.CG.name;
                    }
                    // For topic comments the reply name becomes the group name for group authors,
                    // and the replied-to comment id is stored in ReplyPost.
                    if (currentType == TOPIC_TYPE) {
                        L_S_FragmentComment.ReplyName = lib.getNameFromUser(userMap.get(currentComment.from_id)).toString();
                        if (currentComment.from_id < 0 && L_S_FragmentComment.CG != null) {
                            L_S_FragmentComment.ReplyName = L_S_FragmentComment.CG.name;
                        }
                        L_S_FragmentComment.ReplyPost = currentComment.cid;
                    }

                }
                // Rebinding all rows moves the highlight from the previous target to the new one.
                notifyDataSetChanged();
            }
        };
        final View CommentAva = vi.findViewById(R.id.comment_ava);

        // Long press vibrates for 100 ms and opens the comment menu anchored to this row's avatar.
        vi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Vibrator vib = (Vibrator) _Activity.getSystemService(Context.VIBRATOR_SERVICE);
                vib.vibrate(100);

                PopupMenu popup = new PopupMenu(_Activity, CommentAva);
                //Inflating the Popup using xml file
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.comment_menu, popup.getMenu());
                // Delete is hidden without edit rights, ban is shown only to group admins when a
                // current group exists, and who-liked is hidden when there are no likes.
                if (!canEdit)
                    popup.getMenu().findItem(R.id.add_or_remove).setVisible(false);
                if (isGroupAdmin && L_S_FragmentComment.CG != null)
                    popup.getMenu().findItem(R.id.add_ban).setVisible(true);
                else
                    popup.getMenu().findItem(R.id.add_ban).setVisible(false);
                if (currentComment.like_count == 0)
                    popup.getMenu().findItem(R.id.who_like).setVisible(false);

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.add_or_remove:
                                // pos is the data index computed above, matching what remove
                                // expects.
                                remove(pos);
                                break;

                            case R.id.copy_text:
                                Toast.makeText(_Activity, _Activity.getResources().getString(R.string.copy_text_done), Toast.LENGTH_LONG).show();
                                ClipboardManager clipboard = (ClipboardManager) _Activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Message", currentComment.message);
                                clipboard.setPrimaryClip(clip);
                                break;
                            case R.id.add_ban:
                                lib.dialogBan(_Activity, L_S_FragmentComment.CG.gid, userMap.get(currentComment.from_id), currentComment.from_id);
                                break;
                            case R.id.who_like:
                                (new likeLongClick(currentComment)).onLongClick(v);
                                break;
                            default:
                                return false;
                        }
                        return true;
                    }
                });

                popup.show();
                return true;
            }
        });

        // A fresh likeClick and likeLongClick are built per bind, each holding this row's Comment
        // object, so like changes update that object directly.
        PlaceComment(_Activity, vi, pos, comments, replyPos, userMap, reply, new likeClick(currentComment, currentComment.from_id), new likeLongClick(currentComment));

        return vi;
    }

    /**
     * Binds one comment into a row view using only its arguments plus L_S_FragmentComment.CG and
     * the current account, so it can serve any screen that supplies its own listeners and reply
     * index.
     */
    public static void PlaceComment(final Activity _Activity, View vi, int pos, ArrayList<Comment> comments, int replyPos, Map<Long, User> userMap, View.OnClickListener reply, View.OnClickListener like, View.OnLongClickListener LongLike){

        final Comment currentComment = comments.get(pos);
        AQuery aq = new AQuery(vi);


        attachment_photo at = (attachment_photo) vi.findViewById(R.id.attachment_photo1);
        ArrayList<Attachment> A = currentComment.attachements;
        // The photo table is reset before the check so a recycled row does not keep a previous
        // comment's images; with attachments present it is filled and hidden again if nothing was
        // placed.
        at.reset();
        if (A!=null && A.size() != 0) {
            at.setImages(_Activity, A);
            at.IsWall();
            at.ShowTable();
            if (at.isEmpty())
                at.setVisibility(View.GONE);
        }


        String textComent = currentComment.message;


        // The reply target row gets the selection color; every other row gets the theme's normal
        // message background.
        if (pos == replyPos) {
            aq.id(R.id.comment_root).background(R.color.select);
        } else
            aq.id(R.id.comment_root).background(lib.getIntFromTheme(_Activity, R.attr.messages_normal));

        // Replying to one's own comment is disabled by clearing the listener, which also drops any
        // listener left on a recycled row.
        if (currentComment.from_id != Constants._account.getID(_Activity))
            aq.id(R.id.comment_re).clicked(reply);
        else
            aq.id(R.id.comment_re).clicked(null);


        aq.id(R.id.comment_text).text(currentComment.BodySequence);

        // Visibility follows the raw message length while the shown text is BodySequence, so an
        // empty message hides the text view.
        if (textComent.length() == 0)
            aq.id(R.id.comment_text).gone();
        else
            aq.id(R.id.comment_text).visible();

        aq.id(R.id.comment_when).text(lib.getDataFrom(_Activity, currentComment.date, true));

        String Image;
        String name = lib.getNameFromUser(userMap.get(currentComment.from_id)).toString();


        // Group authors carry a negative from_id while gid is positive, so the comparison negates
        // from_id. For example, from_id -42 matches gid 42.
        if (L_S_FragmentComment.CG != null) {
            // Group authors carry a negative from_id while gid is positive, so the comparison
            // negates from_id. For example, from_id -42 matches gid 42.
            if (-currentComment.from_id == L_S_FragmentComment.CG.gid)
                Image = lib.getPhotoFromGroup(L_S_FragmentComment.CG);
            else
                Image = lib.getPhotoFromUserList(userMap.get(currentComment.from_id), _Activity);

            aq.id(R.id.comment_ava).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {



                    // Inside the main screen the profile opens directly; from any other activity
                    // that activity is finished and the group or user is stored in
                    // ActivityMainScreen.ONRESUMEOPEN instead.
                    if (_Activity instanceof ActivityMainScreen)
                    {
                        if(-currentComment.from_id == L_S_FragmentComment.CG.gid)
                            ActivityMainScreen.OpenFragmentGroupProfile(L_S_FragmentComment.CG, L_S_FragmentComment.CG.gid);
                        else {
                            ActivityMainScreen.OpenFragmentProfile(userMap.get(currentComment.from_id), userMap.get(currentComment.from_id).uid);
                        }
                    }
                    else {
                        _Activity.finish();
                        if(-currentComment.from_id == L_S_FragmentComment.CG.gid)
                            ActivityMainScreen.ONRESUMEOPEN = L_S_FragmentComment.CG;
                        else
                            ActivityMainScreen.ONRESUMEOPEN = userMap.get(currentComment.from_id);
                    }


                }
            });

            // Group-authored comments show the group name; others show the author's name from
            // userMap.
            aq.id(R.id.comment_sender).text((-currentComment.from_id == L_S_FragmentComment.CG.gid) ? L_S_FragmentComment.CG.name : name);
        }
        else {
            Image = lib.getPhotoFromUserList(userMap.get(currentComment.from_id), _Activity);
            aq.id(R.id.comment_sender).text(name);
            aq.id(R.id.comment_ava).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (_Activity instanceof ActivityMainScreen)
                    {
                        // Without a current group, a tap does nothing when the author is missing
                        // from userMap.
                        if (userMap.get(currentComment.from_id) != null)
                            ActivityMainScreen.OpenFragmentProfile(userMap.get(currentComment.from_id), userMap.get(currentComment.from_id).uid);
                    }
                    else {
                        if(userMap.get(currentComment.from_id)!=null) {
                            _Activity.finish();
                            ActivityMainScreen.ONRESUMEOPEN = userMap.get(currentComment.from_id);
                        }
                    }
                }
            });

        }

        // The CIRCLE_AVA setting, false by default, is passed as the crop flag for loading the
        // avatar.
        boolean corp = Settings.getrSet(_Activity, "CIRCLE_AVA", false);
        ThrederImage.SetThreadmage(_Activity, aq.id(R.id.comment_ava).getImageView(), Image, corp, true);



        //Like
        Button like_button = aq.id(R.id.comment_like).getButton();


        like_button.setOnClickListener(like);
        like_button.setOnLongClickListener(LongLike);
        like_button.setText(_Activity.getResources().getString(R.string._d_like_count) + " " + 0);
        if(currentComment.like_count==0)
            like_button.setText(_Activity.getResources().getString(R.string._d_like));
        else
            like_button.setText(_Activity.getResources().getString(R.string._d_like_count) + " " + currentComment.like_count);

        // Drawables are cleared before the like icon is set; the icon depends on whether the
        // viewer liked the comment and on the like count.
        like_button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        like_button.setCompoundDrawablesWithIntrinsicBounds(null, null, lib.getLikeDraw(_Activity, currentComment.user_like, currentComment.like_count), null);
    }

    /**
     * Comments are replaced but users are merged, so authors loaded earlier stay resolvable.
     * replyPos is kept, so the highlight stays on the same data index.
     */
    public void updateData(CommentList comment, Map<Long, User> user){
        comments.clear();
        comments.addAll(comment.comments);
        userMap.putAll(user);
        notifyDataSetChanged();
    }

    /**
     * Sends the delete first, then removes locally. A reply target after the removed comment
     * shifts down by one, e.g. replyPos 5 with pos 2 becomes 4.
     */
    public void remove(int pos){
        ActivityMainScreen.deleteComment(comments.get(pos), currentType, commentOwnerID, pid);
        comments.remove(pos);
        if (pos < replyPos)
            replyPos--;
        notifyDataSetChanged();
    }

    /**
     * Toggles the like locally on the shared Comment object and sends the matching like or unlike
     * request, updating the button without rebinding the list.
     */
    private class likeClick implements View.OnClickListener{
        Comment currentM;
        Long from_id;
        public likeClick(Comment current, long from_id){
            currentM = current;
            this.from_id = from_id;
        }

        @Override
        public void onClick(View view) {
            // An unliked comment becomes liked with count + 1; otherwise it becomes unliked with
            // count - 1.
            if(!currentM.user_like) {
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                currentM.user_like = true;
                currentM.like_count++;
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, null, lib.getLikeDraw(_Activity, currentM.user_like, currentM.like_count), null);
                switch (currentType) {
                    case WALL_TYPE:
                        ActivityMainScreen.likeThis(commentOwnerID, currentM.cid, WALL_TYPE_S);
                        break;
                    case VIDEO_TYPE:
                        ActivityMainScreen.likeThis(commentOwnerID, currentM.cid, VIDEO_TYPE_S);
                        break;
                    case IMAGE_TYPE:
                        ActivityMainScreen.likeThis(commentOwnerID, currentM.cid, IMAGE_TYPE_S);
                        break;
                    case TOPIC_TYPE:
                        // Topic likes take a negative owner id: 42 is sent as -42, while -42 is
                        // sent unchanged.
                        ActivityMainScreen.likeThis(commentOwnerID>0?-commentOwnerID:commentOwnerID, currentM.cid, TOPIC_TYPE_S);
                        break;
                }
            }
            else {
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                currentM.user_like = false;
                currentM.like_count--;
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, null, lib.getLikeDraw(_Activity, currentM.user_like, currentM.like_count), null);

                switch (currentType) {
                    case WALL_TYPE:
                        ActivityMainScreen.disslikeThis(commentOwnerID, currentM.cid, WALL_TYPE_S);
                        break;
                    case VIDEO_TYPE:
                        ActivityMainScreen.disslikeThis(commentOwnerID, currentM.cid, VIDEO_TYPE_S);
                        break;
                    case IMAGE_TYPE:
                        ActivityMainScreen.disslikeThis(commentOwnerID, currentM.cid, IMAGE_TYPE_S);
                        break;
                    case TOPIC_TYPE:
                        // Same sign rule as the like path: a positive owner id is negated for
                        // topic unlikes.
                        ActivityMainScreen.disslikeThis(commentOwnerID>0?-commentOwnerID:commentOwnerID, currentM.cid, TOPIC_TYPE_S);
                        break;
                }
            }
            // A count of 0 shows the plain like label; otherwise the label is followed by the
            // count, e.g. a count of 3 shows the count label and 3.
            if (currentM.like_count == 0)
            {
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, null, lib.getLikeDraw(_Activity, currentM.user_like, currentM.like_count), null);
                ((Button) view).setText(_Activity.getResources().getString(R.string._d_like));
            }
            else
                ((Button) view).setText(_Activity.getResources().getString(R.string._d_like_count) + " " + currentM.like_count);
        }
    }

    /**
     * Opens the who-liked list for one comment, passing the owner id and currentType so the
     * request matches the liked object's type.
     */
    private class likeLongClick implements View.OnLongClickListener{

        Comment currentComment;
        public likeLongClick(Comment c){
            currentComment = c;
        }
        @Override
        public boolean onLongClick(View view) {
            Long master = commentOwnerID;

            lib.whoLike(_Activity, currentComment, currentType, master);


            return true;
        }


    }

}
