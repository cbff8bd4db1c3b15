/*
 * Holds one photo album and builds it from a JSON object. parse reads the id from "id" and falls
 * back to "aid". It unescapes the title and description, keeps absent strings as null and turns
 * absent numbers into 0.
 */
package vk.api;

import java.io.Serializable;

import org.json.JSONObject;

public class Album implements Serializable
{
    private static final long serialVersionUID = 1L;
    public long aid;
    public long owner_id;
    public String title;
    public String description;
    public String URL;
    public String URL_big;
    public long size;
    public long privacy;
    public long comment_privacy;

    public static Album parse(JSONObject o)
    {
        Album a = new Album();
        a.aid = o.optLong("id", o.optLong("aid"));
        a.owner_id = o.optLong("owner_id");
        a.title = Api.unescape(o.optString("title", null));
        a.description = Api.unescape(o.optString("description", null));
        a.URL = o.optString("thumb_src", null);
        a.URL_big = o.optString("thumb_src_big", null);
        a.size = o.optLong("size");
        a.privacy = o.optLong("privacy");
        a.comment_privacy = o.optLong("comment_privacy");
        return a;
    }
}
