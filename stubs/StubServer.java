/*
 * Stand-in for the broadcaster's servers, which can't be had here. One server answers every request
 * the app makes, on 127.0.0.1 port 80 (http) and 443 (https), computing each answer from the request
 * and the small data set in stubs/data: the schedule of the day asked for, a show's details, the
 * podcast series list, a series' RSS, a show's playlist for a date, the song playing now, and images.
 * An unknown id gets 404. Runs point the app's host names here with -Djdk.net.hosts.file=stubs/hosts.
 *
 * Run: java stubs/StubServer.java <key store (PKCS12)> <password>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

    private static final String IMAGE_HOST = "http://static.broadcaster.example/gridfs/";
    private static final String MEDIA_HOST = "http://static.broadcaster.example/media/";

    private final Path data;
    private final List<String[]> shows;
    private final List<String[]> series;
    private final List<String[]> episodes;
    private final List<String[]> playlist;

    StubServer(Path data) throws IOException {
        this.data = data;
        shows = read("shows.tsv");
        series = read("series.tsv");
        episodes = read("episodes.tsv");
        playlist = read("playlist.tsv");
    }

    public static void main(String[] args) throws Exception {
        StubServer handler = new StubServer(Path.of("stubs/data"));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", handler);
        http.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        https.start();
        System.out.println("stub server ready");
    }

    private List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/api/schedule/GetTimelineDay")) {
                send(exchange, 200, "application/json", schedule(day(query)));
            } else if (path.equals("/api/_content/getForRadioApp")) {
                String details = showDetails(query.get("guid"));
                send(exchange, details == null ? 404 : 200, "application/json", details == null ? "" : details);
            } else if (path.equals("/feeds/GetRadioPodcastFeeds")) {
                send(exchange, 200, "application/json", seriesList());
            } else if (path.startsWith("/api/loader/playlistforprogram/")) {
                String list = playlist(path.substring(path.lastIndexOf('/') + 1), day(query));
                send(exchange, list == null ? 404 : 200, "application/json", list == null ? "" : list);
            } else if (path.startsWith("/podcast/series/") && path.endsWith(".xml")) {
                String rss = rss(path.substring("/podcast/series/".length(), path.length() - 4));
                send(exchange, rss == null ? 404 : 200, "application/rss+xml", rss == null ? "" : rss);
            } else if (path.equals("/api/Radio/getcontent")) {
                send(exchange, 200, "text/plain", currentSong());
            } else if (path.startsWith("/gridfs/") && knownImage(path.substring("/gridfs/".length()))) {
                byte[] image = Files.readAllBytes(data.resolve("image.png"));
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, image.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(image);
                }
            } else {
                send(exchange, 404, "text/plain", "");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static Calendar day(Map<String, String> query) {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(Integer.parseInt(query.get("year")), Integer.parseInt(query.get("month")) - 1,
                Integer.parseInt(query.get("day")));
        return day;
    }

    /** The day's time "HH:mm" ("24:00" is the next midnight). */
    private static Date at(Calendar day, String time) {
        Calendar result = (Calendar) day.clone();
        result.add(Calendar.MINUTE, Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3)));
        return result.getTime();
    }

    private static String iso(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
    }

    private static String showId(String[] show, Calendar day) {
        return show[0] + "-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime());
    }

    private String schedule(Calendar day) {
        StringBuilder json = new StringBuilder("[");
        for (String[] show : shows) {
            json.append(json.length() > 1 ? "," : "").append("{")
                    .append(field("id", showId(show, day))).append(",")
                    .append(field("radioSeriesId", show[1])).append(",")
                    .append(field("header", show[4])).append(",")
                    .append(field("lead", show[5])).append(",")
                    .append(field("image", show[6])).append(",")
                    .append(field("published", iso(at(day, show[2])))).append(",")
                    .append(field("updated", iso(at(day, show[3])))).append(",")
                    .append(field("primaryCategory", "Raadio 4")).append("}");
        }
        return json.append("]").toString();
    }

    private String showDetails(String id) {
        for (String[] show : shows) {
            if (id != null && id.matches(show[0] + "-\\d{8}")) {
                Calendar day = Calendar.getInstance();
                day.clear();
                day.set(Integer.parseInt(id.substring(id.length() - 8, id.length() - 4)),
                        Integer.parseInt(id.substring(id.length() - 4, id.length() - 2)) - 1,
                        Integer.parseInt(id.substring(id.length() - 2)));
                StringBuilder media = new StringBuilder("[");
                if ("yes".equals(show[7])) {
                    for (String[] episode : episodesOf(show[1])) {
                        media.append(media.length() > 1 ? "," : "").append("{")
                                .append(field("id", episode[1])).append(",")
                                .append(field("podcast", MEDIA_HOST + episode[1] + ".mp3")).append(",")
                                .append(field("source", MEDIA_HOST + episode[1] + ".mp3")).append(",")
                                .append(field("imageUrl", show[6])).append(",")
                                .append(field("caption", episode[2])).append(",")
                                .append(field("lead", episode[3])).append(",")
                                .append(field("type", "audio/mpeg")).append(",")
                                .append("\"duration\":").append(Long.parseLong(episode[5]) * 1000).append("}");
                    }
                }
                return "{" + field("lead", show[5]) + ","
                        + field("body", "<p>" + show[4] + " is on air " + show[2] + "-" + show[3] + ".</p>") + ","
                        + field("image", show[6]) + ","
                        + field("emorPathFromPrimaryCategory", "r4/saated/" + show[1]) + ","
                        + "\"updatedTimestamp\":" + at(day, show[3]).getTime() + ","
                        + "\"mediaFiles\":" + media + "]}";
            }
        }
        return null;
    }

    private String seriesList() {
        StringBuilder json = new StringBuilder("[");
        for (String[] item : series) {
            json.append(json.length() > 1 ? "," : "").append("{")
                    .append(field("radioSeriesId", item[0])).append(",")
                    .append(field("showName", item[1])).append(",")
                    .append(field("imageFileName", IMAGE_HOST + item[2])).append("}");
        }
        return json.append("]").toString();
    }

    private String playlist(String seriesId, Calendar day) {
        for (String[] show : shows) {
            if (show[1].equals(seriesId)) {
                StringBuilder music = new StringBuilder("[");
                for (String[] song : playlist) {
                    if (song[0].equals(seriesId)) {
                        music.append(music.length() > 1 ? "," : "").append("{\"meta\":{")
                                .append(field("performer", song[1])).append(",")
                                .append(field("songName", song[2])).append("},\"info\":{}}");
                    }
                }
                return "[{" + field("endTime", iso(at(day, show[3]))) + ",\"musicList\":" + music + "]}]";
            }
        }
        return null;
    }

    private List<String[]> episodesOf(String seriesId) {
        List<String[]> result = new ArrayList<>();
        for (String[] episode : episodes) {
            if (episode[0].equals(seriesId)) {
                result.add(episode);
            }
        }
        return result;
    }

    private String rss(String seriesId) {
        String[] found = null;
        for (String[] item : series) {
            if (item[0].equals(seriesId)) {
                found = item;
            }
        }
        if (found == null) {
            return null;
        }
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        String now = rfc822.format(new Date());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>")
                .append(element("title", found[1])).append(element("link", "http://broadcaster.example/" + seriesId))
                .append(element("category", "Raadio 4")).append(element("description", found[1] + " podcasts"))
                .append(element("copyright", "Broadcaster")).append(element("language", "et"))
                .append(element("pubDate", now)).append(element("lastBuildDate", now))
                .append(element("docs", "http://blogs.law.harvard.edu/tech/rss"))
                .append(element("managingEditor", "editor@broadcaster.example"))
                .append(element("webMaster", "web@broadcaster.example")).append(element("generator", "stub"));
        for (String[] episode : episodesOf(seriesId)) {
            Date published = new Date(System.currentTimeMillis() - Long.parseLong(episode[4]) * 24 * 3600 * 1000);
            xml.append("<item>").append(element("title", episode[2]))
                    .append(element("link", "http://broadcaster.example/" + episode[1]))
                    .append(element("category", found[1])).append(element("description", episode[3]))
                    .append(element("pubDate", rfc822.format(published))).append(element("guid", episode[1]))
                    .append("<itunes:subtitle>").append(escape(episode[3])).append("</itunes:subtitle>")
                    .append("<enclosure url=\"").append(MEDIA_HOST).append(episode[1]).append(".mp3\" length=\"")
                    .append(episode[6]).append("\" type=\"audio/mpeg\"/></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    /** The song of the show on air now, "performer - song"; empty when nothing plays. */
    private String currentSong() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Date now = new Date();
        for (String[] show : shows) {
            Date start = at(today, show[2]);
            if (!now.before(start) && now.before(at(today, show[3]))) {
                List<String[]> songs = new ArrayList<>();
                for (String[] song : playlist) {
                    if (song[0].equals(show[1])) {
                        songs.add(song);
                    }
                }
                if (songs.isEmpty()) {
                    return "";
                }
                String[] song = songs.get((int) ((now.getTime() - start.getTime()) / 240000 % songs.size()));
                return song[1] + " - " + song[2];
            }
        }
        return "";
    }

    private boolean knownImage(String name) {
        for (String[] show : shows) {
            if (show[6].equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String field(String name, String value) {
        return "\"" + name + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
