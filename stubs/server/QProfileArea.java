/*
 * Part of the replacement of the app's servers (see NewsServer): the other version's "与我有关" and
 * "我的发布" paths that no other area answers, in its envelope (QArea.ok): the signed-in user's
 * events from the seed's q_user_events, and the questions the caller asked (the life list).
 */
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class QProfileArea implements NewsServer.Area {

    private final NewsServer server;
    private final QArea q;

    QProfileArea(NewsServer server) {
        this.server = server;
        this.q = new QArea(server);
    }

    @Override
    public Object route(NewsServer.Call c) throws Exception {
        String path = QArea.path(c);
        if (path == null) {
            return null;
        }
        Map<String, Object> user = q.user(c);
        List<Map<String, Object>> items = new ArrayList<>();
        if (path.equals("inner/user_events")) {
            for (Map<String, Object> event : server.list("q_user_events")) {
                if (user != null && user.get("uid").equals(event.get("uid"))) {
                    items.add(event);
                }
            }
        } else if (path.equals("ask/my")) {
            for (Map<String, Object> ask : q.trailList("list_ask")) {
                if (user != null ? user.get("uid").equals(ask.get("uid")) : c.client.equals(ask.get("device_id"))) {
                    items.add(ask);
                }
            }
        } else {
            return null;
        }
        return QArea.ok(NewsServer.page(items, c.intParam("page", 1)));
    }
}
