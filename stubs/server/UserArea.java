/*
 * Part of the server replacement (see NewsServer): the user center's paths. The caller's home
 * counts, profile changes, coins, messages, related events, publications, favourites, a user's
 * public lists, gifts and medals, all computed from the seed data and kept in memory.
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

class UserArea implements NewsServer.Area {

    private final NewsServer server;
    /** Favourites of the logged-in users, newest last. */
    private final List<Map<String, Object>> favorites = new ArrayList<>();
    /** Reports of users: the reported id or device and the reporter; one each. */
    private final List<Map<String, Object>> reports = new ArrayList<>();

    UserArea(NewsServer server) {
        this.server = server;
    }

    @Override
    public synchronized Object route(NewsServer.Call c) throws Exception {
        Matcher m;
        Map<String, Object> user = server.user(c);
        if (c.path.equals("my/remind")) {
            Map<String, Object> remind = new LinkedHashMap<>();
            remind.put("unmsgs", unread(user == null ? 0 : (Integer) user.get("uid")));
            return NewsServer.ok(remind);
        } else if (c.path.equals("my/home")) {
            return NewsServer.ok(home(user));
        } else if (c.path.equals("user/comment")) {
            return NewsServer.ok(NewsServer.page(byOwner(comments(), c), c.intParam("page", 1)));
        } else if (c.path.equals("user/trail")) {
            return NewsServer.ok(NewsServer.page(trails(byOwner(server.list("hotline"), c)), c.intParam("page", 1)));
        } else if (c.path.equals("user/ask")) {
            return NewsServer.ok(NewsServer.page(byOwner(server.list("life"), c), c.intParam("page", 1)));
        } else if (c.path.equals("gifts") && "GET".equals(c.method)) {
            List<Map<String, Object>> gifts = new ArrayList<>();
            for (Map<String, Object> gift : server.list("gifts")) {
                if (!"1".equals(c.params.get("user_can_exchange")) || user != null && affordable(user, gift)) {
                    gifts.add(gift);
                }
            }
            return NewsServer.ok(NewsServer.page(gifts, c.intParam("page", 1)));
        } else if ((m = NewsServer.match("gifts/(\\d+)", c.path)) != null && find("gifts", m.group(1)) != null) {
            return NewsServer.ok(find("gifts", m.group(1)));
        } else if (c.path.equals("medals/rank")) {
            return NewsServer.ok(rank(null, c.intParam("page", 1)));
        } else if ((m = NewsServer.match("medals/(\\d+)/rank", c.path)) != null) {
            return NewsServer.ok(rank(Integer.valueOf(m.group(1)), c.intParam("page", 1)));
        } else if (!mine(c)) {
            return null;
        } else if (user == null) {
            return NewsServer.envelope(401, "请先登录", null);
        }
        int uid = (Integer) user.get("uid");
        if (c.path.equals("my/updateprofile")) {
            return updateProfile(c, user);
        } else if (c.path.equals("my/coins")) {
            return NewsServer.ok(NewsServer.page(newest(owned("coins", uid)), c.intParam("page", 1)));
        } else if (c.path.equals("my/messages") && "DELETE".equals(c.method)) {
            String id = c.params.get("id");
            server.list("messages").removeIf(msg -> msg.get("uid").equals(uid)
                    && (id == null || id.equals(String.valueOf(msg.get("id")))));
            return NewsServer.ok(null);
        } else if (c.path.equals("my/messages")) {
            return NewsServer.ok(NewsServer.page(newest(owned("messages", uid)), c.intParam("page", 1)));
        } else if (c.path.equals("my/readmsg")) {
            for (Map<String, Object> msg : owned("messages", uid)) {
                msg.put("status", 1);
            }
            return NewsServer.ok(null);
        } else if (c.path.equals("my/relatives")) {
            return NewsServer.ok(NewsServer.page(newest(relatives(uid)), c.intParam("page", 1)));
        } else if (c.path.equals("comment/mycomments")) {
            return NewsServer.ok(NewsServer.page(newest(owned(comments(), uid)), c.intParam("page", 1)));
        } else if (c.path.equals("trail/mytrails")) {
            return NewsServer.ok(NewsServer.page(published(trails(newest(owned("hotline", uid))), "status"), c.intParam("page", 1)));
        } else if (c.path.equals("ask/myask")) {
            return NewsServer.ok(NewsServer.page(published(newest(owned("life", uid)), "verify_code"), c.intParam("page", 1)));
        } else if ((m = NewsServer.match("ask/(\\d+)", c.path)) != null && "DELETE".equals(c.method)) {
            Map<String, Object> item = find("life", m.group(1));
            if (item == null || !item.get("uid").equals(uid)) {
                return NewsServer.envelope(1, "只能删除自己发布的内容", null);
            }
            server.list("life").remove(item);
            return NewsServer.ok(null);
        } else if (c.path.equals("favorite")) {
            return NewsServer.ok(NewsServer.page(newest(owned(favorites, uid)), c.intParam("page", 1)));
        } else if (c.path.equals("favorite/del")) {
            List<String> ids = Arrays.asList(c.params.getOrDefault("ids", "").split(","));
            favorites.removeIf(fav -> fav.get("uid").equals(uid) && ids.contains(String.valueOf(fav.get("id"))));
            return NewsServer.ok(null);
        } else if ((m = NewsServer.match("favorite/(\\d+)", c.path)) != null) {
            int id = Integer.parseInt(m.group(1));
            favorites.removeIf(fav -> fav.get("uid").equals(uid) && fav.get("id").equals(id));
            if ("POST".equals(c.method)) {
                Map<String, Object> fav = new LinkedHashMap<>();
                fav.put("id", id);
                fav.put("uid", uid);
                fav.put("title", c.params.get("title"));
                fav.put("type", c.params.get("category"));
                fav.put("link", c.params.get("link"));
                fav.put("time", (int) (System.currentTimeMillis() / 1000));
                favorites.add(fav);
            }
            return NewsServer.ok(null);
        } else if (c.path.equals("user/report")) {
            Map<String, Object> report = new LinkedHashMap<>(c.params);
            report.remove("reportid");
            report.put("by", uid);
            if (reports.contains(report)) {
                return NewsServer.envelope(1, "您已经举报过该用户", null);
            }
            reports.add(report);
            return NewsServer.ok(null);
        } else if ((m = NewsServer.match("gifts/(\\d+)/(check|exchange)", c.path)) != null) {
            return exchange(find("gifts", m.group(1)), m.group(2).equals("exchange"), c, user);
        } else if (c.path.equals("gifts/record")) {
            return NewsServer.ok(NewsServer.page(newest(owned("gift_records", uid)), c.intParam("page", 1)));
        } else if (c.path.equals("medals/mymedals")) {
            List<Map<String, Object>> medals = new ArrayList<>();
            for (Map<String, Object> medal : server.list("medals")) {
                Map<String, Object> mine = new LinkedHashMap<>(medal);
                mine.put("count", 0);
                for (Map<String, Object> award : owned("medal_awards", uid)) {
                    if (award.get("medal_id").equals(medal.get("id"))) {
                        mine.put("count", award.get("count"));
                    }
                }
                medals.add(mine);
            }
            return NewsServer.ok(medals);
        }
        return null;
    }

    /** The paths that answer only a logged-in caller. */
    private static boolean mine(NewsServer.Call c) {
        String path = c.path;
        return path.startsWith("my/") || path.startsWith("favorite") || path.startsWith("gifts/")
                || path.equals("comment/mycomments") || path.equals("trail/mytrails") || path.equals("ask/myask")
                || path.equals("user/report") || path.equals("medals/mymedals")
                || path.matches("ask/\\d+") && "DELETE".equals(c.method);
    }

    /** The caller's counts; a guest (uid 0) has none of its own. */
    private Map<String, Object> home(Map<String, Object> user) {
        int uid = user == null ? 0 : (Integer) user.get("uid");
        int medals = 0;
        for (Map<String, Object> award : owned("medal_awards", uid)) {
            medals += (Integer) award.get("count");
        }
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("coins", coins(uid));
        stats.put("medals", medals);
        stats.put("favorites", owned(favorites, uid).size());
        stats.put("related", relatives(uid).size());
        stats.put("releases", owned("hotline", uid).size() + owned("life", uid).size());
        stats.put("messages", owned("messages", uid).size());
        stats.put("unread_msg", unread(uid));
        Map<String, Object> home = new LinkedHashMap<>();
        home.put("uid", uid);
        home.put("nickname", user == null ? "网友" : user.get("name"));
        home.put("avatar", user == null ? "" : user.get("avatar"));
        home.put("sex", user == null ? "" : user.getOrDefault("sex", ""));
        home.put("messages", stats.get("messages"));
        home.put("is_editor", 0);
        home.put("stats", stats);
        return home;
    }

    private int unread(int uid) {
        int unread = 0;
        for (Map<String, Object> msg : owned("messages", uid)) {
            unread += msg.get("status").equals(0) ? 1 : 0;
        }
        return unread;
    }

    /** A picked avatar (multipart, stored under the user's avatar path) or a secure JSON edit. */
    private Object updateProfile(NewsServer.Call c, Map<String, Object> user) throws Exception {
        byte[] avatar = c.files.get("avatar");
        if (avatar != null) {
            synchronized (server.uploads) {
                server.uploads.put(String.valueOf(user.get("avatar")).replaceFirst("\\?.*", ""), avatar);
            }
            return NewsServer.ok(null);
        }
        if (c.params.containsKey("mobile") && !AccountArea.codeMatches(server, c.params)) {
            return NewsServer.envelope(1, "验证码错误", null);
        }
        for (String key : new String[]{"realname", "address", "mobile"}) {
            if (c.params.containsKey(key)) {
                user.put(key, c.params.get(key));
            }
        }
        return NewsServer.ok(null);
    }

    private int coins(int uid) {
        int coins = 0;
        for (Map<String, Object> record : owned("coins", uid)) {
            coins += (Integer) record.get("number");
        }
        return coins;
    }

    private boolean affordable(Map<String, Object> user, Map<String, Object> gift) {
        return (Integer) gift.get("count") > 0 && coins((Integer) user.get("uid")) >= (Integer) gift.get("price");
    }

    /** The check before an exchange, or the exchange itself: coins deducted, one gift fewer, recorded. */
    @SuppressWarnings("unchecked")
    private Object exchange(Map<String, Object> gift, boolean exchange, NewsServer.Call c, Map<String, Object> user) {
        if (gift == null) {
            return NewsServer.envelope(1, "礼品不存在", null);
        } else if ((Integer) gift.get("count") <= 0) {
            return NewsServer.envelope(2, "礼品已兑完", null);
        } else if (!affordable(user, gift)) {
            return NewsServer.envelope(3, "积分不足", null);
        } else if (!exchange) {
            return NewsServer.ok(null);
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        gift.put("count", (Integer) gift.get("count") - 1);
        Map<String, Object> spent = new LinkedHashMap<>();
        spent.put("uid", user.get("uid"));
        spent.put("time", now);
        spent.put("detail", "兑换" + gift.get("name"));
        spent.put("number", -(Integer) gift.get("price"));
        spent.put("type", "gift");
        server.list("coins").add(spent);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("uid", user.get("uid"));
        record.put("time", now);
        record.put("gift_name", gift.get("name"));
        record.put("record_date", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
        record.put("cost", gift.get("price"));
        record.put("honors", gift.get("honors"));
        record.put("realname", c.params.get("realname"));
        record.put("mobile", c.params.get("mobile"));
        record.put("address", c.params.get("address"));
        ((List<Map<String, Object>>) server.data.computeIfAbsent("gift_records", k -> new ArrayList<>())).add(record);
        return NewsServer.ok(null);
    }

    /** Users by their medals (all, or of one medal), ranked, one page as an array. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> rank(Integer medalId, int page) {
        Map<Object, Map<String, Object>> byUser = new LinkedHashMap<>();
        for (Map<String, Object> award : server.list("medal_awards")) {
            if (medalId == null || medalId.equals(award.get("medal_id"))) {
                Map<String, Object> row = byUser.computeIfAbsent(award.get("uid"), uid -> new LinkedHashMap<>());
                row.put("uid", award.get("uid"));
                row.put("nickname", award.get("nickname"));
                row.put("total", (Integer) row.getOrDefault("total", 0) + (Integer) award.get("count"));
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>(byUser.values());
        rows.sort(Comparator.comparing((Map<String, Object> row) -> (Integer) row.get("total")).reversed());
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("rank", i + 1);
        }
        return (List<Map<String, Object>>) NewsServer.page(rows, page).get("data");
    }

    /** The related events addressed to the user, without the addressee. */
    private List<Map<String, Object>> relatives(int uid) {
        List<Map<String, Object>> events = new ArrayList<>();
        for (Map<String, Object> event : server.list("relatives")) {
            if (event.get("for_uid").equals(uid)) {
                Map<String, Object> copy = new LinkedHashMap<>(event);
                copy.remove("for_uid");
                events.add(copy);
            }
        }
        return events;
    }

    /**
     * The user's own items with what the publications page reads: an item whose audit state (the
     * given key) is pending (0) or refused (2) is the owner's to edit and delete (is_reply 1,
     * action_type 0), a passed one is liked and commented (action_type 1); age in days.
     */
    private static List<Map<String, Object>> published(List<Map<String, Object>> items, String audit) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> item : items) {
            boolean editable = item.get(audit).equals(0) || item.get(audit).equals(2);
            Map<String, Object> copy = new LinkedHashMap<>(item);
            copy.put("is_reply", editable ? 1 : 0);
            copy.put("action_type", editable ? 0 : 1);
            copy.put("age", (System.currentTimeMillis() / 1000 - (Integer) item.get("time")) / 86400);
            mine.add(copy);
        }
        return mine;
    }

    /** Hotline items as the lists read them, their likes counted in. */
    private List<Map<String, Object>> trails(List<Map<String, Object>> items) {
        List<Map<String, Object>> trails = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Map<String, Object> copy = new LinkedHashMap<>(item);
            copy.remove("trailtype");
            copy.put("good_amount", (Integer) item.get("good_amount") + server.upvotes((Integer) item.get("id")));
            trails.add(copy);
        }
        return trails;
    }

    /** The news comments as the comment lists read them: the news id, its title, its link and the time under their keys. */
    private List<Map<String, Object>> comments() {
        List<Map<String, Object>> comments = new ArrayList<>();
        for (Map<String, Object> comment : server.list("news_comments")) {
            Map<String, Object> copy = new LinkedHashMap<>(comment);
            copy.put("newsid", comment.get("news_id"));
            copy.put("title", server.byId("articles", (Integer) comment.get("news_id")).get("title"));
            copy.put("link", server.byId("news", (Integer) comment.get("news_id")).get("link"));
            copy.put("time", ((Number) comment.get("rtime")).intValue());
            comments.add(copy);
        }
        return comments;
    }

    /** The items of a list written by the user named by the call's id, or by its device id. */
    private List<Map<String, Object>> byOwner(List<Map<String, Object>> list, NewsServer.Call c) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : list) {
            if (c.params.containsKey("id") ? String.valueOf(item.get("uid")).equals(c.params.get("id"))
                    : String.valueOf(item.get("device_id")).equals(c.params.get("deviceid"))) {
                items.add(item);
            }
        }
        return newest(items);
    }

    private List<Map<String, Object>> owned(String key, int uid) {
        return owned(server.list(key), uid);
    }

    private static List<Map<String, Object>> owned(List<Map<String, Object>> items, int uid) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (item.get("uid").equals(uid)) {
                mine.add(item);
            }
        }
        return mine;
    }

    private static List<Map<String, Object>> newest(List<Map<String, Object>> items) {
        items.sort(Comparator.comparing((Map<String, Object> i) -> (Integer) i.get("time")).reversed());
        return items;
    }

    private Map<String, Object> find(String key, String id) {
        for (Map<String, Object> item : server.list(key)) {
            if (String.valueOf(item.get("id")).equals(id)) {
                return item;
            }
        }
        return null;
    }
}
