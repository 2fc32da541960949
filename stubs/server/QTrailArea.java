/*
 * Part of the replacement of the app's servers (see NewsServer): the other version's trail (爆料),
 * topic and question paths under http://portal.example/news/api2/<path>.json, answered in its
 * envelope {type, status, message} (QArea.ok/error), computed from the seed's hotline,
 * hotline_topics and life lists; followed trails and posted pictures are kept in memory.
 */
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class QTrailArea implements NewsServer.Area {

    private final NewsServer server;
    private final QArea q;
    /** The trails each caller follows (by good or att_add): caller key -> trail ids. */
    private final Map<String, Set<Integer>> attended = new HashMap<>();

    QTrailArea(NewsServer server) {
        this.server = server;
        this.q = new QArea(server);
    }

    @Override
    public Object route(NewsServer.Call c) throws Exception {
        String path = QArea.path(c);
        if (path == null) {
            return null;
        } else if (path.equals("trail/hot_trail")) {
            List<Map<String, Object>> items = q.trailList("list_trail");
            items.sort(Comparator.comparing((Map<String, Object> i) -> (Integer) i.get("good_amount")).reversed());
            return QArea.ok(NewsServer.page(items, c.intParam("page", 1)));
        } else if (path.equals("trail/my_trail")) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (String name : new String[]{"list_trail", "list_subject"}) {
                for (Map<String, Object> item : q.trailList(name)) {
                    if (owns(c, item)) {
                        items.add(item);
                    }
                }
            }
            return QArea.ok(NewsServer.page(items, c.intParam("page", 1)));
        } else if (path.equals("trail/my_att")) {
            Set<Integer> ids = attended(c);
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> item : q.trailList("list_trail")) {
                if (ids.contains(item.get("id"))) {
                    items.add(item);
                }
            }
            return QArea.ok(NewsServer.page(items, c.intParam("page", 1)));
        } else if (path.equals("trail/att_add") || path.equals("trail/good")) {
            Map<String, Object> trail = trail(c.intParam("id", 0));
            if (trail == null) {
                return QArea.error(404, "爆料不存在");
            }
            if (attended(c).add((Integer) trail.get("id")) && path.equals("trail/good")) {
                trail.put("good_amount", (Integer) trail.get("good_amount") + 1);
            }
            return QArea.ok(trail.get("good_amount"));
        }
        return null;
    }

    /** The caller's key: the signed-in user's id, else the device (its User-Agent). */
    private String caller(NewsServer.Call c) {
        Map<String, Object> user = q.basicUser(c);
        return user != null ? "uid" + user.get("uid") : c.client;
    }

    /** Whether the caller posted the item: the same user, or the same device for a guest's post. */
    private boolean owns(NewsServer.Call c, Map<String, Object> item) {
        String key = caller(c);
        return key.equals("uid" + item.get("uid")) || key.equals(item.get("device_id"));
    }

    private Set<Integer> attended(NewsServer.Call c) {
        synchronized (attended) {
            return attended.computeIfAbsent(caller(c), k -> new HashSet<>());
        }
    }

    private Map<String, Object> trail(int id) {
        for (String key : new String[]{"hotline", "hotline_topics"}) {
            for (Map<String, Object> trail : server.list(key)) {
                if (trail.get("id").equals(id)) {
                    return trail;
                }
            }
        }
        return null;
    }
}
