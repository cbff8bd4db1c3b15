/*
 * STAND-IN: a small working replacement of the social network's server, which cannot be had
 * here. Plain Java on the JDK's built-in HTTP server, on a free loopback port. It keeps its data
 * in memory, loaded at start from a JSON file of users, friends, communities, posts, messages,
 * albums, photos, videos, audio, documents, notes, topics and polls, and answers every API method
 * that vk.api.Api calls (see Methods), the upload addresses, the long poll and the sign-in page.
 * Run on its own: java stubserver.ApiServer <data.json>; it prints its address.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer
{
    /** An API error: the reply's error_code and error_msg. */
    static class ApiError extends RuntimeException
    {
        final int code;

        ApiError(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    final JSONObject data;
    final long me;
    final String token;
    /** Each user of the data signs in with a token of their own. */
    final Map<String, Long> tokens = new HashMap<String, Long>();
    final Methods methods;
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private HttpServer http;
    String base;

    public ApiServer(JSONObject data) throws JSONException
    {
        this.data = data;
        this.me = data.getLong("me");
        relativeDates(data, System.currentTimeMillis() / 1000);
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
        {
            long uid = users.getJSONObject(i).getLong("id");
            tokens.put("token" + uid + "x" + Long.toHexString(System.nanoTime()), uid);
        }
        // the data's own files, served under /files/ as uploaded ones are
        JSONObject given = data.optJSONObject("files");
        if (given != null)
            for (java.util.Iterator<?> it = given.keys(); it.hasNext(); )
            {
                String name = (String) it.next();
                files.put(name, given.getString(name).getBytes(StandardCharsets.UTF_8));
            }
        this.token = token(me);
        this.methods = new Methods(this);
    }

    /**
     * A date, created or time of zero or less in the data counts back from now, in seconds; a
     * bdate of "today" is today's day and month.
     */
    private static void relativeDates(Object node, long now) throws JSONException
    {
        if (node instanceof JSONArray)
            for (int i = 0; i < ((JSONArray) node).length(); i++)
                relativeDates(((JSONArray) node).get(i), now);
        else if (node instanceof JSONObject)
        {
            JSONObject o = (JSONObject) node;
            for (java.util.Iterator<?> it = o.keys(); it.hasNext(); )
            {
                String k = (String) it.next();
                Object v = o.get(k);
                if ((k.equals("date") || k.equals("created") || k.equals("time")) && v instanceof Number && ((Number) v).longValue() <= 0)
                    o.put(k, now + ((Number) v).longValue());
                else if (k.equals("bdate") && "today".equals(v))
                    o.put(k, new java.text.SimpleDateFormat("d.M").format(new java.util.Date(now * 1000)));
                else
                    relativeDates(v, now);
            }
        }
    }

    public static ApiServer fromFile(String path) throws IOException, JSONException
    {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        return new ApiServer(new JSONObject(text));
    }

    /** Starts on a free loopback port and returns the base address, e.g. http://127.0.0.1:1234/ */
    public String start() throws IOException
    {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/method/", json(this::method));
        http.createContext("/upload/", json(this::upload));
        http.createContext("/files/", this::file);
        http.createContext("/stickers/", this::picture);
        http.createContext("/avatars/", this::picture);
        http.createContext("/audio/", this::tone);
        http.createContext("/poll", json(this::poll));
        http.createContext("/authorize", this::authorize);
        http.createContext("/blank.html", ex -> send(ex, 200, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8)));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return base;
    }

    private interface JsonHandler
    {
        void handle(HttpExchange ex) throws IOException, JSONException;
    }

    private static HttpHandler json(JsonHandler handler)
    {
        return ex -> {
            try
            {
                handler.handle(ex);
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        };
    }

    public void stop()
    {
        http.stop(0);
    }

    public String token()
    {
        return token;
    }

    /** The token of the data's user uid. */
    public String token(long uid)
    {
        for (Map.Entry<String, Long> e : tokens.entrySet())
            if (e.getValue() == uid)
                return e.getKey();
        return null;
    }

    public static void main(String[] args) throws IOException, JSONException
    {
        ApiServer server = fromFile(args[0]);
        System.out.println(server.start());
    }

    // ---- the API methods: /method/{name}?params&access_token=

    private void method(HttpExchange ex) throws IOException, JSONException
    {
        Map<String, String> p = params(ex);
        String name = ex.getRequestURI().getPath().substring("/method/".length());
        JSONObject reply = new JSONObject();
        try
        {
            Long uid = tokens.get(p.get("access_token"));
            if (uid == null)
                throw new ApiError(5, "User authorization failed: invalid access token.");
            Object response;
            synchronized (data)
            {
                methods.me = uid;
                methods.cameOnline(uid);
                response = methods.call(name, new Methods.Params(p));
            }
            reply.put("response", response);
        }
        catch (ApiError e)
        {
            reply.put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()));
        }
        // The data names the server's own pictures as {base}...
        send(ex, 200, "application/json; charset=utf-8", reply.toString().replace("{base}", base).getBytes(StandardCharsets.UTF_8));
    }

    // ---- uploads: /upload/{kind}?album_id=&group_id= takes one multipart file and keeps it

    private void upload(HttpExchange ex) throws IOException, JSONException
    {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String kind = ex.getRequestURI().getPath().substring("/upload/".length());
        byte[][] part = Multipart.file(ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
        JSONObject reply = new JSONObject();
        if (part == null)
            reply.put("error", "no file");
        else
        {
            String fileName = new String(part[0], StandardCharsets.UTF_8);
            String key;
            synchronized (files)
            {
                key = (files.size() + 1) + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
                files.put(key, part[1]);
            }
            String hash = Integer.toHexString(key.hashCode());
            if (kind.equals("doc"))
                reply.put("file", key);
            else if (kind.equals("video"))
                reply.put("video_id", q.get("video_id")).put("size", part[1].length);
            else
            {
                String photo = new JSONArray().put(new JSONObject().put("photo", key)).toString();
                reply.put("server", 1).put("hash", hash);
                if (kind.equals("album"))
                    reply.put("photos_list", photo).put("aid", Long.parseLong(q.get("album_id")));
                else
                    reply.put("photo", photo);
            }
        }
        send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange ex) throws IOException
    {
        byte[] body = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
        if (body == null)
            send(ex, 404, "text/plain", new byte[0]);
        else
            send(ex, 200, "application/octet-stream", body);
    }

    /** A sticker (/stickers/{id}/128b.png) or an avatar (/avatars/{name}): a plain square picture, its colour taken from the address. */
    private void picture(HttpExchange ex) throws IOException
    {
        // Every sticker and avatar address gives a generated one-colour 128 by 128 square instead
        // of a stored picture. The hue comes from the low byte of the path's hash, so the same
        // address always gives the same colour.
        int hash = ex.getRequestURI().getPath().hashCode();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(128, 128, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.getHSBColor((hash & 0xFF) / 255f, 0.6f, 0.9f));
        g.fillRect(0, 0, 128, 128);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    /** /audio/{name}: a second of a tone, as a WAV file, its pitch taken from the address. */
    private void tone(HttpExchange ex) throws IOException
    {
        // Any audio address gives a one-second 8 kHz sine tone instead of a stored track. Its
        // pitch runs from 300 to 799 Hz, because the absolute value of the path hash modulo 500
        // falls in 0 to 499.
        int rate = 8000, hz = 300 + Math.abs(ex.getRequestURI().getPath().hashCode() % 500);
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + 2 * rate).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 2 * rate).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * rate);
        for (int i = 0; i < rate; i++)
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        send(ex, 200, "audio/wav", wav.array());
    }

    // ---- the long poll: /poll?act=a_check&key=&ts=&wait= answers the events after ts

    private void poll(HttpExchange ex) throws IOException, JSONException
    {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        JSONObject reply;
        long uid = methods.pollUser(q.get("key"));
        if (uid == 0)
            reply = new JSONObject().put("failed", 2);
        else
        {
            long ts = Long.parseLong(q.containsKey("ts") ? q.get("ts") : "0");
            long wait = Math.min(Long.parseLong(q.containsKey("wait") ? q.get("wait") : "0"), 25);
            reply = methods.events(uid, ts, wait * 1000);
        }
        send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- the sign-in page: a plain page listing the data's users; choosing one (user_id=)
    // redirects to redirect_uri with that user's token

    private void authorize(HttpExchange ex) throws IOException
    {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String redirect = q.containsKey("redirect_uri") ? q.get("redirect_uri") : base + "blank.html";
        String chosen = q.get("user_id");
        // Choosing a listed user redirects at once with that user's token, with no password and no
        // grant of scope. The real sign-in page asks for a login and password before it redirects.
        if (chosen != null && token(Long.parseLong(chosen)) != null)
        {
            ex.getResponseHeaders().add("Location", redirect + "#access_token=" + token(Long.parseLong(chosen)) + "&expires_in=0&user_id=" + chosen);
            send(ex, 302, "text/html", new byte[0]);
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><h3>Sign in as</h3><ul>");
        try
        {
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++)
            {
                JSONObject u = users.getJSONObject(i);
                page.append("<li><a href=\"/authorize?").append(ex.getRequestURI().getRawQuery()).append("&amp;user_id=").append(u.getLong("id"))
                        .append("\">").append(u.getString("first_name")).append(' ').append(u.getString("last_name")).append("</a></li>");
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        send(ex, 200, "text/html; charset=utf-8", page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- plumbing

    private static Map<String, String> params(HttpExchange ex) throws IOException
    {
        Map<String, String> p = query(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded")))
            p.putAll(query(new String(body, StandardCharsets.UTF_8)));
        return p;
    }

    static Map<String, String> query(String raw)
    {
        Map<String, String> p = new HashMap<String, String>();
        if (raw == null)
            return p;
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            if (pair.length() == 0)
                continue;
            try
            {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return p;
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
        {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }
}
