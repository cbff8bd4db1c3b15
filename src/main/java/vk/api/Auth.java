package vk.api;

import java.net.URLEncoder;

/**
 * The sign-in page: its address, and the token and user id in the address it redirects to.
 */
public class Auth
{
    /**
     * The sign-in page's base address, a setting: the system property vk.oauth.base, or the real one.
     */
    public static String OAUTH_URL = System.getProperty("vk.oauth.base", "https://oauth.vk.com/");
    public static final String redirect_url = "https://oauth.vk.com/blank.html";
    public static final String redirect_url_nohttps = "http://oauth.vk.com/blank.html";

    public static String getSettings()
    {
        return "friends,photos,audio,video,docs,notes,status,wall,groups,messages,notifications,stats,offline";
    }

    public static String getUrl(String api_id, String settings)
    {
        try
        {
            return OAUTH_URL + "authorize?client_id=" + api_id + "&scope=" + URLEncoder.encode(settings, "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(redirect_url, "UTF-8") + "&display=touch&response_type=token&v=" + Api.VERSION;
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * {access_token, user_id} from the redirect's fragment; throws when either is missing.
     */
    public static String[] parseRedirectUrl(String url) throws Exception
    {
        String token = null, user = null;
        for (String pair : url.substring(url.indexOf('#') + 1).split("&"))
        {
            if (pair.startsWith("access_token="))
                token = pair.substring("access_token=".length());
            else if (pair.startsWith("user_id="))
                user = pair.substring("user_id=".length());
        }
        if (token == null || user == null)
            throw new Exception("Failed to parse redirect url " + url);
        return new String[] {token, user};
    }
}
