/*
 * Part of the replacement of the app's servers (see NewsServer): the paths of the other version's
 * news pages (article, image news, comments, favourites, offline download) under
 * http://portal.example/news/api2/<path>.json, answered in that version's envelope
 * {type, status, message} as bean/Result reads it. Comments, dings, cais and favourites are kept
 * in memory; a caller is known by its User-Agent, or by its account when it signs in with Basic
 * (a seeded comment by its uid's account).
 */
package server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

class QNewsArea implements NewsServer.Area {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final NewsServer server;
    private final QArea lists;
    /** The seed's and posted comments, newest last: the data's q_news_comments, which the profile counts. */
    private final List<Map<String, Object>> comments = new ArrayList<>();
    /** Who dinged or caied which comment: "ding:<id>" / "cai:<id>" -> callers. */
    private final Map<String, Set<String>> votes = new HashMap<>();
    /** Favourite news ids of each caller. */
    private final Map<String, Set<Integer>> favorites = new HashMap<>();

    QNewsArea(NewsServer server) {
        this.server = server;
        this.lists = new QArea(server);
        for (Map<String, Object> seed : server.list("q_news_comments")) {
            Map<String, Object> comment = new LinkedHashMap<>(seed);
            if (((Number) seed.get("uid")).intValue() > 0) {
                comment.put("caller", "uid:" + seed.get("uid"));
            }
            comments.add(comment);
        }
        server.data.put("q_news_comments", comments);
    }

    @Override
    public synchronized Object route(NewsServer.Call c) throws Exception {
        Matcher m = NewsServer.match("/news/api2/(.+)\\.json", c.path);
        if (m == null) {
            return null;
        }
        String path = m.group(1);
        String caller = caller(c);
        switch (path) {
            case "news/detail":
                Map<String, Object> detail = detail(c.intParam("id", 0));
                return detail == null ? QArea.error(1, "新闻不存在") : QArea.ok(detail);
            case "news/offline_v2":
                return QArea.ok(offline(c.params.get("type"), c.params.get("ids")));
            case "comment/comment_count":
                return QArea.ok(commentCount(c.intParam("id", 0)));
            case "comment/list":
                return QArea.ok(NewsServer.page(commentList(c.intParam("id", 0), "1".equals(c.params.get("hot_first"))), c.intParam("page", 1)));
            case "comment/detail":
                Map<String, Object> comment = comment(c.intParam("id", 0));
                return comment == null ? QArea.error(1, "评论不存在") : QArea.ok(shown(comment, true));
            case "comment/dingcai":
                return vote(c.params.get("act"), c.intParam("id", 0), caller);
            case "comment/post":
                return post(c, caller);
            case "comment/my_comments":
            case "comment/my_replys":
            case "comment/my_ding":
            case "comment/my_cai":
                return QArea.ok(NewsServer.page(mine(path.substring("comment/my_".length()), caller), c.intParam("page", 1)));
            case "favorite/add":
            case "favorite/drop":
                Set<Integer> ids = favorites.computeIfAbsent(caller, k -> new LinkedHashSet<>());
                if (path.endsWith("add")) {
                    ids.add(c.intParam("id", 0));
                } else {
                    ids.remove(c.intParam("id", 0));
                }
                return QArea.ok(new ArrayList<>(ids));
            default:
                return null;
        }
    }

    /** The signed-in account's uid, or the caller's User-Agent for a guest. */
    private String caller(NewsServer.Call c) {
        Map<String, Object> user = lists.user(c);
        return user != null ? "uid:" + user.get("uid") : c.client;
    }

    private Map<String, Object> news(int id) {
        for (Map<String, Object> news : server.list("news")) {
            if (((Number) news.get("id")).intValue() == id) {
                return news;
            }
        }
        return null;
    }

    /**
     * The article: its html with an <imgN/> marker for each picture (from the seed's
     * news_details, else one paragraph of the title and every picture), the pictures with their
     * captions, and for a special its blocks of linked news.
     */
    private Map<String, Object> detail(int id) {
        Map<String, Object> news = news(id);
        if (news == null) {
            return null;
        }
        Map<String, Object> extra = new HashMap<>();
        for (Map<String, Object> d : server.list("news_details")) {
            if (((Number) d.get("id")).intValue() == id) {
                extra = d;
            }
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("id", id);
        detail.put("type", news.get("type"));
        detail.put("title", news.get("title"));
        detail.put("source", news.get("source"));
        detail.put("time", news.get("published_at"));
        List<?> pics = (List<?>) news.get("pics");
        List<?> captions = extra.containsKey("captions") ? (List<?>) extra.get("captions") : new ArrayList<>();
        List<Map<String, Object>> images = new ArrayList<>();
        StringBuilder markers = new StringBuilder();
        for (int i = 0; i < pics.size(); i++) {
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("image", pics.get(i));
            image.put("title", news.get("title"));
            image.put("text", i < captions.size() ? captions.get(i) : "");
            images.add(image);
            markers.append("<img").append(i).append("/>");
        }
        detail.put("images", images);
        detail.put("html", extra.containsKey("html") ? extra.get("html") : "<p>" + news.get("title") + "</p>" + markers);
        detail.put("app_url", "http://m.newsportal.example/news.html?id=" + id);
        if ("special".equals(news.get("type"))) {
            detail.put("banner", pics.isEmpty() ? null : pics.get(0));
            List<Map<String, Object>> blocks = new ArrayList<>();
            for (Object block : extra.containsKey("blocks") ? (List<?>) extra.get("blocks") : new ArrayList<>()) {
                Map<String, Object> shown = new LinkedHashMap<>();
                shown.put("title", ((Map<?, ?>) block).get("title"));
                shown.put("links", links((List<?>) ((Map<?, ?>) block).get("ids")));
                blocks.add(shown);
            }
            detail.put("blocks", blocks);
        }
        detail.put("recomment_news", links(extra.containsKey("recommend") ? (List<?>) extra.get("recommend") : new ArrayList<>()));
        return detail;
    }

    private List<Map<String, Object>> links(List<?> ids) {
        List<Map<String, Object>> links = new ArrayList<>();
        for (Object id : ids) {
            Map<String, Object> news = news(((Number) id).intValue());
            Map<String, Object> link = new LinkedHashMap<>();
            link.put("id", id);
            link.put("title", news.get("title"));
            link.put("url", news.get("link"));
            links.add(link);
        }
        return links;
    }

    /**
     * The offline package: for type=list, each channel name (news/<name> without "news/") to its
     * first page; for type=detail, each news id to its article; each value a whole answer as JSON.
     */
    private Map<String, String> offline(String type, String ids) throws Exception {
        Map<String, String> answers = new LinkedHashMap<>();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            Object answer;
            if ("list".equals(type)) {
                NewsServer.Call call = new NewsServer.Call();
                call.path = "/news/api2/news/" + id + ".json";
                answer = lists.route(call);
            } else {
                Map<String, Object> detail = detail(Integer.parseInt(id));
                answer = detail == null ? QArea.error(1, "新闻不存在") : QArea.ok(detail);
            }
            if (answer != null) {
                answers.put(id, JSON.writeValueAsString(answer));
            }
        }
        return answers;
    }

    private Map<String, Object> commentCount(int newsId) {
        Map<String, Object> count = new LinkedHashMap<>();
        count.put("news_id", newsId);
        count.put("comment_count", commentList(newsId, false).size());
        count.put("can_comment", news(newsId) != null);
        return count;
    }

    /** The news item's comments, newest first, or the most dinged first for the hot tab. */
    private List<Map<String, Object>> commentList(int newsId, boolean hotFirst) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> comment : comments) {
            if (((Number) comment.get("news_id")).intValue() == newsId) {
                list.add(shown(comment, false));
            }
        }
        Collections.reverse(list);
        if (hotFirst) {
            list.sort(Comparator.comparing((Map<String, Object> i) -> (Integer) i.get("ding")).reversed());
        }
        return list;
    }

    private Map<String, Object> comment(int id) {
        for (Map<String, Object> comment : comments) {
            if (((Number) comment.get("id")).intValue() == id) {
                return comment;
            }
        }
        return null;
    }

    /**
     * A comment as the lists show it: its counts, the news title and url, and the floors it
     * replies to (the replied comment's floors, then that comment), of which a list shows the last
     * three unless expanded.
     */
    private Map<String, Object> shown(Map<String, Object> comment, boolean expanded) {
        Map<String, Object> item = new LinkedHashMap<>(comment);
        item.remove("caller");
        int id = ((Number) comment.get("id")).intValue();
        item.put("ding", votes.getOrDefault("ding:" + id, Collections.emptySet()).size() + ((Number) comment.getOrDefault("ding", 0)).intValue());
        item.put("cai", votes.getOrDefault("cai:" + id, Collections.emptySet()).size() + ((Number) comment.getOrDefault("cai", 0)).intValue());
        Map<String, Object> news = news(((Number) comment.get("news_id")).intValue());
        item.put("news_title", news.get("title"));
        item.put("url", news.get("link"));
        List<Map<String, Object>> floors = new ArrayList<>();
        for (Map<String, Object> parent = parent(comment); parent != null; parent = parent(parent)) {
            Map<String, Object> floor = new LinkedHashMap<>();
            for (String key : new String[]{"id", "uid", "nickname", "text"}) {
                floor.put(key, parent.get(key));
            }
            floors.add(0, floor);
        }
        item.put("floors_size", floors.size());
        item.put("is_expand", expanded || floors.size() <= 3);
        item.put("floors", expanded ? floors : floors.subList(Math.max(0, floors.size() - 3), floors.size()));
        return item;
    }

    private Map<String, Object> parent(Map<String, Object> comment) {
        Object parentId = comment.get("comment_id");
        return parentId == null ? null : comment(((Number) parentId).intValue());
    }

    /** A ding or cai counts once per caller and comment. */
    private Object vote(String act, int id, String caller) {
        if (comment(id) == null || !("ding".equals(act) || "cai".equals(act))) {
            return QArea.error(1, "评论不存在");
        }
        if (!votes.computeIfAbsent(act + ":" + id, k -> new HashSet<>()).add(caller)) {
            return QArea.error(2, "已经" + ("ding".equals(act) ? "顶" : "踩") + "过了");
        }
        return QArea.ok(shown(comment(id), false));
    }

    /** Stores a comment (an empty one is refused), with the picture of a multipart post. */
    private Object post(NewsServer.Call c, String caller) {
        Map<String, String> form = c.params;
        Map<String, byte[]> files = c.files;
        int newsId = parseInt(form.get("id"));
        String text = form.get("text");
        if (news(newsId) == null) {
            return QArea.error(1, "新闻不存在");
        } else if (text == null || text.trim().isEmpty()) {
            return QArea.error(3, "评论内容不能为空");
        }
        Map<String, Object> user = lists.user(c);
        Map<String, Object> comment = new LinkedHashMap<>();
        comment.put("id", comments.isEmpty() ? 1 : ((Number) comments.get(comments.size() - 1).get("id")).intValue() + 1);
        comment.put("news_id", newsId);
        comment.put("uid", user == null ? 0 : user.get("uid"));
        comment.put("nickname", user == null ? "网友" : user.get("name"));
        comment.put("avatar", "");
        comment.put("time", (int) (System.currentTimeMillis() / 1000));
        comment.put("text", text);
        if (form.get("comment_id") != null && comment(parseInt(form.get("comment_id"))) != null) {
            comment.put("comment_id", parseInt(form.get("comment_id")));
        }
        if (files.containsKey("pic")) {
            String pic = "comments/" + comment.get("id") + ".jpg";
            server.uploads.put(pic, files.get("pic"));
            comment.put("pic", pic);
        }
        comment.put("caller", caller);
        comments.add(comment);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("nid", newsId);
        answer.put("id", comment.get("id"));
        return QArea.ok(answer);
    }

    private static int parseInt(Object value) {
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The caller's comments, the replies to them, or the comments the caller dinged or caied. */
    private List<Map<String, Object>> mine(String which, String caller) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> comment : comments) {
            Map<String, Object> parent = parent(comment);
            int id = ((Number) comment.get("id")).intValue();
            boolean listed = which.equals("comments") ? caller.equals(comment.get("caller"))
                    : which.equals("replys") ? parent != null && caller.equals(parent.get("caller"))
                    : votes.getOrDefault(which + ":" + id, Collections.emptySet()).contains(caller);
            if (listed) {
                list.add(0, shown(comment, false));
            }
        }
        return list;
    }
}
