/*
 * Reads one audio track from a JSON object, passing the artist and title through Api.unescape.
 */
package vk.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Audio implements Serializable
{
    private static final long serialVersionUID = 1L;
    public long aid;
    public long owner_id;
    public String artist;
    public String title;
    public String url;
    public long duration;
    public Long lyrics_id;
    public Integer genre_id;

    public static Audio parse(JSONObject o) throws JSONException
    {
        Audio a = new Audio();
        // Prefers "id", falls back to "aid", and gives 0 when neither is present.
        a.aid = o.optLong("id", o.optLong("aid"));
        a.owner_id = o.optLong("owner_id");
        a.artist = Api.unescape(o.optString("artist", null));
        a.title = Api.unescape(o.optString("title", null));
        a.url = o.optString("url", null);
        a.duration = o.optLong("duration");
        // lyrics_id and genre_id are boxed, so null marks an absent key, while the other numbers
        // default to 0.
        if (o.has("lyrics_id"))
            a.lyrics_id = o.optLong("lyrics_id");
        if (o.has("genre_id"))
            a.genre_id = o.optInt("genre_id");
        return a;
    }
}
