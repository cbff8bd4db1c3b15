/*
 * Parses a shared link from JSON and picks the best picture it has for display.
 */
package vk.api;

import java.io.Serializable;

import org.json.JSONObject;

public class Link implements Serializable
{
    private static final long serialVersionUID = 1L;
    public String url;
    public String title;
    public String description;
    public String photo_50;
    public String photo_100;

    public static Link parse(JSONObject o)
    {
        Link l = new Link();
        l.url = o.optString("url", null);
        l.title = Api.unescape(o.optString("title", null));
        l.description = Api.unescape(o.optString("description", null));
        l.photo_50 = o.optString("photo_50", null);
        l.photo_100 = o.optString("photo_100", null);
        return l;
    }

    /**
     * The larger of the two pictures the link has, or null.
     */
    public String getPhoto()
    {
        // An empty photo_100 counts as missing, so the code falls back to photo_50. That fallback
        // may itself be null or empty.
        if (photo_100 != null && photo_100.length() != 0)
            return photo_100;
        return photo_50;
    }

    public boolean imageValid()
    {
        // True only for a non-empty result. For example, photo_100 "" and photo_50 null gives
        // false.
        String p = getPhoto();
        return p != null && p.length() != 0;
    }
}
