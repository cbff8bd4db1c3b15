/*
 * Builds a discussion topic of a community from JSON: its id, group, title, authors, times, closed
 * flag, comment count and last comment.
 */
package vk.api;

import java.io.Serializable;

import org.json.JSONObject;

public class GroupTopic implements Serializable
{
    private static final long serialVersionUID = 1L;
    public long tid;
    public long gid;
    public String title;
    public long created;
    public long created_by;
    public long updated_by;
    public int is_closed;
    public int comments;
    public String last_comment;

    public static GroupTopic parse(JSONObject o)
    {
        GroupTopic t = new GroupTopic();
        t.tid = o.optLong("id", o.optLong("tid"));
        // "owner_id" wins over "group_id", and the result is made positive, so -7 becomes 7.
        t.gid = Math.abs(o.optLong("owner_id", o.optLong("group_id")));
        t.title = Api.unescape(o.optString("title", null));
        t.created = o.optLong("created");
        t.created_by = o.optLong("created_by");
        t.updated_by = o.optLong("updated_by");
        t.is_closed = o.optInt("is_closed");
        t.comments = o.optInt("comments");
        // With no default given, optString returns an empty string when the key is missing, not
        // null.
        t.last_comment = Api.unescape(o.optString("last_comment"));
        return t;
    }
}
