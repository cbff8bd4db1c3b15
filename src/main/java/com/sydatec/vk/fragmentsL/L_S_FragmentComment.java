/*
 * Shows the comments of one item (a news post, wall message, photo, video or group topic) and
 * sends new text or sticker comments to it. Each factory packs the item under "What", with a
 * "type" string and owner, id and group values; onCreateView reads them back and sets up the send
 * panel, hiding the input where commenting is blocked. Loading runs in pairs: LoadingItemsInThread
 * fetches the first 10 comments into comments and ApplyLoading builds the adapter, then
 * MoreLoadingItemsInThread appends the next page and ApplyMoreLoading refreshes the list. Every
 * method picks its API call by comparing type against the same five strings. The static reply and
 * group fields are shared by every instance.
 */
package com.sydatec.vk.fragmentsL;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sydatec.vk.adapters.commentAdapter;
import com.sydatec.vk.api.ManagerAPI;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.interfaces.SendingFragment;
import com.sydatec.vk.lib.attachment_button;
import com.sydatec.vk.lib.lib;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;

import mi.vslav.miro.R;

import org.json.JSONException;

import vk.api.CommentList;
import vk.api.Group;
import vk.api.GroupTopic;
import vk.api.KException;
import vk.api.NewsItem;
import vk.api.Photo;
import vk.api.Video;
import vk.api.WallMessage;

public class L_S_FragmentComment extends SendingFragment {

    /**
     * Set by LoadingItemsInThread and extended in place by MoreLoadingItemsInThread. ApplyLoading
     * builds the adapter only when it is set, so the first load must finish before it runs.
     */
    CommentList comments = null;

    /** Id of the author being replied to; 0 when the comment is not a reply. */
    public static Long Reply = 0L;
    /**
     * Display name placed in the reply mention. If ReplyGroup is non-null, the mention uses the
     * club form with ReplyGroup; otherwise it uses the id form with Reply.
     */
    public static String ReplyName = "";
    public static Long ReplyPost = null;
    public static String ReplyGroup = null;
    /**
     * Static, so only one group is held across all instances. onCreateView resets it and then
     * fills it from the "Group" argument or a preload method. It is then handed to every
     * commentAdapter this fragment builds.
     */
    public static Group CG = null;
    /**
     * Selects the branch in every method: "post" expects a NewsItem in item, "wall" a WallMessage,
     * "photo" a Photo, "video" a Video, and "topic" a GroupTopic or NewsItem. Any other value
     * matches no branch, so nothing is loaded or sent.
     */
    String type;
    Serializable item;
    boolean IsGroup = false;
    boolean IsAdmin = false;

    public void Update(){

    }
    /**
     * Read from the "OwnerId" argument, so it is 0 when the factory did not set it, as with
     * photos. It is the owner used when sending wall comments and the uid for the video adapter.
     */
    Long OwnerId = 0L;

    /**
     * Sets no "OwnerId". The photo branches instead parse the owner from photo.owner_id.
     */
    public static L_S_FragmentComment newInstance(Photo news_item) {
        L_S_FragmentComment f = new L_S_FragmentComment();

        Bundle args = new Bundle();
        args.putSerializable("What", news_item);
        args.putString("type", "photo");
        args.putLong("id", news_item.pid);
        f.setArguments(args);

        return f;
    }

    public static L_S_FragmentComment newInstance(Video news_item) {
        L_S_FragmentComment f = new L_S_FragmentComment();

        Bundle args = new Bundle();
        args.putSerializable("What", news_item);
        args.putString("type", "video");
        args.putLong("OwnerId", news_item.owner_id);
        f.setArguments(args);

        return f;
    }

    /**
     * The news item's own type string becomes "type". For "photo" the first attached photo is
     * stored as What so the photo branches can cast it to Photo; this needs photos to have at
     * least one element.
     */
    public static L_S_FragmentComment newInstance(NewsItem news_item) {
        L_S_FragmentComment f = new L_S_FragmentComment();

        Bundle args = new Bundle();
        if (news_item.type.compareTo("photo") == 0)
            args.putSerializable("What", news_item.photos.get(0));
        else
            args.putSerializable("What", news_item);

        args.putString("type", news_item.type);
        args.putLong("OwnerId", news_item.source_id);
        args.putLong("id", news_item.post_id);
        f.setArguments(args);

        return f;
    }

    /**
     * cg must be non-null, because its admin flag is read here. The group id doubles as the owner
     * id.
     */
    public static Fragment newInstance(GroupTopic _walls, Group cg) {
        L_S_FragmentComment f = new L_S_FragmentComment();

        Bundle args = new Bundle();
        args.putSerializable("What", _walls);
        args.putString("type", "topic");
        args.putLong("OwnerId", _walls.gid);
        args.putBoolean("IsAdmin", cg.is_admin);
        args.putSerializable("Group", cg);
        args.putLong("id", _walls.tid);

        f.setArguments(args);
        return f;

    }

    /**
     * IsGroup records whether a group was passed. Admin flag and group are stored only when it
     * was.
     */
    public static Fragment newInstance(WallMessage _walls, Group cg) {
        L_S_FragmentComment f = new L_S_FragmentComment();

        Bundle args = new Bundle();
        args.putSerializable("What", _walls);
        args.putString("type", "wall");
        args.putLong("OwnerId", _walls.to_id);
        args.putLong("id", _walls.id);
        args.putBoolean("IsGroup", cg != null);
        if (cg != null)
        {
            args.putBoolean("IsAdmin", cg.is_admin);
            args.putSerializable("Group", cg);
        }

        f.setArguments(args);
        return f;
    }

    /**
     * Stores no "id" and no "IsAdmin". With a non-null cg, onCreateView takes the admin flag from
     * the group itself.
     */
    public static L_S_FragmentComment newInstance(NewsItem _news_item, Group cg) {
        L_S_FragmentComment f = new L_S_FragmentComment();

        Bundle args = new Bundle();
        args.putSerializable("What", _news_item);

        args.putString("type", _news_item.type);
        args.putLong("OwnerId", _news_item.source_id);
        args.putSerializable("Group", cg);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // CG is static, so it is cleared first to keep a previous screen's group out of this one.
        CG = null;
        Bundle bundle = null;
        // Saved state is used only if it holds "type"; otherwise the fragment arguments are used,
        // and failing those the hosting activity's intent extras.
        if (savedInstanceState != null && savedInstanceState.containsKey("type"))
            bundle = savedInstanceState;
        else
        if (getArguments() != null)
            bundle = getArguments();
        else
            bundle = getActivity().getIntent().getExtras();

        if (bundle != null) {
            type = bundle.getString("type");
            item = bundle.getSerializable("What");
            if (bundle.containsKey("mywall")) {
            }
            OwnerId = bundle.getLong("OwnerId");
            if (bundle.containsKey("GroupClass")) {
            }
            Serializable cg = bundle.getSerializable("Group");
            if (cg != null) {
                CG = (Group) cg;
            }
            IsAdmin = bundle.getBoolean("IsAdmin");
            IsGroup = bundle.getBoolean("IsGroup");
            // A group in the bundle overrides both flags: a null is_admin becomes false and
            // IsGroup is forced true. Without a group, IsGroup is false whatever the argument
            // said.
            if (CG != null) {
                if (CG.is_admin == null)
                    CG.is_admin = false;
                IsAdmin = CG.is_admin;
                IsGroup = true;
            } else
                IsGroup = false;
        }
        // attachment button flags; admins get one more option
        int FLAG = 1048849;
        if ((CG != null && CG.is_admin) || IsAdmin)
            FLAG |= 0x10000;
        // Receives the comment layout, the communList list id and the flag set; the view lookups
        // below go through aQuery.
        Setparams(inflater, R.layout.l_fragment_comment, R.id.communList, FLAG);
        if (this.getActivity() != null)
            atb.setActivity(this.getActivity());
        atb.max = 2;
        ((View) aQuery.id(R.id.input_add_attach).getView()).setContentDescription("desc");
        // The publish-from-group checkbox is made visible only for admins.
        if ((CG != null && CG.is_admin) || IsAdmin) {
            aQuery.id(R.id.input_check_from_group).visible();
        }
        final CheckBox publish_from_group = (CheckBox) aQuery.id(R.id.input_check_from_group).getView();
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without the full version, checking the box opens the purchase dialog and
                // unchecks it again, so from_group stays false.
                if (!lib.isfull(getActivity())) {
                    lib.showDialogFullV(getActivity(), getActivity().getString(R.string.you_can_buy_full));
                    buttonView.setChecked(false);
                }
            }
        };
        publish_from_group.setOnCheckedChangeListener(listener);

        // Lets the list be pulled at both its start and its end.
        PullList.setMode(PullToRefreshBase.Mode.BOTH);
        // At most one preload matches. The preloads only build CG when it is missing and hide the
        // input panel; "post" comes from the NewsItem factory.
        if (type != null && item != null) {
            if (type.compareTo("post") == 0) {
               PostPreload();
            }
            if (type.compareTo("wall") == 0) { WallPreload(); }
            if (type.compareTo("photo") == 0) {  PhotoPreload(); }

            if (type.compareTo("video") == 0) { VideoPreload(); }

            if (type.compareTo("topic") == 0) { topicPreload(); }
        }

        return vi;
    }

    /**
     * A topic reached through a NewsItem is rebuilt as a GroupTopic with gid = |source_id| and tid
     * = post_id. The same conversion is repeated in the load and send methods. Here only the group
     * id is used, to build CG with the admin flag when no group was given.
     */
    private void topicPreload() {
        GroupTopic GT;
        if (item.getClass().equals(NewsItem.class))
        {
            NewsItem MI = (NewsItem)item;
            GT = new GroupTopic();
            GT.gid = Math.abs(MI.source_id);
            GT.tid = MI.post_id;
        }
        else
        {
            GT = (GroupTopic)item;
        }
        if (CG == null) {
            CG = new Group();
            CG.is_admin = IsAdmin;
            CG.gid = Math.abs(GT.gid);
        }
    }

    /**
     * A negative video id hides the input panel, so no comment can be typed.
     */
    private void VideoPreload() {
        Video vid = (Video) item;
        if (vid.vid < 0)
        {
            aQuery.id(R.id.input_part).gone();
        }
    }

    private void PhotoPreload() {
        Photo photo = (Photo) item;
        if (photo.pid < 0)
        {
            aQuery.id(R.id.input_part).gone();
        }
    }

    private void WallPreload() {
        WallMessage newsItem = (WallMessage) item;
        if (CG == null) {
            CG = new Group();
            if (newsItem._url == null)
                newsItem._url = "";
            CG.name = newsItem._name;
            if (CG.name == null)
                CG.name = "";
            CG.photo = newsItem._url;
            CG.photo_big = newsItem._url;
            CG.photo_medium = newsItem._url;
            CG.is_admin = IsAdmin;
            CG.gid = Math.abs(newsItem.copy_owner_id);
        }
        if (!newsItem.comment_can_post)
            aQuery.id(R.id.input_part).gone();
    }

    /**
     * Same as WallPreload, but for a NewsItem, and the built group is never marked admin.
     */
    private void PostPreload() {
        NewsItem newsItem = (NewsItem) item;
        if (CG == null) {
            CG = new Group();
            if (newsItem._url == null)
                newsItem._url = "";
            CG.name = newsItem._name;
            if (CG.name == null)
                CG.name = "";
            CG.photo = newsItem._url;
            CG.photo_big = newsItem._url;
            CG.photo_medium = newsItem._url;
            CG.is_admin = false;
            CG.gid = Math.abs(newsItem.copy_owner_id);
        }
        if (!newsItem.comment_can_post)
            aQuery.id(R.id.input_part).gone();
    }

    /**
     * Sends only if the input field has text or at least one attachment is present; the field is
     * checked, not text_to_send. A reply gets a mention prefix. For example, with ReplyGroup "5",
     * Reply 7 and ReplyName "N", the text "hi" becomes "[club5|N] ,hi". With ReplyGroup null and
     * Reply 42 it becomes "[id42|N] ,hi". With Reply 0 no prefix is added.
     */
    @Override
    public void SendInThread(String text_to_send,
                             attachment_button attachmentButton,
                             boolean from_group,
                             boolean sign,
                             long timeToPost) throws KException, IOException, JSONException
    {
        if (aQuery.id(R.id.auto_input_to_send).getText().toString().length() != 0 || attachmentButton.getAttachmentArray().size() != 0) {
            Collection<String> att = attachmentButton.getAttachmentArray();
            text_to_send = (ReplyGroup != null ? ((Reply != 0) ? ("[club" + ReplyGroup + "|" + ReplyName + "] ,") : ("")) : ((Reply != 0) ? ("[id" + Reply + "|" + ReplyName + "] ,") : ("")))
                    + text_to_send;

            if (type != null && item != null) {
                if (type.compareTo("post") == 0) {
                    NewsItem newsItem = (NewsItem) item;
                    Long owner_id = newsItem.source_id;
                    Long post_id = newsItem.post_id;
                    ManagerAPI.api(getActivity()).createWallComment(owner_id,
                            post_id, from_group,
                            text_to_send, att, Reply, "", "");
                }
                if (type.compareTo("wall") == 0) {
                    WallMessage newsItem = (WallMessage) item;
                    // The owner comes from the "OwnerId" argument, which the wall factory filled
                    // from to_id.
                    Long owner_id = OwnerId;
                    Long post_id = newsItem.id;
                    ManagerAPI.api(getActivity()).createWallComment(owner_id,
                            post_id, from_group,
                            text_to_send, att, Reply, "", "");
                }


                if (type.compareTo("photo") == 0) {
                    Photo photo = (Photo) item;
                    // owner_id is a string here; a non-numeric value throws NumberFormatException
                    // before anything is sent.
                    Long owner_id = Long.parseLong(photo.owner_id);
                    Long p_id = photo.pid;
                    ManagerAPI.api(getActivity()).createPhotoComment(p_id,
                            owner_id,
                            text_to_send, from_group, att, Reply, "", "");
                }
                if (type.compareTo("video") == 0) {
                    Video vid = (Video)item;
                    Long owner_id = vid.owner_id;
                    Long p_id = vid.vid;
                    ManagerAPI.api(getActivity()).createVideoComment(p_id,
                            owner_id,
                            text_to_send, from_group, att, Reply, "", "");
                }

                if (type.compareTo("topic") == 0)
                {
                    GroupTopic GT;
                    if (item.getClass().equals(NewsItem.class))
                    {
                        NewsItem MI = (NewsItem)item;
                        GT = new GroupTopic();
                        GT.gid = Math.abs(MI.source_id);
                        GT.tid = MI.post_id;
                    }
                    else
                    {
                        GT = (GroupTopic)item;
                    }
                    // Topic comments take no Reply id; only the text prefix marks a reply.
                    ManagerAPI.api(getActivity()).createGroupTopicComment(GT.gid, GT.tid, text_to_send, from_group, att, "", "");
                }
                // Reached only if the API call returned without throwing, so a failed send keeps
                // the typed text and attachments. The UI work is posted to the activity's UI
                // thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            aQuery.id(R.id.auto_input_to_send).text("");
                            attachmentButton.clearArray();
                            new LoadindThread();
                        }
                    });
                }
            }
            // The online call runs unless the OFFLINE_WORK_APP setting is true (default false). It
            // also runs when type or item is null, as long as there was something to send.
            if (!Settings.getrSet(getActivity(), "OFFLINE_WORK_APP", false))
                ManagerAPI.api(getActivity()).setOnlineMe();
        }
    }




    @Override
    public void Presend(String text_to_send,
                        attachment_button attachmentButton) {

    }

    /**
     * Fetches the first page: offset 0, up to 10 comments. The topic call takes its offset as its
     * last argument, here 0. If no branch matches, comments stays as it was.
     */
    @Override
    public void LoadingItemsInThread() throws KException,
            IOException, JSONException
    {
        if (type != null && item != null) {
            if (type.compareTo("post") == 0)
            {
                NewsItem newsItem = (NewsItem) item;
                comments = ManagerAPI.api(getActivity()).getWallComments(
                        newsItem.source_id, newsItem.post_id, 0, 10);
            }
            if (type.compareTo("wall") == 0) {
                WallMessage newsItem = (WallMessage) item;
                comments = ManagerAPI.api(getActivity()).getWallComments(
                        newsItem.to_id, newsItem.id, 0, 10);
            }

            if (type.compareTo("photo") == 0) {
                Photo photo = (Photo) item;
                comments = ManagerAPI.api(getActivity()).getPhotoComments(
                        photo.pid, Long.parseLong(photo.owner_id), 0, 10);
            }
            if (type.compareTo("video") == 0) {
                Video vid = (Video) item;
                comments = ManagerAPI.api(getActivity()).getVideoComments(vid.vid,
                        vid.owner_id,
                        0,
                        10);
            }

            if (type.compareTo("topic") == 0)
            {
                GroupTopic GT;
                if (item.getClass().equals(NewsItem.class))
                {
                    NewsItem MI = (NewsItem)item;
                    GT = new GroupTopic();
                    GT.gid = Math.abs(MI.source_id);
                    GT.tid = MI.post_id;
                }
                else
                {
                    GT = (GroupTopic)item;
                }
                comments = ManagerAPI.api(getActivity()).getGroupTopicComments(GT.gid, GT.tid, 0, 1, 10, 0);
            }
        }
    }

    /**
     * Chooses the empty-list text and the uid passed to the adapter for each type. Wall uses
     * to_id, post uses source_id, photo the parsed owner_id, video OwnerId, and topic the group
     * id. The adapter is built only when comments is set. currentType becomes 1 for photos, 0 for
     * videos and 2 for topics, with pid set to the item's id; posts and walls keep the adapter's
     * own value.
     */
    @Override
    public void ApplyLoading() {
        if (getActivity() != null) {
            long uid = 0;
            if (type.compareTo("wall") == 0) {
                WallMessage wallItem = (WallMessage) item;
                PullList.setEmptyView(lib.getEmptyTextView(getActivity(),getActivity()
                                .getResources()
                                .getString(R.string.comment_empty)));
                uid = wallItem.to_id;
            }
            if (type.compareTo("post") == 0) {
                NewsItem news_item = (NewsItem) item;
                PullList.setEmptyView(lib.getEmptyTextView(getActivity(),getActivity()
                                .getResources().getString(R.string.comment_empty)));
                uid = news_item.source_id;
            }

            if (type.compareTo("photo") == 0) {
                Photo p = (Photo) item;
                uid = Long.parseLong(p.owner_id);
                PullList.setEmptyView(lib.getEmptyTextView(getActivity(),getActivity()
                                .getResources()
                                .getString(R.string.comment_empty_photo)));
            }
            if (type.compareTo("video") == 0) {
                uid = OwnerId;
                PullList.setEmptyView(lib.getEmptyTextView(getActivity(),getActivity()
                                .getResources()
                                .getString(R.string.comment_empty_video)));
            }
            if (type.compareTo("topic") == 0)
            {
                PullList.setEmptyView(lib.getEmptyTextView(getActivity(),getActivity()
                                .getResources()
                                .getString(R.string.comment_empty)));
                GroupTopic GT;
                if (item.getClass().equals(NewsItem.class))
                {
                    NewsItem MI = (NewsItem)item;
                    GT = new GroupTopic();
                    GT.gid = Math.abs(MI.source_id);
                    GT.tid = MI.post_id;
                }
                else
                {
                    GT = (GroupTopic)item;
                }
                uid = GT.gid;
            }
            if (getActivity() != null && comments != null) {
                commentAdapter cm = new commentAdapter(
                        getActivity(), comments, comments.userMap, uid, CG);
                if (type.compareTo("photo") == 0)
                {
                    Photo p = (Photo) item;
                    cm.currentType = 1;
                    cm.pid = p.pid;
                }
                if (type.compareTo("video") == 0)
                {
                    Video p = (Video) item;
                    cm.currentType = 0;
                    cm.pid = p.vid;
                }
                if (type.compareTo("topic") == 0)
                {
                    GroupTopic GT;
                    if (item.getClass().equals(NewsItem.class))
                    {
                        NewsItem MI = (NewsItem)item;
                        GT = new GroupTopic();
                        GT.gid = Math.abs(MI.source_id);
                        GT.tid = MI.post_id;
                    }
                    else
                    {
                        GT = (GroupTopic)item;
                    }
                    cm.currentType = 2;
                    cm.pid = GT.tid;
                }
                PullList.setAdapter(cm);
                // Selects the row whose index equals the count carried by the loaded list.
                PullList.getRefreshableView().setSelection(comments.count);
            }
        }
    }

    @Override
    public void LoadingError() {

    }

    /**
     * Size of the page most recently appended; -1 means none is waiting. MoreLoadingItemsInThread
     * sets it and ApplyMoreLoading reads it and resets it.
     */
    private int loaded_size = -1;

    /**
     * The offset is the adapter's current row count: with 10 rows shown, it asks for 10 comments
     * from offset 10. Needs ApplyLoading to have set the adapter and the first load to have filled
     * comments. The new page is merged into comments, including its user and group maps.
     */
    @Override
    public void MoreLoadingItemsInThread() throws KException,
            IOException, JSONException
    {
        if (type != null && item != null) {
            CommentList commentsadd = null;
            if (type.compareTo("post") == 0) {
                NewsItem newsItem = (NewsItem) item;
                commentsadd = ManagerAPI.api(getActivity()).getWallComments(
                        newsItem.source_id, newsItem.post_id, getAdapter().getCount(), 10);
            }
            if (type.compareTo("wall") == 0) {
                WallMessage newsItem = (WallMessage) item;
                commentsadd = ManagerAPI.api(getActivity()).getWallComments(
                        newsItem.to_id, newsItem.id, getAdapter().getCount(), 10);
            }

            if (type.compareTo("photo") == 0) {
                Photo photo = (Photo) item;
                commentsadd = ManagerAPI.api(getActivity()).getPhotoComments(
                        photo.pid, Long.parseLong(photo.owner_id), getAdapter().getCount(), 10);
            }
            if (type.compareTo("video") == 0) {
                Video vid = (Video) item;
                commentsadd = ManagerAPI.api(getActivity()).getVideoComments(vid.vid,
                        vid.owner_id,
                        getAdapter().getCount(),
                        10);
            }
            if (type.compareTo("topic") == 0)
            {
                GroupTopic GT;
                if (item.getClass().equals(NewsItem.class))
                {
                    NewsItem MI = (NewsItem)item;
                    GT = new GroupTopic();
                    GT.gid = Math.abs(MI.source_id);
                    GT.tid = MI.post_id;
                }
                else
                {
                    GT = (GroupTopic)item;
                }
                commentsadd = ManagerAPI.api(getActivity()).getGroupTopicComments(GT.gid, GT.tid, 0, 1, 10, getAdapter().getCount());
            }
            // The size is taken before the merge so ApplyMoreLoading knows how many rows arrived.
            loaded_size = commentsadd.comments.size();
            comments.comments.addAll(commentsadd.comments);
            comments.userMap.putAll(commentsadd.userMap);
            comments.groupMap.putAll(commentsadd.groupMap);
        }
    }

    /**
     * Hands the merged list to the existing adapter and ends the pull. If a page arrived, it
     * selects the row after it: 10 new comments select row 11.
     */
    @Override
    public void ApplyMoreLoading() {
        commentAdapter CA = (commentAdapter) getAdapter();
        if (CA != null) {
            CA.updateData(comments, comments.userMap);
            PullList.onRefreshComplete();
            if (loaded_size != -1)
                PullList.getRefreshableView().setSelection(loaded_size + 1);
            loaded_size = -1;
        }

    }

    /**
     * Reads the from-group choice straight from the checkbox. It sends no text or attachments, and
     * the topic call takes no Reply. After a successful call it starts a LoadindThread on the UI
     * thread, leaving the input field as it is.
     */
    @Override
    public void SendStickerInThread(int smileID) throws KException, IOException, JSONException {
            if (type != null && item != null) {
                if (type.compareTo("post") == 0) {
                    NewsItem newsItem = (NewsItem) item;
                    Long owner_id = newsItem.source_id;
                    Long post_id = newsItem.post_id;
                    ManagerAPI.api(getActivity()).createWallComment(owner_id,
                            post_id, aQuery.id(R.id.input_check_from_group).isChecked(),
                            Reply, smileID);
                }
                if (type.compareTo("wall") == 0) {
                    WallMessage newsItem = (WallMessage) item;
                    Long owner_id = OwnerId;
                    Long post_id = newsItem.id;
                    ManagerAPI.api(getActivity()).createWallComment(owner_id,
                            post_id, aQuery.id(R.id.input_check_from_group).isChecked(),
                            Reply, smileID);
                }
                if (type.compareTo("photo") == 0) {
                    Photo photo = (Photo) item;
                    Long owner_id = Long.parseLong(photo.owner_id);
                    Long p_id = photo.pid;
                    ManagerAPI.api(getActivity()).createPhotoComment(p_id,
                            owner_id,
                            aQuery.id(R.id.input_check_from_group).isChecked(), Reply,
                            smileID);
                }
                if (type.compareTo("video") == 0) {
                    Video vid = (Video) item;
                    Long owner_id = vid.owner_id;
                    Long p_id = vid.vid;
                    ManagerAPI.api(getActivity()).createVideoComment(p_id,
                            owner_id,
                            aQuery.id(R.id.input_check_from_group).isChecked(), Reply, smileID);
                }

                if (type.compareTo("topic") == 0)
                {
                    GroupTopic GT;
                    if (item.getClass().equals(NewsItem.class))
                    {
                        NewsItem MI = (NewsItem)item;
                        GT = new GroupTopic();
                        GT.gid = Math.abs(MI.source_id);
                        GT.tid = MI.post_id;
                    }
                    else
                    {
                        GT = (GroupTopic)item;
                    }
                    ManagerAPI.api(getActivity()).createGroupTopicComment(GT.gid, GT.tid, aQuery.id(R.id.input_check_from_group).isChecked(), smileID);
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new LoadindThread();
                        }
                    });
                }
            }
    }
}
