/*
 * Builds a Document from JSON: its id, owner, title, extension, download url and size.
 */
package vk.api;

import java.io.Serializable;

import org.json.JSONObject;

public class Document implements Serializable
{
    private static final long serialVersionUID = 1L;
    public long did;
    public long owner_id;
    public String title;
    public String ext;
    public String url;
    public long size;

    public static Document parse(JSONObject o)
    {
        Document d = new Document();
        // "id" is preferred, then "did", then 0.
        d.did = o.optLong("id", o.optLong("did"));
        d.owner_id = o.optLong("owner_id");
        d.title = Api.unescape(o.optString("title", null));
        // Empty when absent, unlike title and url, which stay null.
        d.ext = o.optString("ext", "");
        d.url = o.optString("url", null);
        d.size = o.optLong("size");
        return d;
    }
}
