/*
 * Holds a sticker's id, size and three photo fields, read from JSON.
 */
package vk.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Sticker implements Serializable
{
    private static final long serialVersionUID = 1L;
    public long id;
    public String photo_256;
    public String photo_128;
    public String photo_64;

    public Integer height = 0;
    public Integer width = 0;

    /**
     * id is required, so getLong throws JSONException without it; height and width fall back to 0
     * and the photo fields to empty strings through optInt and optString.
     */
    public static Sticker parse(JSONObject o) throws NumberFormatException, JSONException
    {
    	Sticker p = new Sticker();
        p.id = o.getLong("id");
        p.height = o.optInt("height");
        p.width = o.optInt("width");
        p.photo_64 = o.optString("photo_64");
        p.photo_128 = o.optString("photo_128");
        p.photo_256 = o.optString("photo_256");
        return p;
    }
}
