/*
 * Parses a person's tag on a photo: who is tagged, who placed the tag, when, and the tag's frame.
 */
package vk.api;

import org.json.JSONObject;

public class PhotoTag
{
    public long uid;
    public long placer_id;
    public long date;
    /**
     * The tagged frame's corners, as fractions of the photo's width and height.
     */
    public double x, y, x2, y2;

    public static PhotoTag parse(JSONObject o)
    {
        PhotoTag t = new PhotoTag();
        t.uid = o.optLong("user_id");
        t.placer_id = o.optLong("placer_id");
        t.date = o.optLong("date");
        // The server gives percents, so 25 becomes 0.25. A missing key makes optDouble return NaN,
        // and NaN divided by 100 is still NaN.
        t.x = o.optDouble("x") / 100.0;
        t.y = o.optDouble("y") / 100.0;
        t.x2 = o.optDouble("x2") / 100.0;
        t.y2 = o.optDouble("y2") / 100.0;
        return t;
    }
}
