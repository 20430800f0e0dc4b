/*
 * Stand-in for the news server behind NewsUpdater.NEWS_URL, which cannot be had here. A small HTTP
 * server on port 80 of 127.0.0.1 (stubs/hosts points the server's host name there) that computes
 * every answer from stubs/news-data.json and serves the thumbnails in stubs/thumbs.
 *
 * GET (or POST) /mobileappapi/dalveza?topicIndex=T&<source current-key name>=<key>...: appVersion and
 * cacheVersion, and for each source named in the request, its topic-T items, newest first, under
 * the source's news key, with the source's current key: "<cacheVersion>-<newest item's dateTime>".
 * A sent key of the current cacheVersion gets only the items newer than its time, any other key
 * gets them all.
 */
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class NewsServer {

    public static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));

    /** The data every answer is computed from; a caller may change it while the server runs. */
    public final JSONObject data;
    /** How many news requests have been answered. */
    public volatile int requests;
    private final HttpServer server;

    public NewsServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File(STUBS, "news-data.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/mobileappapi/dalveza", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    send(exchange, 200, "application/json", news(query(exchange), exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.createContext("/thumbs/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final File file = new File(new File(STUBS, "thumbs"), new File(exchange.getRequestURI().getPath()).getName());
                if (file.isFile()) {
                    send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    synchronized String news(Map<String, String> query, String host) throws Exception {
        requests++;
        final int topicIndex = Integer.parseInt(query.get("topicIndex"));
        final JSONObject answer = new JSONObject();
        answer.put("appVersion", data.getInt("appVersion"));
        answer.put("cacheVersion", data.getInt("cacheVersion"));
        final JSONArray sources = data.getJSONArray("sources");
        for (int s = 0; s < sources.length(); s++) {
            final JSONObject source = sources.getJSONObject(s);
            final String keyName = source.getString("currentKey");
            if (!query.containsKey(keyName)) {
                continue;
            }
            final String prefix = data.getInt("cacheVersion") + "-";
            final String sentKey = query.get(keyName);
            final long since = sentKey.startsWith(prefix) ? Long.parseLong(sentKey.substring(prefix.length())) : Long.MIN_VALUE;
            final JSONArray items = topicItems(source.getJSONArray("items"), topicIndex, since, host);
            answer.put(keyName, prefix + (items.length() > 0 ? items.getJSONObject(0).getLong("dateTime") : since));
            answer.put(source.getString("newsJsonKey"), items);
        }
        return answer.toString();
    }

    private static JSONArray topicItems(JSONArray all, int topicIndex, long since, String host) throws Exception {
        final List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("topicIndex") == topicIndex && all.getJSONObject(i).getLong("dateTime") > since) {
                items.add(all.getJSONObject(i));
            }
        }
        items.sort((a, b) -> Long.compare(b.optLong("dateTime"), a.optLong("dateTime")));
        final SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy h:mm a", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("Africa/Kampala"));
        final JSONArray answer = new JSONArray();
        for (JSONObject item : items) {
            final String published = format.format(new Date(item.getLong("dateTime")));
            answer.put(new JSONObject()
                    .put("url", item.getString("url"))
                    .put("updateTime", published)
                    .put("title", item.getString("title"))
                    .put("dateInformation", "Published " + published)
                    .put("description", item.getString("description"))
                    .put("dateTime", item.getLong("dateTime"))
                    .put("thumbNailUrl", item.optString("thumbnail").isEmpty() ? "" : "http://" + host + "/thumbs/" + item.getString("thumbnail"))
                    .put("newsItem", item.getString("newsItem"))
                    .put("authorInformation", "By " + item.getString("author")));
        }
        return answer;
    }

    private static Map<String, String> query(HttpExchange exchange) throws Exception {
        final Map<String, String> query = new HashMap<String, String>();
        // A POST may carry its form in the body too.
        final String raw = exchange.getRequestURI().getRawQuery() + "&" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : raw.split("&")) {
            final int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
