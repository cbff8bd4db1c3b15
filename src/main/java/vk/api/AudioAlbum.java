/*
 * Builds an AudioAlbum from JSON. A missing id or owner_id becomes 0, and the title goes through
 * Api.unescape.
 */
package vk.api;

import java.io.Serializable;

import org.json.JSONObject;

public class AudioAlbum implements Serializable
{
    private static final long serialVersionUID = 1L;
    public long album_id;
    public long owner_id;
    public String title;

    public static AudioAlbum parse(JSONObject o)
    {
        AudioAlbum a = new AudioAlbum();
        a.album_id = o.optLong("id");
        a.owner_id = o.optLong("owner_id");
        a.title = Api.unescape(o.optString("title", null));
        return a;
    }
}
