package vk.api;

import java.io.Serializable;

public class Api
{
    /**
     * A message removed from a dialog, as the long poll reports it. rpm is the message that
     * now heads the dialog; no_more_history is set when the dialog has none left.
     */
    public static class UserMessage implements Serializable
    {
        private static final long serialVersionUID = 1L;
        public long mid;
        public long uid;
        public Message rpm;
        public boolean no_more_history;
    }

    /**
     * Turns the server's HTML entities and line breaks back into plain text.
     */
    public static String unescape(String text)
    {
        if (text == null)
            return null;
        return text.replace("&quot;", "\"").replace("<br>", "\n").replace("<br/>", "\n")
                .replace("&gt;", ">").replace("&lt;", "<").replace("&#39;", "'")
                .replace("&amp;", "&");
    }
}
