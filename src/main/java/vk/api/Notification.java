/*
 * Parses the notification list. For each entry, the type string decides what class the parent and
 * the feedback are parsed into. The results are stored as plain Objects, so readers must cast by
 * type.
 */
package vk.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Serializable
{
    private static final long serialVersionUID = 1L;
    public String type;
    public Long date;
    /**
     * What the notice is about: a WallMessage, Photo, Video, Comment or GroupTopic, by type.
     */
    public Object parent;
    /**
     * Who or what answered: user ids (ArrayList of Long) for follows, friends and likes, an
     * ArrayList of IdsPair for copies, a Comment for comments and replies, a WallMessage for
     * mentions and wall posts.
     */
    public Object feedback;

    public static ArrayList<Notification> parseNotifications(JSONArray items) throws JSONException
    {
        ArrayList<Notification> list = new ArrayList<Notification>();
        // items must not be null. Every entry must be an object with "type" and "date", or
        // getJSONObject, getString or getLong throws JSONException.
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject o = items.getJSONObject(i);
            Notification n = new Notification();
            n.type = o.getString("type");
            n.date = o.getLong("date");
            n.parent = parseParent(n.type, o.optJSONObject("parent"));
            n.feedback = parseFeedback(n.type, o.opt("feedback"));
            list.add(n);
        }
        return list;
    }

    private static Object parseParent(String type, JSONObject p) throws JSONException
    {
        if (p == null)
            return null;
        // The comment types are tested before the suffixes. So "like_comment_photo" yields a
        // Comment, not a Photo.
        if (type.startsWith("like_comment") || type.startsWith("reply_comment"))
            return Comment.parse(p);
        if (type.equals("reply_topic"))
            return GroupTopic.parse(p);
        if (type.endsWith("_photo"))
            return Photo.parse(p);
        if (type.endsWith("_video"))
            return Video.parse(p);
        // Any other type, such as "like_post", is read as a wall post.
        return WallMessage.parse(p);
    }

    private static Object parseFeedback(String type, Object f) throws JSONException
    {
        // Feedback that is missing or is not an object gives null.
        if (!(f instanceof JSONObject))
            return null;
        JSONObject o = (JSONObject) f;
        if (type.equals("mention") || type.equals("wall"))
            return WallMessage.parse(o);
        // "reply_topic" also lands here, so its feedback is a Comment.
        if (type.startsWith("comment_") || type.startsWith("reply_") || type.equals("mention_comments"))
            return Comment.parse(o);
        JSONArray items = o.optJSONArray("items");
        // Only owner_id is read from each copy.
        if (type.startsWith("copy_"))
        {
            ArrayList<IdsPair> pairs = new ArrayList<IdsPair>();
            for (int i = 0; items != null && i < items.length(); i++)
            {
                IdsPair pair = new IdsPair();
                pair.owner_id = items.getJSONObject(i).optLong("owner_id");
                pairs.add(pair);
            }
            return pairs;
        }
        // The remaining types give the list of from_id values. For example, items
        // [{from_id:7},{from_id:9}] give [7, 9]. A missing "items" array gives an empty list.
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int i = 0; items != null && i < items.length(); i++)
            ids.add(items.getJSONObject(i).optLong("from_id"));
        return ids;
    }
}
