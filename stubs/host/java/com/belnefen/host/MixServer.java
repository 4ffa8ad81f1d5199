/*
 * Runs one HTTP server on a free loopback port; answer routes each request by path to the sign-in
 * calls, to raw files under the data folder, or to JSON replies built from the mix folders. Play
 * tokens, per-token track counts, play counts, request-token PINs, access tokens, reports and
 * statuses all live in the server's fields, and answer is synchronized, so these are updated one
 * request at a time. For a token and mix, play resets the count of tracks handed out and next
 * continues from it.
 */
package com.belnefen.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the two web services of the streaming mode, which can't be had here: the
 * mix-streaming JSON API (play tokens, mix-set search, mixes, and per token play, next, next_mix,
 * tracks_played and report) and the artist-info API (method=artist.getinfo). One local HTTP server
 * answers both from a folder of data: each folder under mixes/ is a mix (id = its place in name
 * order, from 1), its audio files in name order are the tracks (named by their tags) and its
 * mix.properties holds name, description, tags, owner, likes and nsfw; cover.png and owner.png are
 * its images. artists/ holds the bio (name.txt) and image (name.png) of each artist. Every file is
 * served under /files/. It also stands in for the micro-blogging service that TwitterActivity posts
 * to: the OAuth request token, the authorisation page (which shows the PIN), the access token for
 * that PIN, and status updates from a token it issued, kept in statuses. The app is pointed at it
 * by the preference belnefen_server_host.
 */
public final class MixServer {
    private static final Pattern SET = Pattern.compile("/sets/([^/]+)/(play|next|next_mix|tracks_played|report)\\.json");
    private static final Pattern MIX_SET = Pattern.compile("/mix_sets/([^:/]+):([^/]*)\\.json");
    private static final Pattern MIX = Pattern.compile("/mixes/(\\d+)\\.json");

    private final File folder;
    private final File[] mixes;
    private final HttpServer server;
    private int tokens;
    /** Per play token and mix id, how many of the mix's tracks have been handed out. */
    private final Map<String, Integer> handedOut = new HashMap<String, Integer>();
    private final Map<Integer, Integer> plays = new HashMap<Integer, Integer>();
    /** The reports received, as "token mix_id track_id". */
    public final List<String> reports = new ArrayList<String>();
    /** Sign-in: the PIN of each request token, and the access tokens given out. */
    private final Map<String, String> pins = new HashMap<String, String>();
    private final List<String> accessTokens = new ArrayList<String>();
    /** The statuses posted. */
    public final List<String> statuses = new ArrayList<String>();

    public MixServer(File folder) throws IOException {
        this.folder = folder;
        File[] found = new File(folder, "mixes").listFiles(File::isDirectory);
        mixes = found == null ? new File[0] : found;
        Arrays.sort(mixes);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The host and port to give the app as belnefen_server_host. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        form(exchange.getRequestURI().getRawQuery(), query);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        byte[] body;
        int status = 200;
        try {
            if (path.startsWith("/oauth/") || path.startsWith("/1.1/")) {
                body = signIn(exchange, path, query);
                if (body == null) {
                    status = 401;
                    // Any path under these prefixes that isn't one of the handled calls also gets
                    // this 401 reply here, whereas the real service answers an unknown endpoint
                    // with a not-found error.
                    body = "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}".getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.startsWith("/files/")) {
                File file = new File(folder, path.substring("/files/".length()));
                if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                    throw new IOException("no such file");
                }
                body = Files.readAllBytes(file.toPath());
            } else {
                body = json(path, query, base).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 404;
            body = ("{\"errors\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The sign-in and status calls; null when the token or PIN isn't one this server gave. */
    private byte[] signIn(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        Map<String, String> oauth = new HashMap<String, String>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
        while (m.find()) {
            oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), oauth);
        String token = oauth.get("oauth_token");
        String reply;
        if (path.equals("/oauth/request_token")) {
            String requestToken = "request" + (pins.size() + 1);
            pins.put(requestToken, String.valueOf(1000000 + new java.util.Random().nextInt(9000000)));
            reply = "oauth_token=" + requestToken + "&oauth_token_secret=secret" + requestToken + "&oauth_callback_confirmed=true";
        } else if (path.equals("/oauth/authorize")) {
            String pin = pins.get(query.get("oauth_token"));
            reply = pin == null ? null : "<html><body>PIN <code>" + pin + "</code></body></html>";
        } else if (path.equals("/oauth/access_token")) {
            if (token == null || !String.valueOf(pins.remove(token)).equals(oauth.get("oauth_verifier"))) {
                return null;
            }
            String access = "7-access" + (accessTokens.size() + 1);
            accessTokens.add(access);
            reply = "oauth_token=" + access + "&oauth_token_secret=secret" + access + "&user_id=7&screen_name=listener";
        } else if (path.equals("/1.1/statuses/update.json") && accessTokens.contains(token)) {
            String text = oauth.get("status");
            statuses.add(text);
            reply = new JSONObject().put("id", statuses.size()).put("text", text)
                    .put("user", new JSONObject().put("id", 7).put("screen_name", "listener")).toString();
        } else {
            return null;
        }
        return reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
    }

    /** Adds the name=value pairs of a query string or form body, decoded. */
    private static void form(String raw, Map<String, String> into) throws IOException {
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private JSONObject json(String path, Map<String, String> query, String base) throws Exception {
        JSONObject reply = new JSONObject();
        Matcher m;
        if (path.equals("/sets/new.json")) {
            reply.put("play_token", String.valueOf(++tokens));
        } else if ((m = MIX_SET.matcher(path)).matches()) {
            JSONArray found = new JSONArray();
            for (int id : search(m.group(1), m.group(2))) {
                found.put(mix(id, base));
            }
            reply.put("mixes", found).put("smart_id", m.group(1) + ":" + m.group(2));
        } else if ((m = MIX.matcher(path)).matches()) {
            reply.put("mix", mix(Integer.parseInt(m.group(1)), base));
        } else if ((m = SET.matcher(path)).matches()) {
            int mixId = Integer.parseInt(query.get("mix_id"));
            String key = m.group(1) + " " + mixId;
            List<File> tracks = tracks(mixId);
            int given = handedOut.containsKey(key) ? handedOut.get(key) : 0;
            String action = m.group(2);
            if (action.equals("play") || action.equals("next")) {
                if (action.equals("play")) {
                    given = 0;
                    plays.put(mixId, plays.containsKey(mixId) ? plays.get(mixId) + 1 : 1);
                }
                JSONObject set = new JSONObject().put("at_end", given >= tracks.size());
                if (given < tracks.size()) {
                    set.put("track", track(mixId, given, base));
                    handedOut.put(key, given + 1);
                }
                reply.put("set", set);
            } else if (action.equals("next_mix")) {
                String[] smart = query.get("smart_id").split(":", 2);
                List<Integer> set = search(smart[0], smart[1]);
                int at = set.indexOf(mixId);
                if (at >= 0 && at + 1 < set.size()) {
                    reply.put("next_mix", mix(set.get(at + 1), base));
                } else {
                    reply.put("notices", "no mix follows in this set");
                }
            } else if (action.equals("tracks_played")) {
                // The tracks before the one now playing, which the app puts first itself.
                JSONArray played = new JSONArray();
                for (int i = 0; i < given - 1; i++) {
                    played.put(track(mixId, i, base));
                }
                reply.put("tracks", played);
            } else {
                reports.add(m.group(1) + " " + mixId + " " + query.get("track_id"));
                reply.put("status", "200 OK");
            }
        } else if (path.equals("/2.0/") && "artist.getinfo".equals(query.get("method"))) {
            String name = query.get("artist");
            File bio = new File(folder, "artists/" + name + ".txt");
            if (!bio.isFile()) {
                return reply.put("error", 6).put("message", "The artist you supplied could not be found");
            }
            JSONArray images = new JSONArray().put(new JSONObject().put("size", "extralarge")
                    .put("#text", new File(folder, "artists/" + name + ".png").isFile() ? base + "/files/artists/" + name + ".png" : ""));
            reply.put("artist", new JSONObject().put("name", name).put("image", images)
                    .put("bio", new JSONObject().put("summary", new String(Files.readAllBytes(bio.toPath()), StandardCharsets.UTF_8).trim())));
        } else {
            throw new IOException("no such request: " + path);
        }
        return reply;
    }

    /** The ids of the mixes in a set: all of them, or those whose name or tags hold the value. */
    private List<Integer> search(String type, String value) throws IOException {
        List<Integer> ids = new ArrayList<Integer>();
        for (int id = 1; id <= mixes.length; id++) {
            Properties p = properties(id);
            String text = (p.getProperty("name", "") + "," + p.getProperty("tags", "")).toLowerCase(Locale.ROOT);
            if (type.equals("all") || text.contains(value.toLowerCase(Locale.ROOT))) {
                ids.add(id);
            }
        }
        return ids;
    }

    private Properties properties(int id) throws IOException {
        Properties p = new Properties();
        File file = new File(mixes[id - 1], "mix.properties");
        if (file.isFile()) {
            FileReader in = new FileReader(file);
            p.load(in);
            in.close();
        }
        return p;
    }

    private List<File> tracks(int id) {
        File[] files = mixes[id - 1].listFiles((dir, name) -> name.matches("(?i).*\\.(wav|mp3|flac|ogg|m4a)"));
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private String url(String base, File file) {
        return base + "/files/" + folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private JSONObject mix(int id, String base) throws Exception {
        Properties p = properties(id);
        File dir = mixes[id - 1];
        int seconds = 0;
        for (File track : tracks(id)) {
            seconds += AudioFileIO.read(track).getAudioHeader().getTrackLength();
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String owner = p.getProperty("owner", "");
        return new JSONObject().put("id", id).put("name", p.getProperty("name", dir.getName()))
                .put("description", p.getProperty("description", "")).put("tag_list_cache", p.getProperty("tags", ""))
                .put("nsfw", Boolean.parseBoolean(p.getProperty("nsfw", "false"))).put("duration", seconds)
                .put("tracks_count", tracks(id).size()).put("likes_count", Integer.parseInt(p.getProperty("likes", "0")))
                .put("plays_count", plays.containsKey(id) ? plays.get(id) : 0)
                .put("first_published_at", iso.format(new Date(dir.lastModified())))
                .put("restful_url", base + "/mixes/" + id)
                .put("cover_urls", new JSONObject().put("sq250", url(base, new File(dir, "cover.png")))
                        .put("max200", url(base, new File(dir, "cover.png"))))
                .put("user", new JSONObject().put("login", owner).put("slug", owner.toLowerCase(Locale.ROOT))
                        .put("avatar_urls", new JSONObject().put("max200", url(base, new File(dir, "owner.png")))));
    }

    private JSONObject track(int mixId, int index, String base) throws Exception {
        File file = tracks(mixId).get(index);
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTag();
        String title = tag == null ? "" : tag.getFirst(FieldKey.TITLE);
        return new JSONObject().put("id", mixId * 1000 + index + 1)
                .put("name", title.isEmpty() ? file.getName() : title)
                .put("performer", tag == null ? "" : tag.getFirst(FieldKey.ARTIST))
                .put("release_name", tag == null ? "" : tag.getFirst(FieldKey.ALBUM))
                .put("url", url(base, file));
    }
}
