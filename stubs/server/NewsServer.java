/*
 * Replacement for the app's servers (portal.example and the other hosts the code names), which
 * cannot be had: a plain JDK HTTP server on a loopback port. The app's URL constants stay; the
 * start command and the tests point the JVM's http.proxyHost/http.proxyPort at this server, so
 * every request for those hosts arrives here with its absolute URL. State is kept in memory and
 * seeded from seed.json beside this file; each answer is computed from that state in the shape
 * the app's parsers read: {code, httpStatusCode, msg, data}.
 */
package server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class NewsServer {

    /** Items per page of every paged list. */
    static final int PER_PAGE = 10;

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer http;
    final Map<String, Object> data;
    /** The paths of each area of the app, tried in turn after the home screen's own. */
    final List<Area> areas = new ArrayList<>();
    /** Who upvoted which hotline item: item id -> client keys. */
    private final Map<Integer, Set<String>> trailUpvotes = new HashMap<>();
    /** The subscription accounts of each caller: user id (client key for a guest) -> account ids. */
    final Map<String, Set<Integer>> subscriptions = new HashMap<>();
    /** Who liked and who disliked which news comment: comment id -> client keys. */
    final Map<Integer, Set<String>> newsCommentDings = new HashMap<>();
    final Map<Integer, Set<String>> newsCommentCais = new HashMap<>();
    /** Who liked which hotline reply and which life reply: reply id -> client keys. */
    final Map<Integer, Set<String>> trailCommentDings = new HashMap<>();
    final Map<Integer, Set<String>> askCommentDings = new HashMap<>();
    /** Access tokens handed out at login: token -> user. */
    final Map<String, Map<String, Object>> sessions = new HashMap<>();
    /** Files received (multipart uploads), served back under /uploads/: path -> bytes. */
    final Map<String, byte[]> uploads = new java.util.concurrent.ConcurrentHashMap<>();
    /** Every request line received, for tests that check what the app sent. */
    public final List<String> requests = new ArrayList<>();
    /** The SMS code kept for each mobile (no SMS is sent): tests read the code here. */
    public final Map<String, String> smsCodes = new HashMap<>();

    private NewsServer(HttpServer http, Map<String, Object> data) {
        this.http = http;
        this.data = data;
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one), seeded from seed.json. */
    @SuppressWarnings("unchecked")
    public static NewsServer start(int port) throws IOException {
        File seed = new File(System.getProperty("news.server.seed", "stubs/server/seed.json"));
        Map<String, Object> data = JSON.readValue(seed, Map.class);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        NewsServer server = new NewsServer(http, data);
        server.areas.add(new QTrailCommentArea(server));
        server.areas.add(new QAskArea(server));
        server.areas.add(new QTrailDetailArea(server));
        server.areas.add(new ChannelsArea(server));
        server.areas.add(new AccountArea(server));
        server.areas.add(new NewsDetailArea(server));
        server.areas.add(new UserArea(server));
        QArea q = new QArea(server);
        server.areas.add(new QAccountArea(server, q));
        server.areas.add(new QNewsArea(server));
        server.areas.add(new QDaemonArea(server));
        server.areas.add(q);
        server.areas.add(new WebArea(server));
        server.areas.add(new HotlineLifeArea(server));
        server.areas.add(new QTrailArea(server));
        server.areas.add(new QProfileArea(server));
        server.areas.add(new QLifeArea(server));
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        NewsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("news server on 127.0.0.1:" + server.getPort());
    }

    // ---- request handling ----

    /** The paths of one area of the app: answers a call, or null when the path is not the area's. */
    interface Area {
        Object route(Call c) throws Exception;
    }

    /** An answer that is not JSON: a web page or a file. */
    static class Raw {
        final String type;
        final byte[] body;

        Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    /** One request: method, path below the API base, parameters and the caller's key. */
    static class Call {
        String method;
        String path;
        Map<String, String> params = new HashMap<>();
        /** The key of the caller's marks: "uid" + its user's id when signed in, else its token or User-Agent. */
        String client;
        String token;
        /** The Authorization header (the other version's calls sign in with Basic). */
        String authorization;
        /** The AES key a secure call (SecurityUtils.securityPass) sends for encrypting its answer. */
        byte[] securityKey;
        /** The file parts of a multipart body: name -> bytes. */
        Map<String, byte[]> files = new HashMap<>();
        /** The Cookie header, and the session cookie to set with the answer (the other version's login). */
        String cookie;
        String setCookie;

        int intParam(String name, int def) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (Exception e) {
                return def;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String rawPath = exchange.getRequestURI().getRawPath();
            synchronized (requests) {
                requests.add(call.method + " " + exchange.getRequestURI());
            }
            call.path = rawPath.replaceFirst("^/news/api3/(portal/)?", "");
            readParams(exchange.getRequestURI().getRawQuery(), call.params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                readParams(new String(body, StandardCharsets.UTF_8), call.params);
            } else if (body.length > 0 && type.startsWith("application/json")) {
                Map<?, ?> json = JSON.readValue(body, Map.class);
                for (Map.Entry<?, ?> e : json.entrySet()) {
                    call.params.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            } else if (body.length > 0 && type.startsWith("multipart/form-data")) {
                readParts(body, type.substring(type.indexOf("boundary=") + 9), call);
            } else if (body.length > 0 && type.startsWith("image/")) {
                call.files.put("body", body);
            }
            String key = exchange.getRequestHeaders().getFirst("X-Wan-Security-Key");
            if (key != null) {
                call.securityKey = Base64.getDecoder().decode(key);
            }
            if (rawPath.startsWith("/uploads/")) {
                replyImage(exchange, rawPath, uploads.get(rawPath.replaceAll(
                        "/[.]+(.+?)t\\d+(x\\d+)?(m?([nafs](\\d+)?)?)?[.](\\w+)$", "/$1.$6").substring("/uploads/".length())));
                return;
            }
            call.token = exchange.getRequestHeaders().getFirst("X-Wan-Access-Token");
            call.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Map<String, Object> user = user(call);
            call.client = user != null ? "uid" + user.get("uid")
                    : call.token != null ? call.token : String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent"));
            Object answer = route(call);
            if (call.setCookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", call.setCookie);
            }
            if (answer == null) {
                reply(exchange, 404, envelope(404, "not found", null));
            } else {
                reply(exchange, 200, answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, envelope(500, String.valueOf(e), null));
        }
    }

    private Object route(Call c) throws Exception {
        Matcher m;
        if (c.path.equals("common/united/startup")) {
            return ok(startup(c));
        } else if (c.path.equals("common/appversion")) {
            return ok(data.get("app_version"));
        } else if (c.path.equals("common/ads")) {
            Map<String, Object> ads = new LinkedHashMap<>();
            ads.put("code", 0);
            ads.put("data", list("ads"));
            return ads;
        } else if (c.path.equals("news/hotnews")) {
            return ok(list("hot_labels"));
        } else if (c.path.equals("ask/labels")) {
            return ok(data.get("ask_labels"));
        } else if (c.path.equals("common/housestats")) {
            return ok(null);
        } else if ((m = match("news/(?:categories/([a-z0-9_]+)|(headline|subscribe))", c.path)) != null) {
            return ok(newsPage(c, m.group(1) != null ? m.group(1) : m.group(2), c.intParam("page", 1)));
        } else if (c.path.equals("trail/v3/homepage")) {
            return ok(hotlinePage(c.intParam("trailtype", 997), c.intParam("page", 1)));
        } else if ((m = match("trail/(\\d+)/upvote", c.path)) != null) {
            return upvote(Integer.parseInt(m.group(1)), c.client);
        } else if (c.path.equals("ask/homepage")) {
            return ok(lifePage(c.params.get("categoryid"), c.intParam("page", 1)));
        } else if (c.path.equals("service/getqcludesign/times")
                || c.path.equals("service/getqcludesign/single")) {
            return videoSign(c);
        } else if (c.path.equals("common/weather")) {
            Object days = ((Map<?, ?>) data.get("weather")).get(c.params.get("areaid"));
            if (days == null) {
                return envelope(1, "没有这个城市的天气", null);
            }
            Map<String, Object> forecast = new LinkedHashMap<>();
            forecast.put("f0", new java.text.SimpleDateFormat("yyyyMMddHHmm").format(new java.util.Date()));
            forecast.put("f1", days);
            Map<String, Object> weather = new LinkedHashMap<>();
            weather.put("f", forecast);
            return ok(weather);
        } else if (c.path.equals("tongcheng/homepage")) {
            Map<String, Object> page = page(list("local"), c.intParam("page", 1));
            page.put("options_list", data.get("local_options"));
            return ok(page);
        }
        for (Area area : areas) {
            Object answer = area.route(c);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    // ---- the jobs ----

    private Map<String, Object> startup(Call c) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("trail_comment_ding", marked(trailCommentDings, c.client));
        d.put("trail_ding", marked(trailUpvotes, c.client));
        d.put("news_comment_cai", marked(newsCommentCais, c.client));
        d.put("news_comment_ding", marked(newsCommentDings, c.client));
        d.put("ask_comment_ding", marked(askCommentDings, c.client));
        Map<String, Object> jifen = new LinkedHashMap<>();
        jifen.put("jifen_off", true);
        jifen.put("jifen_url", "");
        d.put("jifen", jifen);
        d.put("need_login", "0");
        d.put("short_video", "1");
        d.put("hot_entrance", "1");
        d.put("bdad_link", "");
        return d;
    }

    /** The ids that the client has marked (liked, upvoted ...). */
    private static List<Integer> marked(Map<Integer, Set<String>> marks, String client) {
        List<Integer> ids = new ArrayList<>();
        synchronized (marks) {
            for (Map.Entry<Integer, Set<String>> e : marks.entrySet()) {
                if (e.getValue().contains(client)) {
                    ids.add(e.getKey());
                }
            }
        }
        return ids;
    }

    private Map<String, Object> newsPage(Call c, String alias, int page) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : list("news")) {
            Object channels = item.get("channels");
            if (channels instanceof List && ((List<?>) channels).contains(alias)) {
                items.add(listed(item));
            }
        }
        items.sort(Comparator.comparing((Map<String, Object> i) -> (Integer) i.get("published_at")).reversed());
        Map<String, Object> result = page(items, page);
        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put("slider", "headline".equals(alias) ? list("slider") : new ArrayList<>());
        extras.put("tab", "headline".equals(alias) ? list("tabs") : new ArrayList<>());
        if ("subscribe".equals(alias)) {
            List<Map<String, Object>> accounts = new ArrayList<>();
            for (Map<String, Object> account : list("dingyue")) {
                Map<String, Object> copy = new LinkedHashMap<>(account);
                synchronized (subscriptions) {
                    copy.put("is_sub", subscribed(c).contains(account.get("id")) ? 1 : 0);
                }
                accounts.add(copy);
            }
            extras.put("subscriberecommends", accounts);
            extras.put("newsrecommends", newsPage(c, "headline", 1).get("data"));
        }
        result.put("extras", extras);
        return result;
    }

    /** A news item as the lists show it: without its channels, its comments counted from news_comments. */
    Map<String, Object> listed(Map<String, Object> item) {
        Map<String, Object> copy = new LinkedHashMap<>(item);
        copy.remove("channels");
        int comments = 0;
        synchronized (data) {
            for (Map<String, Object> comment : list("news_comments")) {
                comments += comment.get("news_id").equals(item.get("id")) ? 1 : 0;
            }
        }
        copy.put("comment_amount", comments);
        copy.put("comment_amount_label", String.valueOf(comments));
        return copy;
    }

    private Map<String, Object> hotlinePage(int trailType, int page) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : list("hotline")) {
            int type = (Integer) item.get("trailtype");
            boolean video = item.containsKey("short_video");
            if (trailType == 997 || trailType == 1000 || (trailType == 998 && video) || trailType == type) {
                Map<String, Object> copy = new LinkedHashMap<>(item);
                copy.remove("trailtype");
                copy.put("good_amount", (Integer) item.get("good_amount") + upvotes((Integer) item.get("id")));
                items.add(copy);
            }
        }
        String order = trailType == 1000 ? "good_amount" : "time";
        items.sort(Comparator.comparing((Map<String, Object> i) -> (Integer) i.get(order)).reversed());
        Map<String, Object> result = page(items, page);
        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put("today_topic", list("hotline_topics"));
        result.put("extras", extras);
        return result;
    }

    int upvotes(int id) {
        synchronized (trailUpvotes) {
            Set<String> who = trailUpvotes.get(id);
            return who == null ? 0 : who.size();
        }
    }

    private Object upvote(int id, String client) {
        boolean known = false;
        for (Map<String, Object> item : list("hotline")) {
            known |= item.get("id").equals(id);
        }
        if (!known) {
            return envelope(1, "爆料不存在", null);
        }
        boolean added;
        synchronized (trailUpvotes) {
            added = trailUpvotes.computeIfAbsent(id, k -> new HashSet<>()).add(client);
        }
        return added ? ok(null) : envelope(2, "已经赞过了", null);
    }

    /** A JWT-shaped token (unsigned: the app only reads its payload). */
    static String jwt(Map<String, Object> payload) throws Exception {
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        return url.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString(JSON.writeValueAsBytes(payload)) + ".";
    }

    /** A sign for the video service: a JWT-shaped token whose payload names the caller. */
    private Object videoSign(Call c) throws Exception {
        Map<String, Object> payload = new LinkedHashMap<>();
        String uniqid = Long.toHexString(System.nanoTime());
        payload.put("uniqid", uniqid);
        Map<String, Object> user = user(c);
        payload.put("uid", user == null ? 0 : user.get("uid"));
        payload.put("sign", Integer.toHexString((c.client + uniqid + c.params.get("path")).hashCode()));
        Map<String, Object> secret = new LinkedHashMap<>();
        secret.put("sign", jwt(payload));
        return ok(sealed(c, secret));
    }

    /** {token: Base64(AES/ECB/PKCS5Padding(json, the call's key))}, as SecurityUtils reads it. */
    static Map<String, Object> sealed(Call c, Object secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(c.securityKey, "AES"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", Base64.getEncoder().encodeToString(cipher.doFinal(JSON.writeValueAsBytes(secret))));
        return data;
    }

    private Map<String, Object> lifePage(String categoryId, int page) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : list("life")) {
            if (categoryId == null || categoryId.isEmpty()
                    || categoryId.equals(String.valueOf(item.get("category_id")))) {
                items.add(item);
            }
        }
        items.sort(Comparator.comparing((Map<String, Object> i) -> (Integer) i.get("time")).reversed());
        Map<String, Object> result = page(items, page);
        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put("ask_news", list("life_slides"));
        result.put("extras", extras);
        return result;
    }

    // ---- helpers ----

    /** The logged-in caller, or null for a guest, an unknown token or one whose life (time + live) is over. */
    Map<String, Object> user(Call c) {
        synchronized (sessions) {
            Map<String, Object> user = c.token == null ? null : sessions.get(c.token);
            if (user == null) {
                return null;
            }
            try {
                Map<?, ?> payload = JSON.readValue(Base64.getUrlDecoder().decode(c.token.split("\\.")[1]), Map.class);
                long end = ((Number) payload.get("time")).longValue() + ((Number) payload.get("live")).longValue();
                return end > System.currentTimeMillis() / 1000 ? user : null;
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** The caller's subscribed account ids, kept per user (per client for a guest). */
    Set<Integer> subscribed(Call c) {
        Map<String, Object> user = user(c);
        synchronized (subscriptions) {
            return subscriptions.computeIfAbsent(user != null ? "uid" + user.get("uid") : c.client, k -> new HashSet<>());
        }
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(String key) {
        Object value = data.get(key);
        return value == null ? new ArrayList<>() : (List<Map<String, Object>>) value;
    }

    /** The entry of a list with this id, or null. */
    Map<String, Object> byId(String key, int id) {
        for (Map<String, Object> item : list(key)) {
            if (item.get("id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** The id for a new entry of a list: one more than the largest there. */
    int nextId(String key) {
        int id = 0;
        for (Map<String, Object> item : list(key)) {
            id = Math.max(id, (Integer) item.get("id"));
        }
        return id + 1;
    }

    /** One page of a list: {page, perpage, max_page, total, data}. */
    static Map<String, Object> page(List<Map<String, Object>> items, int page) {
        int maxPage = Math.max(1, (items.size() + PER_PAGE - 1) / PER_PAGE);
        int from = Math.min(items.size(), (Math.max(page, 1) - 1) * PER_PAGE);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("page", page);
        result.put("perpage", PER_PAGE);
        result.put("max_page", maxPage);
        result.put("total", items.size());
        result.put("data", new ArrayList<>(items.subList(from, Math.min(items.size(), from + PER_PAGE))));
        return result;
    }

    static Map<String, Object> ok(Object data) {
        return envelope(0, "ok", data);
    }

    static Map<String, Object> envelope(int code, String msg, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("httpStatusCode", code == 0 ? 200 : 400);
        answer.put("msg", msg);
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static void readParams(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                into.put(pair, "");
            }
        }
    }

    /** Splits a multipart/form-data body: file parts into call.files, the others into call.params. */
    private static void readParts(byte[] body, String boundary, Call call) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=)?").matcher(part);
            if (split < 0 || !name.find()) {
                continue;
            }
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (name.group(2) != null) {
                call.files.put(name.group(1), value);
            } else {
                call.params.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** An uploaded file as it came, else a small image coloured from its path, so pictures tell apart. */
    private static void replyImage(HttpExchange exchange, String path, byte[] file) throws IOException {
        if (file != null) {
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(file);
            }
            return;
        }
        BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, 160, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, out.size());
        try (OutputStream body = exchange.getResponseBody()) {
            out.writeTo(body);
        }
    }

    private static void reply(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] body = answer instanceof Raw ? ((Raw) answer).body : JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type",
                answer instanceof Raw ? ((Raw) answer).type : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
