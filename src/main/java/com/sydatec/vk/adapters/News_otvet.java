/*
 * Adapter that shows a list of social-network notifications. Each row has a header line, an icon,
 * a date, an optional preview image and a table of extra views. The constructor and addNews fill
 * newsArray and two caches of users and groups keyed by id. getView binds a recycled row by
 * storing its child views in instance fields, then dispatches on the notification's type string to
 * one handler per type. Handlers cast the notification's parent and feedback objects, set header,
 * icon and click targets, and append rows through the shared builders replaceWallMessage,
 * replaceComment, replaceTopic and findUserAndReplaceIt.
 */
package com.sydatec.vk.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sydatec.vk.api.Settings;
import com.sydatec.vk.fragmenst.FragmentSingleWallItem;
import com.sydatec.vk.fragmentsL.L_S_FragmentComment;
import com.sydatec.vk.lib.ImagePutter;
import com.sydatec.vk.lib.ThrederImage;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;
import com.sydatec.vk.miro.PhotoActivity;
import com.sydatec.vk.miro.VideoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mi.vslav.miro.R;

import vk.api.Comment;
import vk.api.Group;
import vk.api.GroupTopic;
import vk.api.IdsPair;
import vk.api.Notification;
import vk.api.Notifications;
import vk.api.Photo;
import vk.api.User;
import vk.api.Video;
import vk.api.WallMessage;

public class News_otvet extends BaseAdapter {
    /**
     * Supplies the inflater, strings, resources and theme attributes, and starts the photo and
     * video screens from click listeners.
     */
    Activity _activity;
    /**
     * Whole row view; handlers whose table parameter is named ToAdd attach their click listener
     * here, so tapping anywhere on the row reacts, not just the table.
     */
    View root;
    LayoutInflater _inflater;
    /**
     * Row view fields below are reassigned by every getView call before any handler runs, so
     * handlers always act on the row currently being bound. ToAdd receives the per-type body views
     * and is emptied at the start of each bind.
     */
    TableLayout ToAdd;
    TextView What;
    TextView date;
    ImageView What_ic;
    /**
     * Shared preview image: made visible on each bind, then loaded or hidden by the handlers and
     * builders.
     */
    ImageView Noty_image;
    Long uid = -1L;
    /**
     * Notifications in display order; getView indexes this list directly by position. The
     * constructor replaces this empty list with its own copy.
     */
    ArrayList<Notification> newsArray = new ArrayList<>();
    /**
     * Users keyed by uid, used for sender names, avatars and the avatar strip; a missing id is
     * skipped in the strip or looked up as null elsewhere.
     */
    Map<Long, User> MapUser = new HashMap<>();
    /**
     * Groups keyed by gid, consulted when opening comments on group posts and topics and when
     * naming a topic's group.
     */
    Map<Long, Group> MapGroup = new HashMap<>();
    /**
     * Read once from the CIRCLE_AVA setting (default false) and passed as the fourth argument to
     * every ThrederImage load in this class.
     */
    boolean corp;

    /**
     * Copies the notification list, so later appends in addNews do not touch nf.notifications. It
     * also indexes nf.profiles by uid and nf.groups by gid; a later entry with the same id
     * overwrites an earlier one.
     */
    public News_otvet(Activity fragment_news_otvet, Long uid, Notifications nf) {
        this._activity = fragment_news_otvet;
        this.uid = uid;
        corp = Settings.getrSet(_activity, "CIRCLE_AVA", false);

        newsArray = new ArrayList<Notification>(nf.notifications);

        for (int i = 0; i < nf.profiles.size(); i++) {
            MapUser.put(nf.profiles.get(i).uid, nf.profiles.get(i));
        }

        for (int i = 0; i < nf.groups.size(); i++) {
            MapGroup.put(nf.groups.get(i).gid, nf.groups.get(i));
        }

        // The inflater exists only for a non-null activity, and getView and the row builders
        // depend on it.
        if (_activity != null) {
            _inflater = LayoutInflater.from(_activity);
        }
    }


    /**
     * Merges another page of notifications. New notifications are appended after the existing
     * ones. A profile is added only when its uid is not yet cached, so the first copy is kept.
     * Groups are overwritten by gid, so the latest copy is kept. notifyDataSetChanged at the end
     * makes the list re-query getCount and rebind its rows.
     */
    public void addNews(Notifications nf) {
        for (int j = 0; j < nf.notifications.size(); j++) {
            // A notification is treated as already present when any cached notification has the
            // same date, whatever its type or content. Because newsArray grows inside this loop,
            // same-date entries within nf itself are also dropped after the first; for example,
            // two notifications both dated 1000 leave only the first.
            boolean have = false;
            for (int i = 0; i < newsArray.size(); i++) {
                // Dates are boxed, so compare by value
                if (newsArray.get(i).date == nf.notifications.get(j).date
                        || (newsArray.get(i).date != null && newsArray.get(i).date.equals(nf.notifications.get(j).date))) {
                    have = true;
                }
            }
            if (!have) {
                newsArray.add(nf.notifications.get(j));
            }
        }

        for (int i = 0; i < nf.profiles.size(); i++) {
            if (!MapUser.containsKey(nf.profiles.get(i).uid)) {
                MapUser.put(nf.profiles.get(i).uid, nf.profiles.get(i));
            }
        }

        // Logs the group cache size under tag SIZE before and after the merge.
        Log.v("SIZE", "" + MapGroup.size());
        for (int i = 0; i < nf.groups.size(); i++) {
            MapGroup.put(nf.groups.get(i).gid, nf.groups.get(i));
        }
        Log.v("SIZE", "" + MapGroup.size());

        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return newsArray.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            // Inflating with a null parent means the inflater does not apply the layout_
            // attributes of the row XML's root.
            vi = _inflater.inflate(R.layout.adapter_notyfication, null);
        }

        root = vi.findViewById(R.id.at_main_audio);
        What = (TextView) vi.findViewById(R.id.noty_what_txt);
        What_ic = (ImageView) vi.findViewById(R.id.noty_what_ic);
        Noty_image = (ImageView) vi.findViewById(R.id.image_noty);
        // A recycled row may carry a hidden preview image or click listeners from another
        // notification type, so image visibility and the listeners on image, row and table are
        // reset first. setClickable(false) is needed because attaching a listener earlier made the
        // table clickable.
        Noty_image.setVisibility(View.VISIBLE);
        Noty_image.setOnClickListener(null);
        root.setOnClickListener(null);
        date = (TextView) vi.findViewById(R.id.noty_when);
        ToAdd = (TableLayout) vi.findViewById(R.id.to_add);
        ToAdd.setOnClickListener(null);
        ToAdd.setClickable(false);

        final Notification CurrentMessage = newsArray.get(position);

        // Removes the post, comment, topic and avatar views appended by this row's previous bind.
        ToAdd.removeAllViews();

        // Raw type string as default header; a matching handler replaces it with localized text,
        // while unknown types and handlers that return before setting it keep this value.
        What.setText(CurrentMessage.type);
        date.setText(lib.getDataFrom(_activity, CurrentMessage.date, true));

        SetNotyToLay(vi, CurrentMessage);

        return vi;
    }

    /**
     * Dispatches on type with independent string comparisons; the literals differ, so at most one
     * branch runs. The chosen handler reads the shared view fields and appends body views to the
     * table in the order it calls the builders.
     */
    private void SetNotyToLay(View vi, Notification CurrentMessage) {

        if (CurrentMessage.type.compareTo("follow") == 0) { //твоей страницой подписался пользователь
            setFollow(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("friend_accepted") == 0) { //user присоединяется к пользователю в качестве друга
            setFriends(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("mention") == 0) { //записях, Вас отметил пользователь
            setMention(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("mention_comments") == 0) { //записях, Вас отметил пользователь
            setMentionComment(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("wall") == 0) { //пользователь разместил запись на Вашей стене
            setWallAdd(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("comment_photo") == 0) { //на Вашу фотографию есть новый комментарий
            setCommentPhoto(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("comment_post") == 0) { //на Вашу запись есть новый коментарий
            setCommentPost(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("comment_video") == 0) { //на Ваше видео есть новый коментарий
            setCommentVideo(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("reply_comment") == 0) { //Ваш комментарий получил ответ
            replyComment(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("reply_comment_photo") == 0) { //Ваш комментарий к фотографии получил ответ
            replyCommentPhoto(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("reply_comment_video") == 0) { //Ваш комментарий к видео получил ответ
            replyCommentVideo(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("reply_topic") == 0) { //Ваш комментарий к обсуждению получил ответ
            replyCommentTopic(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("like_post") == 0) { //записи, которая Вам понравилась
            setPostLike(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("like_comment") == 0) { //комментарий к записи, который Вам понравился
            setCommentLike(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("like_photo") == 0) { //фотография, которая Вам понравилась
            setPhotoLike(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("like_video") == 0) { //видеозапись, которая Вам понравилась
            setVideoLike(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("like_comment_photo") == 0) { //комментарий к фотографии, который Вам понравился
            setLikeCommentPhoto(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("like_comment_video") == 0) { //комментарий к видеозаписи, который Вам понравился
            setLikeCommentVideo(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("like_comment_topic") == 0) { //комментарий к обсуждению, которое Вам понравилось
            setLikeCommentTopic(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("copy_photo") == 0) { //пользователь разместил Вашу фотографию у себя на странице
            setCopyPhoto(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("copy_post") == 0) { //пользователь скопировал Вашу запись к себе на стену
            setCopyPost(ToAdd, CurrentMessage);
        }

        if (CurrentMessage.type.compareTo("copy_video") == 0) { //пользователь скопировал Вашу видеозапись к себе на страницу
            setCopyVideo(ToAdd, CurrentMessage);
        }
    }

    /**
     * copy_video: feedback is a list of IdsPair whose owner_id values are the users who copied,
     * and parent is the video. Tapping the table opens VideoActivity with the video under "video".
     * The preview uses image_big and falls back to image when it is null.
     */
    private void setCopyVideo(TableLayout root, Notification CurrentMessage) {
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_repost_on), R.attr.like_color_filter));

        final ArrayList<IdsPair> ap = (ArrayList<IdsPair>) CurrentMessage.feedback;
        final Video wall = (Video) CurrentMessage.parent;

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_activity, VideoActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("video", wall);
                intent.putExtras(b);
                _activity.startActivity(intent);
            }
        });

        // Singular text for exactly one user, plural for zero or several; the like, follow and
        // friend handlers pick their texts the same way.
        What.setText(ap.size() == 1 ? _activity.getString(R.string.user_will_repost_video) : _activity.getString(R.string.users_will_repost_video));

        // Converts IdsPair owners into the Long id list findUserAndReplaceIt expects; owner ids
        // not in MapUser are skipped there.
        ArrayList<Long> au = new ArrayList<>();
        for (int i = 0; i < ap.size(); i++) {
            au.add(Long.valueOf(ap.get(i).owner_id));
        }

        AQuery aq = new AQuery(Noty_image);

        ThrederImage.SetThreadmage(_activity, Noty_image, wall.image_big == null ? wall.image : wall.image_big, corp, false);

        findUserAndReplaceIt(au, root);
    }

    /**
     * copy_post: appends the copied post's preview and text through replaceWallMessage, then the
     * strip of copying users; tapping the table opens the single-post screen.
     */
    private void setCopyPost(TableLayout root, Notification CurrentMessage) {
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_repost_on), R.attr.like_color_filter));

        final ArrayList<IdsPair> ap = (ArrayList<IdsPair>) CurrentMessage.feedback;

        What.setText(ap.size() == 1 ? _activity.getString(R.string.user_will_repost_post) : _activity.getString(R.string.users_will_repost_post));

        final WallMessage wall = (WallMessage) CurrentMessage.parent;

        ArrayList<Long> au = new ArrayList<>();
        for (int i = 0; i < ap.size(); i++) {
            au.add(Long.valueOf(ap.get(i).owner_id));
        }

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Post key is the source id and post id joined by an underscore; for example,
                // source 5 and post 12 give "5_12".
                ActivityMainScreen.ChangeMidFragmenTo(FragmentSingleWallItem.newInstance(wall.GetSourceId() + "_" + wall.getId()));
            }
        });

        replaceWallMessage(wall, root);

        findUserAndReplaceIt(au, root);
    }

    /**
     * copy_photo: tapping the table opens PhotoActivity with a one-photo ImagePutter at position
     * 0. FLAG_ACTIVITY_NO_HISTORY keeps that screen off the back stack once the user leaves it.
     */
    private void setCopyPhoto(TableLayout root, Notification CurrentMessage) {
        Log.v("", "");
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_repost_on), R.attr.like_color_filter));

        final ArrayList<IdsPair> ap = (ArrayList<IdsPair>) CurrentMessage.feedback;
        final Photo wall = (Photo) CurrentMessage.parent;

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_activity, PhotoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Bundle b = new Bundle();
                ArrayList<Photo> AA = new ArrayList<>();
                AA.add(wall);
                ImagePutter iput = new ImagePutter(AA);
                b.putSerializable("array", iput);
                b.putInt("pos", 0);
                intent.putExtras(b);
                _activity.startActivity(intent);
            }
        });


        What.setText(ap.size() == 1 ? _activity.getString(R.string.user_will_repost_photo) : _activity.getString(R.string.users_will_repost_photo));

        ArrayList<Long> au = new ArrayList<>();
        for (int i = 0; i < ap.size(); i++) {
            au.add(Long.valueOf(ap.get(i).owner_id));
        }

        String url = lib.getOptimalPhoto(wall);

        ThrederImage.SetThreadmage(_activity, Noty_image, url, corp, false);

        findUserAndReplaceIt(au, root);
    }


    /**
     * like_comment_topic: feedback is a list of liker ids and parent is the liked comment. The
     * comment is appended first, then the likers' strip. No listener is set, so the table stays
     * non-clickable after getView's reset.
     */
    private void setLikeCommentTopic(TableLayout root, Notification CurrentMessage) {
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_like_on), R.attr.like_color_filter));

        final Comment comment = (Comment) CurrentMessage.parent;

        replaceComment(comment, root);

        ArrayList<Long> au = (ArrayList<Long>) CurrentMessage.feedback;

        What.setText(au.size() == 1 ? _activity.getString(R.string.user_like_comment) : _activity.getString(R.string.users_like_comment));

        Noty_image.setVisibility(View.GONE);

        findUserAndReplaceIt(au, root);
    }

    /**
     * like_comment_video: when the comment references a video, tapping the table opens that
     * video's comments and its thumbnail is requested. The comment row and the likers' strip
     * follow, in that order.
     */
    private void setLikeCommentVideo(TableLayout root, Notification CurrentMessage) {
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_like_on), R.attr.like_color_filter));

        final Comment comment = (Comment) CurrentMessage.parent;
        final Video p = comment.video;

        if (p != null) {
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityMainScreen.ChangeMidFragmenTo(L_S_FragmentComment.newInstance(p));
                }
            });

            String s = p.image_big == null ? p.image : p.image_big;
            ThrederImage.SetThreadmage(_activity, Noty_image, s, corp, false);
        }

        //Комментарий на него
        replaceComment(comment, root);

        ArrayList<Long> au = (ArrayList<Long>) CurrentMessage.feedback;

        What.setText(au.size() == 1 ? _activity.getString(R.string.user_like_video_comment) : _activity.getString(R.string.users_like_video_comment));

        findUserAndReplaceIt(au, root);
    }

    /**
     * like_comment_photo: same flow as the video variant, but with comment.photo and
     * getOptimalPhoto for the image URL.
     */
    private void setLikeCommentPhoto(TableLayout root, Notification CurrentMessage) {
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_like_on), R.attr.like_color_filter));

        final Comment comment = (Comment) CurrentMessage.parent;
        final Photo p = comment.photo;

        if (p != null) {
            AQuery aq = new AQuery(Noty_image);

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityMainScreen.ChangeMidFragmenTo(L_S_FragmentComment.newInstance(p));
                }
            });

            String url = lib.getOptimalPhoto(p);
            ThrederImage.SetThreadmage(_activity, Noty_image, url, corp, false);
        }

        //Комментарий на него
        replaceComment(comment, root);

        ArrayList<Long> au = (ArrayList<Long>) CurrentMessage.feedback;

        What.setText(au.size() == 1 ? _activity.getString(R.string.user_like_photo_comment) : _activity.getString(R.string.users_like_photo_comment));

        findUserAndReplaceIt(au, root);
    }

    /**
     * like_video: parent is the video. The thumbnail uses image_big, falling back to image;
     * tapping the table opens VideoActivity, and the likers' strip is appended below.
     */
    private void setVideoLike(TableLayout root, Notification CurrentMessage) {
        final Video V = (Video) CurrentMessage.parent;
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_like_on), R.attr.like_color_filter));

        ArrayList<Long> au = (ArrayList<Long>) CurrentMessage.feedback;

        What.setText(au.size() == 1 ? _activity.getString(R.string.user_like_video) : _activity.getString(R.string.users_like_video));

        String s = V.image_big == null ? V.image : V.image_big;
        ThrederImage.SetThreadmage(_activity, Noty_image, s, corp, false);


        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_activity, VideoActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("video", V);
                intent.putExtras(b);
                _activity.startActivity(intent);
            }
        });

        findUserAndReplaceIt(au, root);
    }

    /**
     * like_photo: the click target is the preview image itself, which opens PhotoActivity on this
     * single photo with position 0; the table gets no listener.
     */
    private void setPhotoLike(TableLayout root, Notification CurrentMessage) {
        final Photo V = (Photo) CurrentMessage.parent;
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_like_on), R.attr.like_color_filter));

        ArrayList<Long> au = (ArrayList<Long>) CurrentMessage.feedback;

        What.setText(au.size() == 1 ? _activity.getString(R.string.user_like_photo) : _activity.getString(R.string.users_like_photo));

        AQuery aq = new AQuery(Noty_image);

        String url = lib.getOptimalPhoto(V);
        ThrederImage.SetThreadmage(_activity, Noty_image, url, corp, false);

        findUserAndReplaceIt(au, root);

        Noty_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Photo> AP = new ArrayList<Photo>();
                AP.add(V);
                Intent intent = new Intent(_activity, PhotoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Bundle b = new Bundle();
                ImagePutter iput = new ImagePutter(AP);
                b.putSerializable("array", iput);
                b.putInt("pos", 0);
                intent.putExtras(b);
                _activity.startActivity(intent);
            }
        });
    }

    /**
     * like_comment: parent is the liked comment. When the comment carries its post, the post's
     * preview and text are appended before the comment. Tapping then opens the post's comments
     * with the group found by the absolute to_id, or null when it is not cached; for example,
     * to_id -30 looks up gid 30.
     */
    private void setCommentLike(TableLayout root, Notification CurrentMessage) {
        final Comment c = (Comment) CurrentMessage.parent;
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_like_on), R.attr.like_color_filter));
        final WallMessage a = c.post;

        if (a != null) {
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Group g = null;

                    if (MapGroup.containsKey(Math.abs(a.to_id))) {
                        g = MapGroup.get(Math.abs(a.to_id));
                    }

                    ActivityMainScreen.ChangeMidFragmenTo(L_S_FragmentComment.newInstance(a, g));
                }
            });

            long userid = a.from_id > 0 ? a.from_id : -a.from_id;

            boolean isGroups = a.from_id < 0;

            replaceWallMessage(a, root);
        }

        // Resulting table order: post text if any, the liked comment, then the likers' strip.
        ArrayList<Long> au = (ArrayList<Long>) CurrentMessage.feedback;

        Noty_image.setVisibility(View.GONE);

        What.setText(au.size() == 1 ? _activity.getString(R.string.user_like_any_comment) : _activity.getString(R.string.users_like_any_comment));

        replaceComment(c, root);

        findUserAndReplaceIt(au, root);

    }

    /**
     * reply_topic: feedback is the reply comment and parent the discussion topic. The header
     * appends the topic title to the localized prefix, and the topic row is appended before the
     * reply. Tapping opens the topic's comments with its group from MapGroup.
     */
    private void replyCommentTopic(TableLayout root, Notification CurrentMessage) {
        //Чей комментарий
        final Comment cu = (Comment) CurrentMessage.feedback;

        final GroupTopic par = (GroupTopic) CurrentMessage.parent;
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_comment_on), R.attr.like_color_filter));
        What.setText(_activity.getString(R.string.response_in_comment) + par.title);

        ArrayList<Long> au = new ArrayList<>();
        au.add(Long.valueOf(cu.from_id));

        // replaceTopic reads the name field of MapGroup.get(par.gid), so the topic's group has to
        // be cached.
        replaceTopic(par, root);

        Noty_image.setVisibility(View.GONE);

        //Текст комментария пользователя
        replaceComment(cu, root);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMainScreen.ChangeMidFragmenTo(L_S_FragmentComment.newInstance(par, MapGroup.get(Long.valueOf(par.gid))));
            }
        });
    }

    /**
     * reply_comment_video: parent is the user's original comment and feedback the reply. If either
     * is null, the handler stops after setting header and icon, leaving the table empty. Otherwise
     * the original and then the reply are appended.
     */
    private void replyCommentVideo(TableLayout root, Notification CurrentMessage) {
        What.setText(_activity.getString(R.string.response_in_video_comment));
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_comment_on), R.attr.like_color_filter));

        //Чей комментарий
        final Comment cu = (Comment) CurrentMessage.feedback;
        final Comment par = (Comment) CurrentMessage.parent;

        if (cu == null || par == null) return;

        // Only a comment that references a video gets a click target and thumbnail.
        if (par.video != null) {
            final Video V = par.video;
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityMainScreen.ChangeMidFragmenTo(L_S_FragmentComment.newInstance(V));
                }
            });

            String s = V.image_big == null ? V.image : V.image_big;
            ThrederImage.SetThreadmage(_activity, Noty_image, s, corp, false);
        }

        replaceComment(par, root);

        //Текст комментария пользователя
        replaceComment(cu, root);
    }

    /**
     * reply_comment_photo: same layout as the video variant using par.photo. Parent and feedback
     * are used without null tests here, so both must be present.
     */
    private void replyCommentPhoto(TableLayout root, Notification CurrentMessage) {
        What.setText(_activity.getString(R.string.response_in_photo_comment));
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_comment_on), R.attr.like_color_filter));

        //Чей комментарий
        final Comment cu = (Comment) CurrentMessage.feedback;
        final Comment par = (Comment) CurrentMessage.parent;

        if (par.photo != null) {
            final Photo P = par.photo;
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityMainScreen.ChangeMidFragmenTo(L_S_FragmentComment.newInstance(P));
                }
            });

            String url = lib.getOptimalPhoto(P);
            ThrederImage.SetThreadmage(_activity, Noty_image, url, corp, false);
        }
        replaceComment(par, root);

        //Текст комментария пользователя
        replaceComment(cu, root);
    }

    /**
     * reply_comment: parent is the user's comment on a wall post and feedback the reply. The post
     * preview and text, the original comment and the reply are appended in that order. par.post
     * must be non-null, since its from_id is read directly.
     */
    private void replyComment(TableLayout root, Notification CurrentMessage) {
        //Чей комментарий
        final Comment cu = (Comment) CurrentMessage.feedback;

        final Comment par = (Comment) CurrentMessage.parent;
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_comment_on), R.attr.like_color_filter));

        final WallMessage a = par.post;

        // A negative from_id marks a group owner. For example, from_id -42 gives userid 42 and
        // isGroups true, so a tap opens the comments with cached group 42, or null if it is
        // absent. A positive id opens them with no group.
        final long userid = a.from_id > 0 ? a.from_id : -a.from_id;
        final boolean isGroups = a.from_id < 0;

        What.setText(_activity.getString(R.string.comment_response));
        replaceWallMessage(a, root);

        replaceComment(par, root);

        replaceComment(cu, root);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isGroups) {
                    ActivityMainScreen.ChangeMidFragmenTo(L_S_FragmentComment.newInstance(a, null));
                } else {
                    Group g = MapGroup.get(Math.abs(userid));
                    ActivityMainScreen.ChangeMidFragmenTo(L_S_FragmentComment.newInstance(a, g));
                }

            }
        });
    }

    /**
     * comment_video: parent is the video and feedback the new comment. The thumbnail request comes
     * first, then replaceComment appends the comment; tapping the table opens the video's
     * comments.
     */
    private void setCommentVideo(TableLayout root, Notification CurrentMessage) {
        final Video V = (Video) CurrentMessage.parent;
        final Comment C = (Comment) CurrentMessage.feedback;

        ArrayList<Long> au = new ArrayList<>();
        au.add(Long.valueOf(C.from_id));

        What.setText(_activity.getString(R.string.new_video_comment));
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_comment_on), R.attr.like_color_filter));

        String s = V.image_big == null ? V.image : V.image_big;

        ThrederImage.SetThreadmage(_activity, Noty_image, s, corp, false);


        replaceComment(C, root);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMainScreen.ChangeMidFragmenTo(L_S_FragmentComment.newInstance(V));
            }
        });
    }


    /**
     * comment_post: parent is the commented post and feedback the new comment; post preview and
     * text are appended, then the comment.
     */
    private void setCommentPost(TableLayout root, Notification CurrentMessage) {
        final WallMessage CurrentMessage1 = (WallMessage) CurrentMessage.parent;
        final Comment C = (Comment) CurrentMessage.feedback;

        long userid = CurrentMessage1.from_id > 0 ? CurrentMessage1.from_id : -CurrentMessage1.from_id;
        // Builds a minimal Group instead of reading MapGroup: only gid (the absolute from_id) and
        // is_admin false are set; for example, from_id -7 gives gid 7. It is passed to
        // OpenFragmentComment only for group posts, and personal posts pass null.
        final Group G = new Group();
        G.gid = userid;
        G.is_admin = false;

        final boolean isGroups = CurrentMessage1.from_id < 0;

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isGroups) {
                    ActivityMainScreen.OpenFragmentComment(CurrentMessage1, null);
                } else {
                    ActivityMainScreen.OpenFragmentComment(CurrentMessage1, G);
                }
            }
        });

        ArrayList<Long> au = new ArrayList<>();
        au.add(Long.valueOf(C.from_id));

        What.setText(_activity.getString(R.string.new_post_comment));
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_comment_on), R.attr.like_color_filter));

        replaceWallMessage(CurrentMessage1, root);

        replaceComment(C, root);
    }

    /**
     * comment_photo: the parameter named ToAdd shadows the field, so root below is the row view
     * field and a tap anywhere on the row opens the photo's comments. The comment goes into the
     * table passed in.
     */
    private void setCommentPhoto(TableLayout ToAdd, Notification CurrentMessage) {
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_comment_on), R.attr.like_color_filter));

        final Photo P = (Photo) CurrentMessage.parent;
        final Comment C = (Comment) CurrentMessage.feedback;

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMainScreen.ChangeMidFragmenTo(L_S_FragmentComment.newInstance(P));
            }
        });

        What.setText(_activity.getString(R.string.new_photo_comment));

        String url = lib.getOptimalPhoto(P);

        ThrederImage.SetThreadmage(_activity, Noty_image, url, corp, false);

        replaceComment(C, ToAdd);
    }

    /**
     * mention_comments: parent is the post and feedback the comment that mentions the user. Post,
     * then comment are appended, and a tap on the row opens the post's comments with no group.
     */
    private void setMentionComment(final TableLayout ToAdd, Notification CurrentMessage) {
        final WallMessage CurrentMessage1 = (WallMessage) CurrentMessage.parent;
        final Comment C = (Comment) CurrentMessage.feedback;

        ArrayList<Long> au = new ArrayList<>();
        au.add(Long.valueOf(C.from_id));

        What.setText(_activity.getString(R.string.user_mention_comment));

        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_comment_on), R.attr.like_color_filter));

        replaceWallMessage(CurrentMessage1, ToAdd);

        replaceComment(C, ToAdd);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMainScreen.ChangeMidFragmenTo(L_S_FragmentComment.newInstance(CurrentMessage1, null));
            }
        });
    }

    /**
     * mention: feedback itself is the post containing the mention; its preview and text are
     * appended, and tapping the row opens the single-post screen.
     */
    private void setMention(TableLayout ToAdd, Notification CurrentMessage) {
        final WallMessage wall = (WallMessage) CurrentMessage.feedback;
        //Ставим иконку-перепоста
        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_repost_on), R.attr.like_color_filter));

        What.setText(_activity.getString(R.string.user_mention_post));

        replaceWallMessage(wall, ToAdd);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMainScreen.ChangeMidFragmenTo(FragmentSingleWallItem.newInstance(wall.GetSourceId() + "_" + wall.getId()));
            }
        });
    }

    /**
     * like_post: if the parent post or the liker list is missing, the handler returns before
     * touching header or icon, so the raw type string from getView remains. Otherwise the post
     * preview and text come before the likers' strip, and a row tap opens the single post.
     */
    private void setPostLike(TableLayout ToAdd, Notification CurrentMessage) {
        ArrayList<Long> au = (ArrayList<Long>) CurrentMessage.feedback;

        final WallMessage CurrentMessage1 = (WallMessage) CurrentMessage.parent;

        if (CurrentMessage1 == null || au == null) {
            return;
        }

        replaceWallMessage(CurrentMessage1, ToAdd);

        What.setText(au.size() == 1 ? _activity.getString(R.string.user_like_post) : _activity.getString(R.string.users_like_post));

        findUserAndReplaceIt(au, ToAdd);

        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.button_like_on), R.attr.like_color_filter));

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMainScreen.ChangeMidFragmenTo(FragmentSingleWallItem.newInstance(CurrentMessage1.GetSourceId() + "_" + CurrentMessage1.getId()));
            }
        });
    }

    /**
     * wall: feedback is the new wall post. The icon is set straight from the theme resource,
     * without the color filter the other handlers apply, and a row tap opens the post.
     */
    private void setWallAdd(TableLayout ToAdd, Notification CurrentMessage) {
        What.setText(_activity.getString(R.string.new_post_on_wall));

        What_ic.setImageResource(lib.getIntFromTheme(_activity, R.attr.ic_wall));

        final WallMessage CurrentMessage1 = (WallMessage) CurrentMessage.feedback;

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMainScreen.ChangeMidFragmenTo(FragmentSingleWallItem.newInstance(CurrentMessage1.GetSourceId() + "_" + CurrentMessage1.getId()));
            }
        });

        replaceWallMessage(CurrentMessage1, ToAdd);
    }

    /**
     * Appends a topic row that uses the topic title as comment text and the group's name as
     * sender. It is indented by 64 dp on the left, with 8 raw pixels on the other sides. The
     * group's photo is requested into Noty_image, which is then hidden.
     */
    private void replaceTopic(GroupTopic par, TableLayout root) {
        //Заменяет тему на нормальный трэд
        View vi = _inflater.inflate(R.layout.adapter_comment_small, null);

        vi.setPadding(lib.DPtoPixel(_activity, 64), 8, 8, 8);
        vi.setTag("toDel");

        AQuery aq = new AQuery(vi);

        aq.id(R.id.comment_text).text(lib.parseWallMessage(_activity, aq.id(R.id.comment_text).getView(), par.title));
        aq.id(R.id.comment_sender).text(MapGroup.get(Long.valueOf(par.gid)).name);
        String url = lib.getPhotoFromGroup(MapGroup.get(Long.valueOf(par.gid)));

        ThrederImage.SetThreadmage(_activity, Noty_image, url, corp, false);

        root.addView(vi);

        Noty_image.setVisibility(View.GONE);


    }

    /**
     * Appends a compact comment row with the message parsed by lib.parseWallMessage, the date, the
     * sender's name and a like button, looking up the sender in MapUser by from_id. It requests
     * the sender's photo into the shared Noty_image, then sets that view GONE, so Noty_image is
     * hidden after this call.
     */
    private void replaceComment(final Comment currentComment, TableLayout toAdd) {
        View vi = _inflater.inflate(R.layout.adapter_comment_small, null);

        int dp = lib.DPtoPixel(_activity, 4);
        vi.setPadding(dp, dp, dp, dp);
        vi.setTag("toDel");

        AQuery aq = new AQuery(vi);

        // Clears the comment layout's own background so it shows the notification row behind it.
        aq.id(R.id.comment_root).background(android.R.color.transparent);
        aq.id(R.id.comment_text).text(lib.parseWallMessage(_activity, aq.id(R.id.comment_text).getView(), currentComment.message));
        aq.id(R.id.comment_when).text(lib.getDataFrom(_activity, currentComment.date, true));
        // A sender missing from MapUser reaches getNameFromUser and getPhotoFromUser as null.
        aq.id(R.id.comment_sender).text(lib.getNameFromUser(MapUser.get(Long.valueOf(currentComment.from_id))));

        String url = lib.getPhotoFromUser(MapUser.get(currentComment.from_id));

        ThrederImage.SetThreadmage(_activity, Noty_image, url, corp, false);

        Button like_button = aq.id(R.id.comment_like).getButton();

        // Existing drawables are cleared, then the like drawable built from user_like and
        // like_count is placed on the right side.
        like_button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        like_button.setCompoundDrawablesWithIntrinsicBounds(
                null, null, lib.getLikeDraw(_activity, currentComment.user_like, currentComment.like_count), null);

        // Zero likes show only the label; otherwise the count follows a space, so like_count 3
        // gives the _d_like_count string, a space and 3.
        if (currentComment.like_count == 0) {
            like_button.setText(_activity.getResources().getString(R.string._d_like));
        } else {
            like_button.setText(_activity.getResources().getString(R.string._d_like_count) + ' ' + currentComment.like_count);
        }

        toAdd.addView(vi);
        Noty_image.setVisibility(View.GONE);
    }

    /**
     * Appends a post's text and picks the preview image. Attachments are scanned in order, and the
     * first photo, posted_photo or video sets Noty_image and ends the scan.
     */
    private void replaceWallMessage(final WallMessage newsItem, TableLayout toAdd) {
        AQuery aq = new AQuery(Noty_image);

        // aq wraps Noty_image, so aq.gone hides it. That happens when there are no attachments, or
        // when the scan reaches the last attachment without a photo or video. For example, [link,
        // audio] hides the image at index 1, while [link, photo] loads the photo at index 1.
        if (newsItem.attachments != null && newsItem.attachments.size() != 0) {
            boolean ok = false;
            for (int i = 0; i < newsItem.attachments.size(); i++) {
                if (newsItem.attachments.get(i).type.equals("photo") || newsItem.attachments.get(i).type.equals("posted_photo")) {
                    String url;
                    final Photo p = newsItem.attachments.get(i).photo;

                    url = lib.getOptimalPhoto(p);

                    ThrederImage.SetThreadmage(_activity, Noty_image, url, corp, false);

                    break;
                }

                else if (newsItem.attachments.get(i).type.equals("video")) {
                    final Video v = newsItem.attachments.get(i).video;

                    // Video previews fall back to image when image_big is null or empty.
                    String url = v.image_big == null || v.image_big.length() == 0 ? v.image : v.image_big;
                    ThrederImage.SetThreadmage(_activity, Noty_image, url, corp, false);


                    break;
                }

                else {
                    if (!ok && i == newsItem.attachments.size() - 1) aq.gone();
                }
            }
        } else aq.gone();

        // Only non-empty text adds a view. The TextView is capped at 5 lines and filled from
        // getSmileText; its size comes from the answer_text_size integer resource, which
        // setTextSize reads as sp.
        if (newsItem.getText().length() != 0) { //Если не пустая
            TextView txt = new TextView(_activity);
            txt.setTextSize(_activity.getResources().getInteger(R.integer.answer_text_size));
            txt.setMaxLines(5);
            txt.setText(newsItem.getSmileText(_activity));
            toAdd.addView(txt);
        }
    }

    /**
     * friend_accepted: feedback is the list of new friends' ids, shown as an avatar strip; the
     * preview image is cleared and hidden.
     */
    private void setFriends(TableLayout ToAdd, Notification CurrentMessage) {
        ArrayList<Long> au = (ArrayList<Long>) CurrentMessage.feedback;

        What.setText(au.size() == 1 ? _activity.getString(R.string.invited_friend) : _activity.getString(R.string.invited_friends));

        findUserAndReplaceIt(au, ToAdd);

        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.ic_answ_follow), R.attr.like_color_filter));

        Noty_image.setVisibility(View.GONE);
        Noty_image.setImageDrawable(null);
    }

    /**
     * follow: same layout as friend_accepted, with follower texts; feedback lists the followers'
     * ids.
     */
    private void setFollow(TableLayout root, Notification CurrentMessage) {
        ArrayList<Long> au = (ArrayList<Long>) CurrentMessage.feedback;
        //Текст
        What.setText(au.size() == 1 ? _activity.getString(R.string.new_follower) : _activity.getString(R.string.new_followers));

        findUserAndReplaceIt(au, root);

        What_ic.setImageDrawable(lib.applyColorFilter(_activity, lib.getIntFromTheme(_activity, R.attr.ic_answ_follow), R.attr.like_color_filter));

        Noty_image.setVisibility(View.GONE);
        Noty_image.setImageDrawable(null);
    }

    /**
     * Appends a horizontally scrolling row of avatars. The scroll view and its TableRow are added
     * before the loop, so a list with no cached users still adds an empty strip. Each id found in
     * MapUser gets a noty_ava view with name and avatar, and tapping the avatar opens that user's
     * profile. Uncached ids are skipped, and repeated ids give repeated avatars.
     */
    private void findUserAndReplaceIt(ArrayList<Long> au, TableLayout vi) {


        HorizontalScrollView HS = new HorizontalScrollView(_activity);

        TableRow ll = new TableRow(_activity);

        HS.addView(ll);

        vi.addView(HS);

        for (int i = 0; i < au.size(); i++) {
            if (MapUser.containsKey(au.get(i))) {

                View view = LayoutInflater.from(_activity).inflate(R.layout.noty_ava, null);
                ll.addView(view);

                final User cu = MapUser.get(au.get(i));

                ImageView im = view.findViewById(R.id.n_ava);
                TextView txt = view.findViewById(R.id.n_name);

                txt.setText(lib.getNameFromUser(cu));

                String url = lib.getPhotoFromUser(cu);

                ThrederImage.SetThreadmage(_activity, im, url, corp, false);


                AQuery aq = new AQuery(im);

                final Long ui = cu.uid;

                aq.clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityMainScreen.OpenFragmentProfile(cu, ui);
                    }
                });
            }
        }
    }
}
