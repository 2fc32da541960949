/*
 * Part of the replacement of the app's servers (see NewsServer): the other version's comments on
 * trails (爆料) and topics, in its envelope (QArea.ok/error), computed from the seed's
 * q_trail_comments: dinging a comment, posting a comment or a reply (with its picture), and one
 * comment with all its replies. Posted comments and dings are kept in that list in memory.
 *
 * A comment as the trail's comment list (LsTrailCommentListAdapter) reads it, from comments(trailId):
 * {id, trail_id, uid, nickname, avatar, text, pic0 ("" or an upload path), time (seconds),
 * ding_amount, reply_amount, is_expand (false when replys holds only the newest REPLIES_SHOWN),
 * replys: [{id, uid, nickname, text, time}, ...] newest first, as the page adds a posted reply}.
 * A reply is stored as a comment with comment_id, the id of the comment it lists under.
 */
package server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class QTrailCommentArea implements NewsServer.Area {

    /** How many (of the newest) replies a comment of the list carries; comment_detail carries them all. */
    private static final int REPLIES_SHOWN = 3;

    private final NewsServer server;
    private final QArea q;

    QTrailCommentArea(NewsServer server) {
        this.server = server;
        this.q = new QArea(server);
    }

    @Override
    public Object route(NewsServer.Call c) throws Exception {
        String path = QArea.path(c);
        if (path == null) {
            return null;
        }
        synchronized (server.list("q_trail_comments")) {
            if (path.equals("trail/comment_ding")) {
                Map<String, Object> comment = comment(c.intParam("id", 0));
                if (comment == null) {
                    return QArea.error(404, "评论不存在");
                }
                if (!dingedBy(comment).add(caller(c))) {
                    return QArea.error(2, "已经顶过了");
                }
                return QArea.ok(shown(comment, false).get("ding_amount"));
            } else if (path.equals("trail/comment_detail")) {
                Map<String, Object> comment = comment(c.intParam("id", 0));
                return comment == null ? QArea.error(404, "评论不存在") : QArea.ok(shown(comment, true));
            } else if (path.equals("trail/post_comment")) {
                return post(c);
            }
        }
        return null;
    }

    /** The trail's comments, newest first, each with its first replies. */
    List<Map<String, Object>> comments(int trailId) {
        List<Map<String, Object>> items = new ArrayList<>();
        synchronized (server.list("q_trail_comments")) {
            for (Map<String, Object> comment : server.list("q_trail_comments")) {
                if (comment.get("trail_id").equals(trailId) && comment.get("comment_id") == null) {
                    items.add(0, shown(comment, false));
                }
            }
        }
        return items;
    }

    /**
     * Stores a comment on a trail or topic (id), or a reply (comment_id) that lists under the
     * comment it answers, with the picture of a multipart post; an empty text is refused.
     */
    private Object post(NewsServer.Call c) {
        int trailId = c.intParam("id", 0);
        Map<String, Object> trail = null;
        for (String key : new String[]{"hotline", "hotline_topics"}) {
            for (Map<String, Object> item : server.list(key)) {
                trail = item.get("id").equals(trailId) ? item : trail;
            }
        }
        String text = c.params.get("text");
        if (trail == null) {
            return QArea.error(404, "爆料不存在");
        } else if (text == null || text.trim().isEmpty()) {
            return QArea.error(3, "评论内容不能为空");
        }
        Map<String, Object> replied = comment(c.intParam("comment_id", 0));
        // A reply to a reply lists under the comment that reply answers.
        while (replied != null && replied.get("comment_id") != null) {
            replied = comment((Integer) replied.get("comment_id"));
        }
        Map<String, Object> user = q.user(c);
        Map<String, Object> comment = new LinkedHashMap<>();
        comment.put("id", server.nextId("q_trail_comments"));
        comment.put("trail_id", trailId);
        comment.put("uid", user == null ? 0 : user.get("uid"));
        comment.put("nickname", user == null ? "网友" : user.get("name"));
        comment.put("avatar", "");
        comment.put("text", text);
        comment.put("pic0", "");
        comment.put("time", (int) (System.currentTimeMillis() / 1000));
        comment.put("ding_amount", 0);
        if (replied != null) {
            comment.put("comment_id", replied.get("id"));
        } else {
            trail.put("comment_amount", (Integer) trail.get("comment_amount") + 1);
        }
        if (c.files.containsKey("pic")) {
            String pic = "trail_comment/" + comment.get("id") + ".jpg";
            server.uploads.put(pic, c.files.get("pic"));
            comment.put("pic0", pic);
        }
        server.list("q_trail_comments").add(comment);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("nid", trailId);
        answer.put("id", comment.get("id"));
        return QArea.ok(answer);
    }

    /** A comment as the list shows it: its counts and replies (all of them when expanded). */
    private Map<String, Object> shown(Map<String, Object> comment, boolean expanded) {
        Map<String, Object> item = new LinkedHashMap<>(comment);
        item.remove("dinged_by");
        item.put("ding_amount", (Integer) comment.get("ding_amount") + dingedBy(comment).size());
        List<Map<String, Object>> replys = new ArrayList<>();
        for (Map<String, Object> reply : server.list("q_trail_comments")) {
            if (comment.get("id").equals(reply.get("comment_id"))) {
                Map<String, Object> floor = new LinkedHashMap<>();
                for (String key : new String[]{"id", "uid", "nickname", "text", "time"}) {
                    floor.put(key, reply.get(key));
                }
                replys.add(0, floor);
            }
        }
        item.put("reply_amount", replys.size());
        item.put("is_expand", expanded || replys.size() <= REPLIES_SHOWN);
        item.put("replys", expanded ? replys : replys.subList(0, Math.min(REPLIES_SHOWN, replys.size())));
        return item;
    }

    /** The callers who dinged the comment here (the seed's ding_amount counts the earlier ones). */
    @SuppressWarnings("unchecked")
    private static Set<String> dingedBy(Map<String, Object> comment) {
        return (Set<String>) comment.computeIfAbsent("dinged_by", k -> new HashSet<String>());
    }

    private Map<String, Object> comment(int id) {
        return server.byId("q_trail_comments", id);
    }

    /** The caller's key: the signed-in user's id, else the device (its User-Agent). */
    private String caller(NewsServer.Call c) {
        Map<String, Object> user = q.user(c);
        return user != null ? "uid" + user.get("uid") : c.client;
    }
}
