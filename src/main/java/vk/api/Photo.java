/*
 * Parses a photo from JSON into ids, size-ranked image urls, caption, dimensions and counts.
 * Fields the JSON may lack are boxed types, so missing values stay null.
 */
package vk.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements Serializable
{
    private static final long serialVersionUID = 1L;
    public long pid;
    public Long aid;
    public String owner_id;
    public Long post_id;
    public Long created;
    public String src_small;
    public String src;
    public String src_big;
    public String src_xbig;
    public String src_xxbig;
    public String src_xxxbig;
    public String text;
    public String phototext = "";
    public String access_key;
    public Integer width;
    public Integer height;
    public Integer like_count;
    public Integer comments_count;
    public Boolean user_likes;
    public int tags;

    /**
     * Also takes a photo item of the news feed, which names its owner source_id and may have
     * no id.
     */
    public static Photo parse(JSONObject o) throws JSONException
    {
        Photo p = new Photo();
        // "id" is preferred, then "pid", then 0. A feed item with neither gets 0.
        p.pid = o.optLong("id", o.optLong("pid"));
        if (o.has("album_id"))
            p.aid = o.optLong("album_id");
        // The owner is kept as a string. It is read from "owner_id" or else "source_id", and is
        // null when both are absent.
        p.owner_id = o.has("owner_id") ? o.optString("owner_id") : o.optString("source_id", null);
        if (o.has("post_id"))
            p.post_id = o.optLong("post_id");
        if (o.has("date"))
            p.created = o.optLong("date");
        // The urls go from the smallest image to the largest: photo_75, 130, 604, 807, 1280 and
        // 2560. Each is null when absent.
        p.src_small = o.optString("photo_75", null);
        p.src = o.optString("photo_130", null);
        p.src_big = o.optString("photo_604", null);
        p.src_xbig = o.optString("photo_807", null);
        p.src_xxbig = o.optString("photo_1280", null);
        p.src_xxxbig = o.optString("photo_2560", null);
        p.text = o.has("text") ? Api.unescape(o.optString("text")) : null;
        // phototext stays "" when there is no caption, while text is null.
        if (p.text != null)
            p.phototext = p.text;
        p.access_key = o.optString("access_key", null);
        if (o.has("width"))
            p.width = o.optInt("width");
        if (o.has("height"))
            p.height = o.optInt("height");
        JSONObject likes = o.optJSONObject("likes");
        // The like count and user_likes stay null without a "likes" object.
        if (likes != null)
        {
            p.like_count = likes.optInt("count");
            p.user_likes = likes.optInt("user_likes") == 1;
        }
        JSONObject comments = o.optJSONObject("comments");
        if (comments != null)
            p.comments_count = comments.optInt("count");
        JSONObject tags = o.optJSONObject("tags");
        // tags is a primitive, so it is 0 when absent.
        if (tags != null)
            p.tags = tags.optInt("count");
        return p;
    }
}
