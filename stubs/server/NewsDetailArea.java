/*
 * Part of the server replacement (see NewsServer): the paths of the news detail pages (normal,
 * image and special news), their comments, votes, find-error reports and share logs (favourites
 * are the user area's). Articles and comments are seeded from seed.json ("articles",
 * "news_comments"); everything the app posts is kept in memory and counted into the answers.
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

class NewsDetailArea implements NewsServer.Area {

    /** Comments shown as hot need at least this many likes. */
    static final int HOT_LIKES = 5;

    private final NewsServer server;
    /** Which client voted on which vote: vote id -> client keys. */
    private final Map<Integer, Set<String>> voters = new HashMap<>();
    /** Votes per option beyond the seeded counts: option id -> votes. */
    private final Map<Integer, Integer> optionVotes = new HashMap<>();
    /** Find-error reports and share logs received, newest last. */
    final List<Map<String, String>> reports = new ArrayList<>();
    final List<Map<String, String>> shares = new ArrayList<>();

    NewsDetailArea(NewsServer server) {
        this.server = server;
    }

    @Override
    public Object route(NewsServer.Call c) throws Exception {
        Matcher m;
        if ((m = NewsServer.match("news/(normal|images|special)/(\\d+)", c.path)) != null) {
            Map<String, Object> article = article(Integer.parseInt(m.group(2)));
            if (article == null || !m.group(1).equals(article.get("kind"))) {
                return NewsServer.envelope(404, "新闻不存在", "新闻不存在");
            }
            return NewsServer.ok(detail(article, c.client));
        } else if ((m = NewsServer.match("news/stats/(\\d+)", c.path)) != null) {
            Map<String, Object> article = article(Integer.parseInt(m.group(1)));
            if (article != null) {
                synchronized (article) {
                    article.put("pv", (Integer) article.get("pv") + 1);
                }
            }
            return NewsServer.ok(null);
        } else if ((m = NewsServer.match("news/(\\d+)/commentlist", c.path)) != null) {
            return NewsServer.ok(NewsServer.page(commentList(Integer.parseInt(m.group(1)),
                    "hot".equals(c.params.get("type"))), c.intParam("page", 1)));
        } else if ((m = NewsServer.match("news/\\d+/comment/(\\d+)/loadmore", c.path)) != null) {
            Map<String, Object> comment = comment(Integer.parseInt(m.group(1)));
            List<Map<String, Object>> floors = comment == null ? new ArrayList<>() : floors(comment);
            return NewsServer.ok(floors.size() > 4 ? floors.subList(3, floors.size() - 1) : new ArrayList<>());
        } else if ((m = NewsServer.match("news/(\\d+)/comment/(\\d+)/event/([dcra])", c.path)) != null) {
            return event(c, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), m.group(3));
        } else if ((m = NewsServer.match("news/(\\d+)/sendcomment", c.path)) != null) {
            return post(c, Integer.parseInt(m.group(1)), null);
        } else if ((m = NewsServer.match("news/comment/(\\d+)", c.path)) != null && "DELETE".equals(c.method)) {
            return delete(c, Integer.parseInt(m.group(1)));
        } else if (c.path.equals("vote/upvote")) {
            return vote(c.intParam("voteid", 0), c.intParam("vote_option_id", 0), c.client);
        } else if (c.path.equals("news/savecheck")) {
            if (server.user(c) != null && AccountArea.isEmpty(server.user(c).get("mobile"))) {
                return NewsServer.envelope(8888, "请先绑定手机号", "请先绑定手机号");
            }
            synchronized (reports) {
                reports.add(new LinkedHashMap<>(c.params));
            }
            return NewsServer.ok(null);
        } else if (c.path.equals("share/sharelog")) {
            synchronized (shares) {
                shares.add(new LinkedHashMap<>(c.params));
            }
            return NewsServer.ok("分享成功");
        }
        return null;
    }

    // ---- articles ----

    /** A seeded article, or a plain one made from a normal or video item of the news lists. */
    private Map<String, Object> article(int id) {
        synchronized (server.data) {
            Map<String, Object> article = server.byId("articles", id);
            Map<String, Object> item = server.byId("news", id);
            if (article != null || item == null || !Arrays.asList("normal", "video").contains(item.get("type"))) {
                return article;
            }
            article = new LinkedHashMap<>();
            String link = "http://portal.example/news/html/" + id + ".html";
            Object[] fields = {"id", id, "kind", "normal", "title", item.get("title"), "time", item.get("published_at"),
                "link", link, "expert_name", "", "is_expert", false, "is_pub", true, "pv", 0, "property", 0,
                "newsfrom", item.get("source"), "catalog_name", item.get("catalog_name"), "editor", "",
                "comment_open", 3, "water_mark", item.get("water_mark")};
            for (int i = 0; i < fields.length; i += 2) {
                article.put((String) fields[i], fields[i + 1]);
            }
            for (String key : new String[]{"trail", "vote", "related", "subscribe", "gallery"}) {
                article.put(key, new ArrayList<>());
            }
            Map<String, Object> share = new LinkedHashMap<>();
            for (String key : new String[]{"title", "summary", "link", "pic", "mini_page"}) {
                share.put(key, key.equals("title") ? item.get("title") : key.equals("link") ? link : "");
            }
            article.put("share", share);
            server.list("articles").add(article);
            return article;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> detail(Map<String, Object> article, String client) {
        Map<String, Object> detail;
        synchronized (article) {
            detail = new LinkedHashMap<>(article);
        }
        detail.remove("kind");
        int id = (Integer) article.get("id");
        detail.put("comment_amount", commentList(id, false).size());
        if ("normal".equals(article.get("kind"))) {
            List<Map<String, Object>> votes = new ArrayList<>();
            for (Map<String, Object> vote : (List<Map<String, Object>>) article.get("vote")) {
                votes.add(countedVote(vote));
            }
            detail.put("vote", votes);
            List<Map<String, Object>> hot = new ArrayList<>();
            for (Map<String, Object> comment : commentList(id, true)) {
                if (hot.size() < 3) {
                    Map<String, Object> shown = new LinkedHashMap<>();
                    for (String key : new String[]{"id", "nickname", "hide_nick_name", "text", "avatar", "uid", "is_editor", "medals"}) {
                        shown.put(key, comment.get(key));
                    }
                    shown.put("ding", comment.get("ding_amount"));
                    shown.put("time", ((Number) comment.get("rtime")).intValue());
                    hot.add(shown);
                }
            }
            detail.put("comments", hot);
        }
        return detail;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> countedVote(Map<String, Object> vote) {
        Map<String, Object> counted = new LinkedHashMap<>(vote);
        int amount = (Integer) vote.get("vote_amount");
        List<Map<String, Object>> options = new ArrayList<>();
        synchronized (voters) {
            for (Map<String, Object> option : (List<Map<String, Object>>) vote.get("vote_options")) {
                Map<String, Object> copy = new LinkedHashMap<>(option);
                int more = optionVotes.getOrDefault((Integer) option.get("vote_option_id"), 0);
                copy.put("vote_option_num", (Integer) option.get("vote_option_num") + more);
                amount += more;
                options.add(copy);
            }
        }
        counted.put("vote_amount", amount);
        counted.put("vote_options", options);
        return counted;
    }

    /** One vote per client and vote; the option must belong to the vote. */
    @SuppressWarnings("unchecked")
    private Object vote(int voteId, int optionId, String client) {
        for (Map<String, Object> article : server.list("articles")) {
            for (Map<String, Object> vote : (List<Map<String, Object>>) article.getOrDefault("vote", new ArrayList<>())) {
                if (!vote.get("vote_id").equals(voteId)) {
                    continue;
                }
                for (Map<String, Object> option : (List<Map<String, Object>>) vote.get("vote_options")) {
                    if (option.get("vote_option_id").equals(optionId)) {
                        synchronized (voters) {
                            if (!voters.computeIfAbsent(voteId, k -> new HashSet<>()).add(client)) {
                                return NewsServer.envelope(2, "您已经投过票了", "您已经投过票了");
                            }
                            optionVotes.merge(optionId, 1, Integer::sum);
                        }
                        return NewsServer.ok(null);
                    }
                }
            }
        }
        return NewsServer.envelope(1, "投票不存在", "投票不存在");
    }

    // ---- comments ----

    private Map<String, Object> comment(int id) {
        return server.byId("news_comments", id);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> floors(Map<String, Object> comment) {
        return (List<Map<String, Object>>) comment.get("floors");
    }

    private int likes(int commentId) {
        synchronized (server.newsCommentDings) {
            Set<String> who = server.newsCommentDings.get(commentId);
            return who == null ? 0 : who.size();
        }
    }

    /** The comments of a news item as the list shows them: hot ones by likes, else newest first. */
    private List<Map<String, Object>> commentList(int newsId, boolean hot) {
        List<Map<String, Object>> items = new ArrayList<>();
        synchronized (server.data) {
            for (Map<String, Object> comment : server.list("news_comments")) {
                if (!comment.get("news_id").equals(newsId)) {
                    continue;
                }
                Map<String, Object> copy = new LinkedHashMap<>(comment);
                int id = (Integer) comment.get("id");
                copy.put("ding_amount", (Integer) comment.get("ding_amount") + likes(id));
                List<Map<String, Object>> floors = floors(comment);
                copy.put("is_expand", floors.size() > 4 ? 1 : 0);
                if (floors.size() > 4) {
                    copy.put("floors", new ArrayList<>(Arrays.asList(floors.get(0), floors.get(1), floors.get(2),
                            floors.get(floors.size() - 1))));
                }
                if (!hot || (Integer) copy.get("ding_amount") >= HOT_LIKES) {
                    items.add(copy);
                }
            }
        }
        String order = hot ? "ding_amount" : "rtime";
        items.sort(Comparator.comparing((Map<String, Object> i) -> ((Number) i.get(order)).longValue()).reversed());
        return items;
    }

    /** d like, c dislike: once per client and comment; r report; a reply (a new comment quoting the old). */
    private Object event(NewsServer.Call c, int newsId, int commentId, String event) throws Exception {
        Map<String, Object> comment = comment(commentId);
        if (comment == null) {
            return NewsServer.envelope(1, "评论不存在", "评论不存在");
        }
        if (event.equals("a")) {
            return post(c, newsId, comment);
        } else if (event.equals("r")) {
            if (server.user(c) != null && AccountArea.isEmpty(server.user(c).get("mobile"))) {
                return NewsServer.envelope(8888, "请先绑定手机号", "请先绑定手机号");
            }
            synchronized (reports) {
                Map<String, String> report = new LinkedHashMap<>(c.params);
                report.put("comment_id", String.valueOf(commentId));
                reports.add(report);
            }
            return NewsServer.ok(null);
        }
        Map<Integer, Set<String>> marks = event.equals("d") ? server.newsCommentDings : server.newsCommentCais;
        synchronized (marks) {
            if (!marks.computeIfAbsent(commentId, k -> new HashSet<>()).add(c.client)) {
                return NewsServer.envelope(2, "您已经评价过了", "您已经评价过了");
            }
        }
        return NewsServer.ok(null);
    }

    /** A new comment, or a reply whose floors are the replied comment's floors and that comment. */
    private Object post(NewsServer.Call c, int newsId, Map<String, Object> replied) {
        Map<String, Object> user = server.user(c);
        if (user != null && AccountArea.isEmpty(user.get("mobile"))) {
            return NewsServer.envelope(8888, "请先绑定手机号", "请先绑定手机号");
        }
        String text = c.params.get("text");
        if (article(newsId) == null || text == null || text.trim().isEmpty()) {
            return NewsServer.envelope(1, "评论内容不能为空", "评论内容不能为空");
        }
        boolean anonymous = "1".equals(c.params.get("is_anonym"));
        Map<String, Object> comment = new LinkedHashMap<>();
        synchronized (server.data) {
            List<Map<String, Object>> comments = server.list("news_comments");
            comment.put("id", server.nextId("news_comments"));
            comment.put("news_id", newsId);
            comment.put("uid", user == null ? 0 : user.get("uid"));
            comment.put("nickname", anonymous ? c.params.get("anonym") : user == null ? "网友" : user.get("name"));
            comment.put("hide_nick_name", anonymous);
            comment.put("avatar", user == null || anonymous ? "" : user.get("avatar"));
            comment.put("text", text);
            comment.put("rtime", System.currentTimeMillis() / 1000);
            comment.put("ding_amount", 0);
            comment.put("is_editor", 0);
            comment.put("medals", new ArrayList<>());
            List<Map<String, Object>> floors = new ArrayList<>();
            if (replied != null) {
                floors.addAll(floors(replied));
                Map<String, Object> quoted = new LinkedHashMap<>();
                for (String key : new String[]{"id", "uid", "nickname", "avatar", "text", "rtime", "ding_amount"}) {
                    quoted.put(key, replied.get(key));
                }
                quoted.put("floor", floors.size() + 1);
                floors.add(quoted);
            }
            comment.put("floors", floors);
            comments.add(comment);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("currentfloor", comment);
        return NewsServer.ok(answer);
    }

    private Object delete(NewsServer.Call c, int commentId) {
        Map<String, Object> user = server.user(c);
        Map<String, Object> comment = comment(commentId);
        if (comment == null || user == null || !user.get("uid").equals(comment.get("uid"))) {
            return NewsServer.envelope(1, "只能删除自己的评论", "只能删除自己的评论");
        }
        synchronized (server.data) {
            server.list("news_comments").remove(comment);
        }
        return NewsServer.ok(null);
    }
}
