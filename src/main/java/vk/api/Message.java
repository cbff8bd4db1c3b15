/*
 * Parses a private or chat message from JSON. Its forwarded messages are parsed recursively and
 * added as "message" attachments. The fields for chats (chat id, admin, active members) are filled
 * only when the JSON has them. resetFrom overwrites one Message with another's state.
 */
package vk.api;

import java.io.Serializable;
import java.util.ArrayList;

import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Values for Send_state. parse never sets Send_state, so a parsed message has null there.
     */
    public static final Integer STATE_IN_SEND = 1;
    public static final Integer STATE_ERROR = 2;
    public Integer Send_state;
    public String mid;
    public long uid;
    public String date;
    public String read_state;
    public boolean is_out;
    public String title;
    public String body = "";
    public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    public Long chat_id;
    public Long admin_id;
    public Object chat_members;
    public Integer unread_count;
    public String photo_50;
    public String photo_100;
    public String photo_200;
    public Long SenderID;
    public transient CharSequence BodySequence;

    /**
     * Forwarded messages become attachments of type "message".
     */
    public static Message parse(JSONObject o) throws JSONException
    {
        Message m = new Message();
        // The id is kept as a string even when the JSON holds a number. "id" wins over "mid".
        m.mid = o.has("id") ? o.optString("id") : o.optString("mid", null);
        m.uid = o.optLong("user_id", o.optLong("uid"));
        // Both are strings with defaults: the date is "0" and read_state is "1" when absent.
        m.date = o.optString("date", "0");
        m.read_state = o.optString("read_state", "1");
        m.is_out = o.optInt("out") == 1;
        // When no title is given, the title becomes " ... ".
        m.title = Api.unescape(o.optString("title", " ... "));
        m.body = Api.unescape(o.optString("body"));
        m.BodySequence = lib.smileText(ActivityMainScreen._instance, m.body, null);
        // The user id given here is the message's uid, not the sender.
        m.attachments = Attachment.parseAttachments(o.optJSONArray("attachments"), m.uid, null, null);
        JSONArray fwd = o.optJSONArray("fwd_messages");
        // Forwarded messages come after the ordinary attachments. Each one is parsed in full by
        // this same method, so a forward inside a forward becomes a nested attachment.
        if (fwd != null)
            for (int i = 0; i < fwd.length(); i++)
            {
                Attachment a = new Attachment();
                a.type = "message";
                a.message = parse(fwd.getJSONObject(i));
                m.attachments.add(a);
            }
        // SenderID stays null unless "from_id" is present.
        if (o.has("from_id"))
            m.SenderID = o.optLong("from_id");
        if (o.has("chat_id"))
            m.chat_id = o.optLong("chat_id");
        if (o.has("admin_id"))
            m.admin_id = o.optLong("admin_id");
        JSONArray active = o.optJSONArray("chat_active");
        // chat_members is declared as an Object. When "chat_active" exists it holds an ArrayList
        // of Long ids, and otherwise it is null.
        if (active != null)
        {
            ArrayList<Long> members = new ArrayList<Long>();
            for (int i = 0; i < active.length(); i++)
                members.add(active.getLong(i));
            m.chat_members = members;
        }
        m.photo_50 = o.optString("photo_50", null);
        m.photo_100 = o.optString("photo_100", null);
        m.photo_200 = o.optString("photo_200", null);
        return m;
    }

    /**
     * Makes this message a copy of other.
     */
    public void resetFrom(Message other)
    {
        // A shallow copy: attachments and chat_members become the same objects as in other, so
        // later changes to them show in both messages.
        Send_state = other.Send_state;
        mid = other.mid;
        uid = other.uid;
        date = other.date;
        read_state = other.read_state;
        is_out = other.is_out;
        title = other.title;
        body = other.body;
        attachments = other.attachments;
        chat_id = other.chat_id;
        admin_id = other.admin_id;
        chat_members = other.chat_members;
        unread_count = other.unread_count;
        photo_50 = other.photo_50;
        photo_100 = other.photo_100;
        photo_200 = other.photo_200;
        SenderID = other.SenderID;
        BodySequence = other.BodySequence;
    }
}
