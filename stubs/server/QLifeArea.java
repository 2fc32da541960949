/*
 * Part of the replacement of the app's servers (see NewsServer): the gift and life paths of the other
 * version of the app (the Q/AQuery screens) under http://portal.example/news/api2/<path>.json,
 * answered in that version's envelope {type, status, message} (QArea.ok / QArea.error). The
 * caller's account is the session its Cookie names; an exchange is checked against the gift's
 * stock and dates and the user's balance (fortune), which it lowers.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Handles the gift/ and life/ paths, each under this instance's lock, so one exchange's check and
 * lowering of stock and fortune cannot interleave with another routed call. The caller is the
 * session named by any cookie value. An exchange is refused, in this order, for empty stock, a day
 * before started_at, a day after ended_at (yyyy-MM-dd strings compared as text, both ends
 * inclusive) or too little fortune. It then takes value from fortune and one from left, and puts
 * the record first in the user's exchanged list.
 */
class QLifeArea implements NewsServer.Area {

    private final NewsServer server;
    /** The gifts each user exchanged, newest first, by uid. */
    private final Map<Object, List<Map<String, Object>>> exchanged = new LinkedHashMap<>();

    QLifeArea(NewsServer server) {
        this.server = server;
    }

    @Override
    public Object route(NewsServer.Call c) throws Exception {
        Matcher m = NewsServer.match("/news/api2/((?:gift|life)/\\w+)\\.json", c.path);
        String path = m == null ? "" : m.group(1);
        synchronized (this) {
            if (path.equals("gift/list")) {
                Map<String, Object> user = caller(c);
                List<Map<String, Object>> gifts = new ArrayList<>();
                for (Map<String, Object> gift : server.list("q_gifts")) {
                    if (!"1".equals(c.params.get("user_can_exchange"))
                            || (user != null && stock(gift) > 0 && value(gift) <= fortune(user))) {
                        gifts.add(answer(gift));
                    }
                }
                return QArea.ok(NewsServer.page(gifts, c.intParam("page", 1)));
            } else if (path.equals("gift/detail")) {
                Map<String, Object> gift = gift(c.params.get("id"));
                return gift == null ? QArea.error(404, "礼品不存在") : QArea.ok(answer(gift));
            } else if (path.equals("life/home")) {
                return QArea.ok(server.data.get("life_home"));
            } else if (path.equals("gift/exchange")) {
                return exchange(c);
            } else if (path.equals("gift/userExchanged")) {
                Map<String, Object> user = caller(c);
                if (user == null) {
                    return QArea.error(401, "请先登录");
                }
                List<Map<String, Object>> list = exchanged.get(user.get("uid"));
                return QArea.ok(NewsServer.page(list == null ? new ArrayList<>() : list, c.intParam("page", 1)));
            }
        }
        return null;
    }

    private Object exchange(NewsServer.Call c) {
        Map<String, Object> user = caller(c);
        if (user == null) {
            return QArea.error(401, "请先登录");
        }
        Map<String, Object> gift = gift(c.params.get("gift_id"));
        if (gift == null) {
            return QArea.error(404, "礼品不存在");
        }
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (stock(gift) <= 0) {
            return QArea.error(2, "礼品已经兑换完啦");
        } else if (today.compareTo(String.valueOf(gift.get("started_at"))) < 0) {
            return QArea.error(3, "兑换尚未开始");
        } else if (today.compareTo(String.valueOf(gift.get("ended_at"))) > 0) {
            return QArea.error(4, "兑换已经结束");
        } else if (fortune(user) < value(gift)) {
            return QArea.error(5, "您的示例币不足");
        }
        user.put("fortune", fortune(user) - value(gift));
        gift.put("left", stock(gift) - 1);
        Map<String, Object> record = answer(gift);
        for (String field : new String[]{"realname", "mobile", "address"}) {
            record.put(field, c.params.get(field));
        }
        record.put("exchanged_at", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        exchanged.computeIfAbsent(user.get("uid"), k -> new ArrayList<>()).add(0, record);
        return QArea.ok(record);
    }

    /** The user of the session that the request's Cookie names. */
    private Map<String, Object> caller(NewsServer.Call c) {
        if (c.cookie == null) {
            return null;
        }
        for (String pair : c.cookie.split(";\\s*")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                synchronized (server.sessions) {
                    Map<String, Object> user = server.sessions.get(parts[1]);
                    if (user != null) {
                        return user;
                    }
                }
            }
        }
        return null;
    }

    private Map<String, Object> gift(String id) {
        for (Map<String, Object> gift : server.list("q_gifts")) {
            if (String.valueOf(gift.get("id")).equals(id)) {
                return gift;
            }
        }
        return null;
    }

    /** The gift as the screens read it: its stock as both left and count. */
    private static Map<String, Object> answer(Map<String, Object> gift) {
        Map<String, Object> item = new LinkedHashMap<>(gift);
        item.put("count", gift.get("left"));
        return item;
    }

    private static int stock(Map<String, Object> gift) {
        return ((Number) gift.get("left")).intValue();
    }

    private static int value(Map<String, Object> gift) {
        return ((Number) gift.get("value")).intValue();
    }

    private static int fortune(Map<String, Object> user) {
        Object fortune = user.get("fortune");
        return fortune == null ? 0 : ((Number) fortune).intValue();
    }
}
