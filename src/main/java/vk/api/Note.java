/*
 * Holds one note and builds it from JSON, where the is_get flag decides whether each numeric field
 * is read as a number or parsed from a string.
 */
package vk.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Note implements Serializable {
    private static final long serialVersionUID = 1L;
    public long nid;
    public long owner_id;
    public long date=0;
    /**
     * Stays -1 only until parse assigns it.
     */
    public long ncom=-1;
    public String title;
    public String text;

    /**
     * With is_get true, id is read as a number while owner_id and comments are parsed from
     * strings, and a missing comments key then throws NumberFormatException. With is_get false, id
     * is parsed from a string, and a missing comments key gives 0.
     */
    public static Note parse(JSONObject o,boolean is_get) throws NumberFormatException, JSONException
    {
        Note note = new Note();
        if(is_get)
        {
            note.nid = o.getLong("id");
        }
        else
        {
            note.nid = Long.parseLong(o.optString("id"));
        }
        if(is_get)
        {
            note.owner_id = Long.parseLong(o.getString("owner_id"));
        }
        else
        {
            note.owner_id = o.getLong("owner_id");
        }
        note.title = Api.unescape(o.getString("title"));

        if(is_get)
        {
            note.ncom = Long.parseLong(o.optString("comments"));
        }
        else
        {
            note.ncom = o.optLong("comments");
        }
        note.text = o.optString("text");
        note.date = o.optLong("date");


        return note;
    }


}
