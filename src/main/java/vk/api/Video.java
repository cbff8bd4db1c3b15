/*
 * Builds a serializable Video from one video object of the JSON API, accepting either of two field
 * layouts where they differ: the id under id or vid, and comments as an object or a plain number.
 * The boxed fields (views, comments_count, like_count, user_like) stay null when their key is
 * absent, so callers can tell a missing value from a zero.
 */
package vk.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Video implements Serializable
{
    private static final long serialVersionUID = 1L;
    public long vid;
    public long owner_id;
    public String title;
    public String description;
    public long duration;
    public long date;
    public Integer views;
    public Integer comments_count;
    public Integer like_count;
    public Boolean user_like;
    public String image;
    public String image_big;
    public String player;
    public String link;
    public String access_key;

    public static Video parse(JSONObject o) throws JSONException
    {
        Video v = new Video();
        // The id falls back to vid when id is absent, and to 0 when both are.
        v.vid = o.optLong("id", o.optLong("vid"));
        v.owner_id = o.optLong("owner_id");
        v.title = Api.unescape(o.optString("title", null));
        v.description = Api.unescape(o.optString("description", null));
        v.duration = o.optLong("duration");
        v.date = o.optLong("date");
        if (o.has("views"))
            v.views = o.optInt("views");
        // comments may be an object whose count is taken, or a plain value read with optInt; with
        // no comments key, comments_count stays null.
        Object comments = o.opt("comments");
        if (comments instanceof JSONObject)
            v.comments_count = ((JSONObject) comments).optInt("count");
        else if (comments != null)
            v.comments_count = o.optInt("comments");
        JSONObject likes = o.optJSONObject("likes");
        if (likes != null)
        {
            v.like_count = likes.optInt("count");
            v.user_like = likes.optInt("user_likes") == 1;
        }
        // Each preview takes the first size present, the smaller one from photo_320 then
        // photo_130, the larger from photo_800 then photo_640, and is null when neither is
        // present.
        v.image = o.optString("photo_320", o.optString("photo_130", null));
        v.image_big = o.optString("photo_800", o.optString("photo_640", null));
        v.player = o.optString("player", null);
        // Built from owner and id: owner 5 and vid 7 give video5_7, and owner -5 gives video-5_7.
        v.link = "video" + v.owner_id + "_" + v.vid;
        v.access_key = o.optString("access_key", null);
        return v;
    }

    /**
     * The address of the page that plays this video.
     */
    public String getVideoUrl()
    {
        return player;
    }
}
