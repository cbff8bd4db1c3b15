/*
 * Turns a JSON array of attachment objects into Attachment holders, one per object element. The
 * "type" string of each element picks which typed field receives the nested body, parsed by that
 * kind's own parse method.
 */
package vk.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder that comes from parseAttachments has its type set and at most one typed field filled.
 * The message and messages fields are not set there.
 */
public class Attachment implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * This is the raw "type" string. Both "photo" and "posted_photo" fill photo.
     */
    public String type;
    public Photo photo;
    public Video video;
    public Audio audio;
    public Document document;
    public Link link;
    public Note note;
    public VkPoll poll;
    public WallMessage wallMessage;
    public Sticker sticker;
    public Album AlbumAttach;
    public Message message;
    public ArrayList<Long> messages;

    /**
     * Never null: a missing array gives an empty list. Kinds the app does not show are kept
     * with their type alone. The owner ids and geo are not needed to read an attachment.
     */
    public static ArrayList<Attachment> parseAttachments(JSONArray attachments, Long source_id,
            Long copy_owner_id, JSONObject geo) throws JSONException
    {
        ArrayList<Attachment> list = new ArrayList<Attachment>();
        if (attachments == null)
            return list;
        for (int i = 0; i < attachments.length(); i++)
        {
            // Elements that are not objects (numbers, strings, nulls) are skipped, so the list can
            // be shorter than the array.
            JSONObject o = attachments.optJSONObject(i);
            if (o == null)
                continue;
            Attachment a = new Attachment();
            // getString throws JSONException when "type" is absent, which aborts the whole parse
            // rather than skipping this element.
            a.type = o.getString("type");
            // The body sits under a key equal to the type, e.g. {"type":"video","video":{...}}. If
            // that key is missing or not an object, the holder keeps only its type.
            JSONObject body = o.optJSONObject(a.type);
            if (body != null)
            {
                if (a.type.equals("photo") || a.type.equals("posted_photo"))
                    a.photo = Photo.parse(body);
                else if (a.type.equals("video"))
                    a.video = Video.parse(body);
                else if (a.type.equals("audio"))
                    a.audio = Audio.parse(body);
                else if (a.type.equals("doc"))
                    a.document = Document.parse(body);
                else if (a.type.equals("link"))
                    a.link = Link.parse(body);
                else if (a.type.equals("note"))
                    a.note = Note.parse(body, false);
                else if (a.type.equals("poll"))
                    a.poll = VkPoll.parse(body);
                else if (a.type.equals("wall"))
                    a.wallMessage = WallMessage.parse(body);
                else if (a.type.equals("sticker"))
                    a.sticker = Sticker.parse(body);
                else if (a.type.equals("album"))
                    a.AlbumAttach = Album.parse(body);
            }
            // The holder is added whether or not a body was parsed.
            list.add(a);
        }
        return list;
    }
}
