/*
 * Turns one comment's JSON into a Comment. It reads the author, date and text, the like counts and
 * the attachments. When the comment is the parent of a notification, it also parses the photo,
 * video or post it sits under. The text is unescaped through Api, and a display form for the
 * screen is built at once. That display form is transient, so it does not survive serialization.
 */
package vk.api;

import java.io.Serializable;
import java.util.ArrayList;

import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable
{
    private static final long serialVersionUID = 1L;
    public long cid;
    public long from_id;
    public long date;
    public String message;
    public int like_count;
    public boolean user_like;
    public ArrayList<Attachment> attachements;
    /**
     * Transient, so a deserialized Comment has null here.
     */
    public transient CharSequence BodySequence;
    public Photo photo;
    public Video video;
    public WallMessage post;

    /**
     * A comment; as the parent of a notification it also carries the post, photo or video
     * that was commented on.
     */
    public static Comment parse(JSONObject o) throws JSONException
    {
        Comment c = new Comment();
        // Both defaults are evaluated first: "id" wins, then "cid", and 0 when neither exists.
        c.cid = o.optLong("id", o.optLong("cid"));
        c.from_id = o.optLong("from_id");
        c.date = o.optLong("date");
        c.message = Api.unescape(o.optString("text"));
        // Built from the unescaped message with tags stripped, and rendered through lib.smileText
        // against the main screen instance.
        c.BodySequence = lib.smileText(ActivityMainScreen._instance, lib.removeTags(c.message), null);
        JSONObject likes = o.optJSONObject("likes");
        if (likes != null)
        {
            c.like_count = likes.optInt("count");
            c.user_like = likes.optInt("user_likes") == 1;
        }
        // The author's id is passed along, so the attachments can be tied to this comment's
        // author.
        c.attachements = Attachment.parseAttachments(o.optJSONArray("attachments"), c.from_id, null, null);
        if (o.optJSONObject("photo") != null)
            c.photo = Photo.parse(o.getJSONObject("photo"));
        if (o.optJSONObject("video") != null)
            c.video = Video.parse(o.getJSONObject("video"));
        if (o.optJSONObject("post") != null)
            c.post = WallMessage.parse(o.getJSONObject("post"));
        return c;
    }
}
