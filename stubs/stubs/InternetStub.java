/*
 * Stand-in for the internet (test and start class path only). One HTTP server on 127.0.0.1 (an
 * ephemeral port) does the work of the outside services the app calls, searching the songs of
 * internet-catalogue.txt for real:
 * - itunes.apple.com /search (iTunes Search API, queried by utils.ITS),
 * - is1-ssl.mzstatic.com: the cover images those results list (a PNG drawn per album),
 * - api.musixmatch.com /ws/1.1/track.search and track.lyrics.get (lyrics.MusixMatch),
 * - api.genius.com /search and the genius.com song pages (lyrics.Genius).
 * start() starts the server and routes the app's http(s) requests for these hosts to it through a
 * URLStreamHandlerFactory, keeping the URLs as the app writes them (host, path and query reach the
 * server as /HOST/PATH?QUERY). Other hosts, and all hosts after setRouted(false), go the ordinary
 * way: on a machine with no internet their names are unknown.
 * Use: InternetStub.start() (e.g. in a test's @Before; idempotent), InternetStub.setRouted(false|true).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class InternetStub {
    private static final List<String> HOSTS = Arrays.asList("itunes.apple.com", "is1-ssl.mzstatic.com",
            "api.musixmatch.com", "api.genius.com", "genius.com");

    // The factory is global to the JVM, while Robolectric may load this class once per sandbox:
    // the port and the route switch are kept in system properties so every copy shares them.
    private static final String PORT = "stubs.internet.port", ROUTED = "stubs.internet.routed";

    private static final List<Song> songs = new ArrayList<>();

    private InternetStub() {
    }

    /**
     * Starts the server (once per JVM), installs the route and turns it on.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty(PORT) == null) {
            loadCatalogue();
            final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", InternetStub::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "internet-stub");
                t.setDaemon(true);
                return t;
            }));
            // started from a daemon thread, so its dispatcher thread is a daemon too
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            final Map<String, URL> defaults = new HashMap<>();
            defaults.put("http", new URL("http://localhost/"));
            defaults.put("https", new URL("https://localhost/"));
            URL.setURLStreamHandlerFactory(protocol -> defaults.containsKey(protocol) ? new Route(defaults, protocol) : null);
            System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        }
        setRouted(true);
    }

    /**
     * false: the app's requests go to the real hosts (unknown here, so the app has no connection).
     */
    public static void setRouted(boolean routed) {
        System.setProperty(ROUTED, String.valueOf(routed));
    }

    private static class Route extends URLStreamHandler {
        private final Map<String, URL> defaults;
        private final String protocol;

        Route(Map<String, URL> defaults, String protocol) {
            this.defaults = defaults;
            this.protocol = protocol;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            if (Boolean.getBoolean(ROUTED) && HOSTS.contains(u.getHost().toLowerCase())) {
                // A URL made in the context of a default URL takes the JDK's own handler.
                URL local = new URL(defaults.get("http"), "http://127.0.0.1:" + System.getProperty(PORT) + "/"
                        + u.getHost().toLowerCase() + u.getFile());
                return local.openConnection(Proxy.NO_PROXY);
            }
            return new URL(defaults.get(u.getProtocol()), u.toExternalForm()).openConnection();
        }

        @Override
        protected int getDefaultPort() {
            return protocol.equals("https") ? 443 : 80;
        }
    }

    private static class Song {
        int id;
        String title, artist, album, genre, lyrics = "";
        List<String> services = new ArrayList<>();

        int albumId() {
            for (Song song : songs) {
                if (song.album.equals(album) && song.artist.equals(artist)) {
                    return song.id;
                }
            }
            return id;
        }

        String coverUrl() {
            return "https://is1-ssl.mzstatic.com/image/thumb/Music/stub/" + albumId() + "/100x100bb.png";
        }

        String pageUrl() {
            return "https://genius.com/" + (artist + " " + title).replaceAll("[^A-Za-z0-9]+", "-") + "-lyrics";
        }
    }

    private static void loadCatalogue() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                InternetStub.class.getResourceAsStream("internet-catalogue.txt"), StandardCharsets.UTF_8));
        Song song = null;
        StringBuilder lyrics = null;
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.equals("----")) {
                song = new Song();
                song.id = 1000 + songs.size();
                songs.add(song);
                lyrics = null;
            } else if (song == null || line.startsWith("#") && lyrics == null) {
                continue;
            } else if (lyrics != null) {
                lyrics.append(lyrics.length() > 0 ? "\n" : "").append(line);
                song.lyrics = lyrics.toString().trim();
            } else if (line.equals("lyrics:")) {
                lyrics = new StringBuilder();
            } else if (line.contains(": ")) {
                String key = line.substring(0, line.indexOf(": ")), value = line.substring(line.indexOf(": ") + 2);
                switch (key) {
                    case "title": song.title = value; break;
                    case "artist": song.artist = value; break;
                    case "album": song.album = value; break;
                    case "genre": song.genre = value; break;
                    case "services": song.services = Arrays.asList(value.split(" ")); break;
                }
            }
        }
        reader.close();
    }

    // ---- the server ----

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            int slash = path.indexOf('/', 1);
            String host = slash > 0 ? path.substring(1, slash) : path.substring(1);
            String rest = slash > 0 ? path.substring(slash) : "/";
            // The query string is read without checking any apikey or access token in it, whereas
            // the real Musixmatch and Genius APIs reject requests that lack a valid key.
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (host.equals("itunes.apple.com") && rest.equals("/search")) {
                send(exchange, 200, "application/json", iTunesSearch(query).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("is1-ssl.mzstatic.com") && rest.matches("/image/thumb/Music/stub/\\d+/\\d+x\\d+bb\\.png")) {
                byte[] cover = cover(Integer.parseInt(rest.split("/")[5]));
                send(exchange, cover == null ? 404 : 200, "image/png", cover == null ? new byte[0] : cover);
            } else if (host.equals("api.musixmatch.com") && rest.equals("/ws/1.1/track.search")) {
                send(exchange, 200, "application/json", musixMatchSearch(query).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("api.musixmatch.com") && rest.equals("/ws/1.1/track.lyrics.get")) {
                send(exchange, 200, "application/json", musixMatchLyrics(query).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("api.genius.com") && rest.equals("/search")) {
                send(exchange, 200, "application/json", geniusSearch(query).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("genius.com")) {
                String page = geniusPage("https://genius.com" + rest);
                send(exchange, page == null ? 404 : 200, "text/html; charset=utf-8",
                        (page == null ? "<html><body>Page not found</body></html>" : page).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String iTunesSearch(Map<String, String> query) {
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 50;
        StringBuilder results = new StringBuilder();
        int count = 0;
        for (Song song : songs) {
            if (count < limit && song.services.contains("itunes") && query.get("term") != null
                    && matches(query.get("term"), song.title + " " + song.artist + " " + song.album)) {
                results.append(count++ > 0 ? "," : "").append("{\"artistName\":").append(JSONObject.quote(song.artist)).append(",\"collectionName\":").append(JSONObject.quote(song.album))
                        .append(",\"trackName\":").append(JSONObject.quote(song.title)).append(",\"artworkUrl100\":").append(JSONObject.quote(song.coverUrl()))
                        .append(",\"primaryGenreName\":").append(JSONObject.quote(song.genre)).append("}");
            }
        }
        // Only a results array with five fields per track is returned; the real iTunes Search API
        // also returns resultCount and many more fields for each result.
        return "{\"results\":[" + results + "]}";
    }

    private static String musixMatchSearch(Map<String, String> query) {
        boolean hasLyrics = "1".equals(query.get("f_has_lyrics"));
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (Song song : songs) {
            if (song.services.contains("musixmatch") && (!hasLyrics || !song.lyrics.isEmpty())
                    && matches(query.get("q_track"), song.title) && matches(query.get("q_artist"), song.artist)) {
                list.append(count++ > 0 ? "," : "").append("{\"track\":{\"track_id\":").append(song.id)
                        .append(",\"track_name\":").append(JSONObject.quote(song.title)).append("}}");
            }
        }
        return musixMatchMessage(200, "{\"track_list\":[" + list + "]}");
    }

    private static String musixMatchLyrics(Map<String, String> query) {
        for (Song song : songs) {
            if (String.valueOf(song.id).equals(query.get("track_id")) && song.services.contains("musixmatch") && !song.lyrics.isEmpty()) {
                return musixMatchMessage(200, "{\"lyrics\":{\"lyrics_body\":" + JSONObject.quote(song.lyrics) + "}}");
            }
        }
        return musixMatchMessage(404, "[]");
    }

    private static String musixMatchMessage(int status, String body) {
        return "{\"message\":{\"header\":{\"status_code\":" + status + "},\"body\":" + body + "}}";
    }

    private static String geniusSearch(Map<String, String> query) {
        StringBuilder hits = new StringBuilder();
        int count = 0;
        for (Song song : songs) {
            if (song.services.contains("genius") && query.get("q") != null && matches(query.get("q"), song.title + " " + song.artist)) {
                hits.append(count++ > 0 ? "," : "").append("{\"result\":{\"full_title\":").append(JSONObject.quote(song.title + " by " + song.artist))
                        .append(",\"lyrics_state\":\"").append(song.lyrics.isEmpty() ? "unreleased" : "complete")
                        .append("\",\"url\":").append(JSONObject.quote(song.pageUrl())).append("}}");
            }
        }
        // Only response.hits is returned; real Genius API replies also carry a meta object holding
        // the status.
        return "{\"response\":{\"hits\":[" + hits + "]}}";
    }

    /**
     * A song page as Genius served it: the lyrics in a div of class "lyrics", lines split by br,
     * some lines inside annotation links.
     */
    private static String geniusPage(String url) {
        for (Song song : songs) {
            if (song.services.contains("genius") && song.pageUrl().equals(url)) {
                StringBuilder lyrics = new StringBuilder();
                String[] lines = song.lyrics.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    String line = html(lines[i]);
                    if (i % 3 == 1) {
                        line = "<a href=\"/" + (song.id * 10 + i) + "/" + song.pageUrl().substring(19) + "\" class=\"referent\">" + line + "</a>";
                    }
                    lyrics.append(i > 0 ? "<br>" : "").append(line);
                }
                return "<!DOCTYPE html>\n<html>\n<head><title>" + html(song.artist + " - " + song.title) + " Lyrics | Genius Lyrics</title></head>\n"
                        + "<body>\n<div class=\"header\"><h1>" + html(song.title) + "</h1><h2><a href=\"/artists/"
                        + song.artist.replace(' ', '-') + "\">" + html(song.artist) + "</a></h2></div>\n"
                        + "<div class=\"song_body\"><div class=\"lyrics\"><!--sse--><p>" + lyrics + "</p><!--/sse--></div></div>\n"
                        + "<div class=\"footer\">About \"" + html(song.title) + "\"</div>\n</body>\n</html>\n";
            }
        }
        return null;
    }

    /**
     * The cover of the album whose first song has this id, drawn in a colour of its own.
     */
    private static byte[] cover(int albumId) throws IOException {
        for (Song song : songs) {
            if (song.id == albumId && song.albumId() == albumId) {
                int rgb = (song.album + song.artist).hashCode() & 0xffffff;
                BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(rgb));
                g.fillRect(0, 0, 100, 100);
                g.setColor(new Color(~rgb & 0xffffff));
                g.fillOval(25, 25, 50, 50);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                return out.toByteArray();
            }
        }
        return null;
    }

    /**
     * Every word of the query is a word of the text, ignoring case. An absent query matches all.
     */
    private static boolean matches(String query, String text) {
        if (query == null) {
            return true;
        }
        List<String> words = Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+"));
        for (String word : query.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty() && !words.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
