/*
 * Part of the replacement of the app's servers (see NewsServer): the other version's question page
 * (AskActivity) under http://portal.example/news/api2/<path>.json, in its envelope (QArea.ok/error):
 * a question of the seed's life list with its answers from life_replies (the answers the other
 * version's life pages read too), a new answer, and the asker's choice of the best answer.
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the ask/ paths by looking up a question in the life list by its id parameter (0 when
 * absent). The detail path pages the question's answers, newest first, with the question under
 * extras.info; its status is 3 once best_reply_id is above 0, else 2 with answers, else 1. Posting
 * needs a question and non-blank text, stores the reply in life_replies under uid 0 when no user
 * is found, and raises comment_amount. Choosing a best answer needs the asker (trails.owns) and a
 * reply of that question.
 */
class QAskArea implements NewsServer.Area {

    private final NewsServer server;
    private final QArea q;
    private final QTrailArea trails;

    QAskArea(NewsServer server) {
        this.server = server;
        this.q = new QArea(server);
        this.trails = new QTrailArea(server);
    }

    @Override
    public Object route(NewsServer.Call c) throws Exception {
        String path = QArea.path(c);
        if (path == null || !path.startsWith("ask/")) {
            return null;
        }
        Map<String, Object> ask = server.byId("life", c.intParam("id", 0));
        if (path.equals("ask/detail")) {
            if (ask == null) {
                return QArea.error(404, "问题不存在");
            }
            List<Map<String, Object>> answers = answers(ask);
            Map<String, Object> info = new LinkedHashMap<>(ask);
            info.put("cata", ask.get("category_name"));
            // Solved once the asker picked a best answer, replied once it has an answer.
            info.put("status", ((Number) ask.get("best_reply_id")).intValue() > 0 ? 3 : answers.isEmpty() ? 1 : 2);
            Map<String, Object> page = NewsServer.page(answers, c.intParam("page", 1));
            Map<String, Object> extras = new LinkedHashMap<>();
            extras.put("info", info);
            page.put("extras", extras);
            return QArea.ok(page);
        } else if (path.equals("ask/post_comment")) {
            String text = c.params.get("text");
            if (ask == null) {
                return QArea.error(404, "问题不存在");
            } else if (text == null || text.trim().isEmpty()) {
                return QArea.error(400, "请输入评论内容");
            }
            Map<String, Object> user = q.user(c);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("id", server.nextId("life_replies"));
            answer.put("ask_id", ask.get("id"));
            answer.put("uid", user == null ? 0 : user.get("uid"));
            answer.put("nickname", user == null ? "网友" : user.get("name"));
            answer.put("avatar", "");
            answer.put("text", text);
            answer.put("ding_amount", 0);
            answer.put("time", (int) (System.currentTimeMillis() / 1000));
            if (c.files.containsKey("pic")) {
                String pic = "answers/" + answer.get("id") + ".jpg";
                synchronized (server.uploads) {
                    server.uploads.put(pic, c.files.get("pic"));
                }
                answer.put("pic0", pic);
            }
            server.list("life_replies").add(answer);
            ask.put("comment_amount", (Integer) ask.get("comment_amount") + 1);
            Map<String, Object> posted = new LinkedHashMap<>();
            posted.put("nid", ask.get("id"));
            posted.put("id", answer.get("id"));
            return QArea.ok(posted);
        } else if (path.equals("ask/best")) {
            Map<String, Object> answer = server.byId("life_replies", c.intParam("rid", 0));
            if (ask == null || !trails.owns(c, ask)) {
                return QArea.error(403, "只有提问者可以采纳答案");
            } else if (answer == null || !ask.get("id").equals(answer.get("ask_id"))) {
                return QArea.error(404, "回答不存在");
            }
            ask.put("best_reply_id", answer.get("id"));
            return QArea.ok(answer.get("id"));
        }
        return null;
    }

    /** The question's answers, newest first, each with the reply fields the answer list shows. */
    private List<Map<String, Object>> answers(Map<String, Object> ask) {
        List<Map<String, Object>> answers = new ArrayList<>();
        for (Map<String, Object> reply : server.list("life_replies")) {
            if (ask.get("id").equals(reply.get("ask_id"))) {
                Map<String, Object> answer = new LinkedHashMap<>(reply);
                answer.put("replys", new ArrayList<>());
                answer.put("reply_amount", 0);
                answers.add(0, answer);
            }
        }
        return answers;
    }
}
