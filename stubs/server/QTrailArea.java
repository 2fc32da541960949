/*
 * Part of the replacement of the app's servers (see NewsServer): the other version's trail (爆料),
 * topic and question paths under http://portal.example/news/api2/<path>.json, answered in its
 * envelope {type, status, message} (QArea.ok/error), computed from the seed's hotline,
 * hotline_topics and life lists; followed trails and posted pictures are kept in memory.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class QTrailArea implements NewsServer.Area {

    private final NewsServer server;
    private final QArea q;
    /** The trails each caller follows (by good or att_add): caller key -> trail ids. */
    private final Map<String, Set<Integer>> attended = new HashMap<>();
    /** The uploaded pictures: upload id - 1 -> their path under /uploads/. */
    private final List<String> media = new ArrayList<>();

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
        } else if (path.equals("inner/upload")) {
            byte[] picture = c.files.get("body");
            if (picture == null) {
                return QArea.error(400, "没有图片");
            }
            synchronized (media) {
                String name = "trail/" + (media.size() + 1) + ".jpg";
                media.add(name);
                synchronized (server.uploads) {
                    server.uploads.put(name, picture);
                }
                return new NewsServer.Raw("text/plain", String.valueOf(media.size()).getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("trail/submit_contact")) {
            Map<String, Object> trail = trail(c.intParam("id", 0));
            if (trail == null || c.params.get("contact") == null) {
                return QArea.error(400, "请输入联系方式");
            }
            trail.put("contact", c.params.get("contact"));
            return QArea.ok(trail.get("id"));
        } else if (path.equals("ask/post")) {
            String text = c.params.get("text");
            if (text == null || text.trim().isEmpty()) {
                return QArea.error(400, "请输入您的问题");
            }
            Map<String, Object> user = q.user(c);
            Map<String, Object> ask = new LinkedHashMap<>();
            ask.put("id", server.nextId("life"));
            ask.put("uid", user == null ? 0 : user.get("uid"));
            ask.put("device_id", c.client);
            ask.put("nickname", user == null ? "网友" : user.get("name"));
            ask.put("title", text);
            ask.put("text", text);
            ask.put("status", 0);
            ask.put("verify_code", 0);
            ask.put("best_reply_id", 0);
            ask.put("comment_amount", 0);
            ask.put("time", (int) (System.currentTimeMillis() / 1000));
            ask.put("clazz", "ask");
            List<Object> pics = new ArrayList<>();
            addPictures(c, pics);
            ask.put("pics", pics);
            ask.put("pic_amount", pics.size());
            server.list("life").add(0, ask);
            return QArea.ok(ask.get("id"));
        } else if (path.equals("trail/post") || path.equals("trail/modify")) {
            return post(c, path.equals("trail/modify"));
        }
        return null;
    }

    /** A new trail or topic, or the caller's own one changed: text, place, and pictures by their upload ids. */
    private Object post(NewsServer.Call c, boolean modify) {
        String text = c.params.get("text");
        if (text == null || text.trim().isEmpty()) {
            return QArea.error(400, "请输入您想说的话");
        }
        Map<String, Object> trail;
        if (modify) {
            trail = trail(c.intParam("id", 0));
            if (trail == null || !owns(c, trail)) {
                return QArea.error(403, "只能修改自己的爆料");
            }
            List<Object> pics = new ArrayList<>((List<?>) trail.getOrDefault("pics", new ArrayList<>()));
            if (c.params.get("media_remove") != null) {
                pics.removeAll(Arrays.asList(c.params.get("media_remove").split(",")));
            }
            trail.put("pics", pics);
        } else {
            String clazz = "subject".equals(c.params.get("clazz")) ? "subject" : "trail";
            Map<String, Object> user = q.user(c);
            trail = new LinkedHashMap<>();
            trail.put("id", nextId());
            trail.put("uid", user == null ? 0 : user.get("uid"));
            trail.put("device_id", c.client);
            trail.put("nickname", user == null ? "网友" : user.get("name"));
            trail.put("avatar", "");
            trail.put("status", 0);
            trail.put("good_amount", 0);
            trail.put("comment_amount", 0);
            trail.put("reward", 0);
            trail.put("time", (int) (System.currentTimeMillis() / 1000));
            trail.put("pics", new ArrayList<>());
            server.list(clazz.equals("trail") ? "hotline" : "hotline_topics").add(0, trail);
        }
        trail.put("text", text);
        trail.put("address", c.params.containsKey("address") ? c.params.get("address") : "");
        trail.put("latlng", c.params.containsKey("latlng") ? c.params.get("latlng") : "");
        List<Object> pics = new ArrayList<>((List<?>) trail.getOrDefault("pics", new ArrayList<>()));
        addPictures(c, pics);
        trail.put("pics", pics);
        trail.put("pic_amount", pics.size());
        return QArea.ok(trail.get("id"));
    }

    /** The uploaded pictures the call names by their ids in media_ids. */
    private void addPictures(NewsServer.Call c, List<Object> pics) {
        if (c.params.get("media_ids") != null) {
            synchronized (media) {
                for (String id : c.params.get("media_ids").split(",")) {
                    pics.add(media.get(Integer.parseInt(id) - 1));
                }
            }
        }
    }

    private int nextId() {
        int id = 0;
        for (String key : new String[]{"hotline", "hotline_topics"}) {
            for (Map<String, Object> trail : server.list(key)) {
                id = Math.max(id, (Integer) trail.get("id"));
            }
        }
        return id + 1;
    }

    /** The caller's key: the signed-in user's id, else the device (its User-Agent). */
    private String caller(NewsServer.Call c) {
        Map<String, Object> user = q.user(c);
        return user != null ? "uid" + user.get("uid") : c.client;
    }

    /** Whether the caller posted the item: the same user, or the same device for a guest's post. */
    boolean owns(NewsServer.Call c, Map<String, Object> item) {
        String key = caller(c);
        return key.equals("uid" + item.get("uid")) || key.equals(item.get("device_id"));
    }

    private Set<Integer> attended(NewsServer.Call c) {
        synchronized (attended) {
            return attended.computeIfAbsent(caller(c), k -> new HashSet<>());
        }
    }

    Map<String, Object> trail(int id) {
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
