/*
 * Turns a wall post's JSON into a WallMessage and serves it through the WallNews interface. parse
 * fills the public fields, falling back between key names and filling text and attachments from
 * the first copy_history entry when the post is a repost. The interface methods read those fields
 * back, giving empty collections or null for feed data that a wall post lacks. The four setters
 * hold display names and addresses that callers supply after parsing.
 */
package vk.api;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sydatec.vk.lib.lib;

import vk.interfac.WallNews;

/**
 * A post on a wall.
 */
public class WallMessage implements WallNews
{
    public long id;
    public long to_id;
    public long from_id;
    public long date;
    public String text;
    public String post_type;
    public long copy_owner_id;
    public long copy_post_id;
    public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    public int like_count;
    public boolean user_like;
    public long repost_count;
    public boolean user_repost;
    public long comment_count;
    public boolean comment_can_post;
    public String _name;
    public String _url;
    public String _resenderName;
    public String _resenderUrl;

    /**
     * For a repost, the original's text and attachments stand for the post, and copy_owner_id
     * and copy_post_id name the original.
     */
    public static WallMessage parse(JSONObject o) throws JSONException
    {
        WallMessage wm = new WallMessage();
        wm.id = o.optLong("id");
        // owner_id wins whenever the key is present, even holding 0; to_id is read only when
        // owner_id is absent. That value is also from_id's default, so a post without from_id
        // counts as written by the wall's owner.
        wm.to_id = o.has("owner_id") ? o.optLong("owner_id") : o.optLong("to_id");
        wm.from_id = o.optLong("from_id", wm.to_id);
        wm.date = o.optLong("date");
        wm.text = Api.unescape(o.optString("text"));
        // post_type reads as post when the key is missing.
        wm.post_type = o.optString("post_type", "post");
        // Missing likes, reposts or comments objects leave their counts at 0 and their flags
        // false.
        JSONObject likes = o.optJSONObject("likes");
        if (likes != null)
        {
            wm.like_count = likes.optInt("count");
            wm.user_like = likes.optInt("user_likes") == 1;
        }
        JSONObject reposts = o.optJSONObject("reposts");
        if (reposts != null)
        {
            wm.repost_count = reposts.optLong("count");
            wm.user_repost = reposts.optInt("user_reposted") == 1;
        }
        JSONObject comments = o.optJSONObject("comments");
        if (comments != null)
        {
            wm.comment_count = comments.optLong("count");
            wm.comment_can_post = comments.optInt("can_post") == 1;
        }
        JSONArray attachments = o.optJSONArray("attachments");
        JSONArray copy_history = o.optJSONArray("copy_history");
        // Only the first copy_history entry is read, and without copy_history the copy ids stay 0.
        if (copy_history != null && copy_history.length() > 0)
        {
            JSONObject copy = copy_history.getJSONObject(0);
            wm.copy_owner_id = copy.optLong("owner_id");
            wm.copy_post_id = copy.optLong("id");
            // The original's text is used only when the post's own text is empty, so a repost that
            // adds its own words keeps them.
            if (wm.text.length() == 0)
                wm.text = Api.unescape(copy.optString("text"));
            // Attachments come from the original only when the post has no attachments array at
            // all; an empty array in the post itself is kept.
            if (attachments == null)
                attachments = copy.optJSONArray("attachments");
        }
        // Both owner ids go to parseAttachments, copy_owner_id being 0 for a plain post, and the
        // post's geo object goes with them, null when absent.
        wm.attachments = Attachment.parseAttachments(attachments, wm.to_id, wm.copy_owner_id, o.optJSONObject("geo"));
        return wm;
    }

    /**
     * The post's text with its emoji drawn in.
     */
    @Override
    public CharSequence getSmileText(Activity context)
    {
        // Tags are stripped from the text before the emoji step.
        return lib.smileText(context, lib.removeTags(text), null);
    }

    /**
     * These getters box primitive fields, so they never return null: values missing from the JSON
     * read as 0 or false.
     */
    @Override
    public Long getId()
    {
        return id;
    }

    @Override
    public Long getToId()
    {
        return to_id;
    }

    @Override
    public Long getDate()
    {
        return date;
    }

    @Override
    public String getText()
    {
        return text;
    }

    @Override
    public String getData()
    {
        return null;
    }

    @Override
    public String getType()
    {
        return post_type;
    }

    @Override
    public Long getCopyPostId()
    {
        return copy_post_id;
    }

    @Override
    public Long getCopyOwnerId()
    {
        return copy_owner_id;
    }

    /**
     * getPhoto, getGroupsMap, getPhotoTags and getHashTag each return a new empty collection on
     * every call, so a caller's changes never touch the post.
     */
    @Override
    public ArrayList<Photo> getPhoto()
    {
        return new ArrayList<Photo>();
    }

    /**
     * The source of a wall post is its author, from_id.
     */
    @Override
    public Long GetSourceId()
    {
        return from_id;
    }

    /**
     * IsWall is true for every WallMessage.
     */
    @Override
    public Boolean IsWall()
    {
        return true;
    }

    @Override
    public Map<String, String> getGroupsMap()
    {
        return new HashMap<String, String>();
    }

    @Override
    public ArrayList<String> getNewfriends()
    {
        return null;
    }

    @Override
    public ArrayList<Photo> getPhotoTags()
    {
        return new ArrayList<Photo>();
    }

    @Override
    public ArrayList<String> getHashTag()
    {
        return new ArrayList<String>();
    }

    /**
     * Returns the post's own list, so changes made through it change the post.
     */
    @Override
    public ArrayList<Attachment> getAttachements()
    {
        return attachments;
    }

    @Override
    public long LikeCount()
    {
        return like_count;
    }

    @Override
    public long RepostCount()
    {
        return repost_count;
    }

    @Override
    public Boolean UserIsLike()
    {
        return user_like;
    }

    @Override
    public Boolean UserIsRepost()
    {
        return user_repost;
    }

    @Override
    public long commentCount()
    {
        return comment_count;
    }

    @Override
    public Boolean canComment()
    {
        return comment_can_post;
    }

    /**
     * Nothing in this class reads these four display fields back.
     */
    @Override
    public void SetResenderUrl(String url)
    {
        _resenderUrl = url;
    }

    @Override
    public void SetResenderName(String name)
    {
        _resenderName = name;
    }

    @Override
    public void SetName(String name)
    {
        _name = name;
    }

    @Override
    public void SetUrl(String url)
    {
        _url = url;
    }
}
