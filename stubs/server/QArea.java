/*
 * Part of the replacement of the app's servers (see NewsServer): the paths the other version of the
 * app (the Q/AQuery screens) calls under http://portal.example/news/api2/<path>.json, answered in
 * that version's envelope {type, status, message}, as bean/Result reads it.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

class QArea implements NewsServer.Area {

    /** The seed's news channel for each news/<name> path of the channel bar. */
    private static final Map<String, String> CHANNELS = new HashMap<>();

    static {
        CHANNELS.put("topline", "headline");
        CHANNELS.put("list_social", "society");
        CHANNELS.put("list_images", "imagenews");
    }

    private final NewsServer server;

    QArea(NewsServer server) {
        this.server = server;
    }

    /** The path below news/api2/ without .json, or null for a call that is not this version's. */
    static String path(NewsServer.Call c) {
        Matcher m = NewsServer.match("/news/api2/(.+)\\.json", c.path);
        return m == null ? null : m.group(1);
    }

    @Override
    public Object route(NewsServer.Call c) throws Exception {
        String path = path(c);
        if (path == null) {
            return null;
        }
        Matcher m;
        if ((m = NewsServer.match("news/(topline|list_\\w+)", path)) != null) {
            return ok(newsList(m.group(1), c));
        } else if ((m = NewsServer.match("trail/(list_trail|list_subject|list_ask)", path)) != null) {
            return ok(NewsServer.page(trailList(m.group(1)), c.intParam("page", 1)));
        }
        return null;
    }

    /**
     * A page of the channel's news, newest first, comments counted from q_news_comments; with id_only=1
     * each item carries its id only.
     */
    private Map<String, Object> newsList(String name, NewsServer.Call c) {
        String channel = CHANNELS.containsKey(name) ? CHANNELS.get(name) : name.replaceFirst("^list_", "");
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> news : server.list("news")) {
            if (name.startsWith("list_ranking_") || ((List<?>) news.get("channels")).contains(channel)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", news.get("id"));
                item.put("title", news.get("title"));
                item.put("url", news.get("link"));
                int comments = 0;
                for (Map<String, Object> comment : server.list("q_news_comments")) {
                    comments += news.get("id").equals(((Number) comment.get("news_id")).intValue()) ? 1 : 0;
                }
                item.put("comment_amount", comments);
                item.put("time", news.get("published_at"));
                List<?> pics = (List<?>) news.get("pics");
                List<Map<String, Object>> images = new ArrayList<>();
                for (Object pic : pics == null ? new ArrayList<>() : pics) {
                    Map<String, Object> image = new LinkedHashMap<>();
                    image.put("image", pic);
                    images.add(image);
                }
                if (!images.isEmpty()) {
                    item.put("image", images.get(0).get("image"));
                }
                item.put("images", images);
                item.put("pic_amount", news.get("pic_amount"));
                items.add(item);
            }
        }
        // The focus frame's rankings cover every channel: the newest, or the most commented.
        String order = name.equals("list_ranking_hot") ? "comment_amount" : "time";
        items.sort(Comparator.comparing((Map<String, Object> i) -> (Integer) i.get(order)).reversed());
        List<Map<String, Object>> slider = new ArrayList<>();
        if (name.equals("topline")) {
            for (Map<String, Object> slide : server.list("slider")) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", slide.get("id"));
                item.put("title", slide.get("title"));
                item.put("image", slide.get("pic"));
                item.put("url", slide.get("link"));
                slider.add(item);
            }
        }
        Map<String, Object> page = NewsServer.page(items, c.intParam("page", 1));
        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put("slider", slider);
        page.put("extras", extras);
        if ("1".equals(c.params.get("id_only"))) {
            idsOnly((List<Map<String, Object>>) page.get("data"));
            idsOnly(slider);
        }
        return page;
    }

    private static void idsOnly(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            item.keySet().retainAll(java.util.Collections.singleton("id"));
        }
    }

    /** The trail frame's lists: reports (爆料), topics (话题) and questions (问答), newest first. */
    List<Map<String, Object>> trailList(String name) {
        String source = name.equals("list_trail") ? "hotline" : name.equals("list_subject") ? "hotline_topics" : "life";
        String clazz = name.substring("list_".length());
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> entry : server.list(source)) {
            Map<String, Object> item = new LinkedHashMap<>(entry);
            item.put("clazz", clazz);
            items.add(item);
        }
        items.sort(Comparator.comparing((Map<String, Object> i) -> i.get("time") == null ? 0 : (Integer) i.get("time")).reversed());
        return items;
    }

    /** The caller's user: by Basic credentials, else by the session cookie that login handed out. */
    Map<String, Object> user(NewsServer.Call c) {
        Map<String, Object> user = basicUser(c);
        return user != null ? user : QAccountArea.sessionUser(server, c);
    }

    /** The caller's user from an Authorization: Basic header checked against the stored password. */
    Map<String, Object> basicUser(NewsServer.Call c) {
        if (c.authorization == null || !c.authorization.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(c.authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        for (Map<String, Object> user : server.list("users")) {
            if (pair.length == 2 && user.get("username").equals(pair[0]) && user.get("password").equals(pair[1])) {
                return user;
            }
        }
        return null;
    }

    /** The user's profile with the figures of the side menu, counted from the stored data. */
    Map<String, Object> profile(Map<String, Object> user) {
        Map<String, Object> profile = new LinkedHashMap<>(user);
        profile.remove("password");
        profile.put("nickname", user.get("name"));
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("fortune", user.containsKey("fortune") ? user.get("fortune") : 0);
        stats.put("trails", count("hotline", user.get("uid")));
        stats.put("asks", count("life", user.get("uid")));
        stats.put("comments", count("q_news_comments", user.get("uid")));
        // The medals the user earned: each award counts as often as it was given, as the medal ranking counts them.
        int medals = 0;
        for (Map<String, Object> award : server.list("medal_awards")) {
            medals += user.get("uid").equals(award.get("uid")) ? (Integer) award.get("count") : 0;
        }
        stats.put("medals", medals);
        stats.put("event", count("q_user_events", user.get("uid")));
        for (String name : new String[]{"list_trail", "list_subject", "list_ask"}) {
            stats.put(name, trailList(name).size());
        }
        profile.put("stats", stats);
        return profile;
    }

    private int count(String key, Object uid) {
        int n = 0;
        for (Map<String, Object> item : server.list(key)) {
            n += uid.equals(item.get("uid")) ? 1 : 0;
        }
        return n;
    }

    static Map<String, Object> ok(Object message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", "SUCCESS");
        answer.put("status", 0);
        answer.put("message", message);
        return answer;
    }

    static Map<String, Object> error(int status, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", "ERROR");
        answer.put("status", status);
        answer.put("message", message);
        return answer;
    }
}
