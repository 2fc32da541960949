/*
 * Part of the replacement of the app's servers (see NewsServer): the other version's trail page
 * (TrailActivity) under http://portal.example/news/api2/<path>.json, in its envelope
 * {type, status, message} (QArea.ok/error). A trail is one of the seed's hotline (trail) or
 * hotline_topics (subject) entries as QTrailArea serves them; its comments come from
 * QTrailCommentArea. Deletions and claimed rewards change the stored entries in memory.
 */
package server;

import java.util.LinkedHashMap;
import java.util.Map;

class QTrailDetailArea implements NewsServer.Area {

    private final NewsServer server;
    private final QTrailArea trails;
    private final QTrailCommentArea comments;

    QTrailDetailArea(NewsServer server) {
        this.server = server;
        this.trails = new QTrailArea(server);
        this.comments = new QTrailCommentArea(server);
    }

    @Override
    public Object route(NewsServer.Call c) throws Exception {
        String path = QArea.path(c);
        if (path == null || !path.matches("trail/(detail|delete|receive_reward)")) {
            return null;
        }
        int id = c.intParam("id", 0);
        Map<String, Object> trail = trails.trail(id);
        if (trail == null) {
            return QArea.error(404, "爆料不存在");
        } else if (path.equals("trail/detail")) {
            return detail(c, trail);
        } else if (!trails.owns(c, trail)) {
            return QArea.error(403, path.equals("trail/delete") ? "只能删除自己的爆料" : "这条爆料的奖励不属于您");
        } else if (path.equals("trail/delete")) {
            Map<String, Object> author = author(trail);
            if (author != null && Integer.valueOf(1).equals(trail.get("isreward"))) {
                author.put("fortune", fortune(author) - (Integer) trail.get("reward"));
            }
            server.list("hotline").remove(trail);
            server.list("hotline_topics").remove(trail);
            return QArea.ok("爆料已删除");
        } else if (rewardTo(trail) == null) {
            return QArea.error(400, "没有可领取的奖励");
        }
        Map<String, Object> author = author(trail);
        trail.put("isreward", 1);
        author.put("fortune", fortune(author) + (Integer) trail.get("reward"));
        return QArea.ok("已领取" + trail.get("reward") + "万家币");
    }

    /** The trail as the page's header reads it (extras.info), with its comments as the list's pages. */
    private Object detail(NewsServer.Call c, Map<String, Object> trail) {
        Map<String, Object> info = new LinkedHashMap<>(trail);
        info.put("clazz", server.list("hotline").contains(trail) ? "trail" : "subject");
        info.put("reward_to", rewardTo(trail));
        Map<String, Object> page = NewsServer.page(comments.comments((Integer) trail.get("id")), c.intParam("page", 1));
        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put("info", info);
        page.put("extras", extras);
        return QArea.ok(page);
    }

    /** The author's account name while the approved trail's reward waits to be claimed, else null. */
    private String rewardTo(Map<String, Object> trail) {
        Map<String, Object> author = author(trail);
        boolean due = Integer.valueOf(1).equals(trail.get("status")) && (Integer) trail.get("reward") > 0
                && !Integer.valueOf(1).equals(trail.get("isreward"));
        return due && author != null ? (String) author.get("username") : null;
    }

    private Map<String, Object> author(Map<String, Object> trail) {
        for (Map<String, Object> user : server.list("users")) {
            if (user.get("uid").equals(trail.get("uid"))) {
                return user;
            }
        }
        return null;
    }

    private static int fortune(Map<String, Object> user) {
        return user.containsKey("fortune") ? (Integer) user.get("fortune") : 0;
    }
}
