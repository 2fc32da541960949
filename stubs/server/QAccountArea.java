/*
 * Part of the replacement of the app's servers (see NewsServer): the account paths of the other
 * version of the app (the Q/AQuery screens): login, register, SMS check codes, phone binding,
 * profile and password recovery, under http://portal.example/news/api2/<path>.json and the literal
 * register address, answered in that version's envelope {type, status, message}, as bean/Result
 * reads it. Its users are the seed's "users", the same store as the other version's.
 */
package server;

import static server.QArea.error;
import static server.QArea.ok;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;

class QAccountArea implements NewsServer.Area {

    private static final String SESSION_COOKIE = "LSSID";

    private final NewsServer server;
    /** Answers the profile with the figures the side menu shows, and reads Basic credentials. */
    private final QArea qArea;
    private final Random random = new Random();

    QAccountArea(NewsServer server, QArea qArea) {
        this.server = server;
        this.qArea = qArea;
    }

    @Override
    public Object route(NewsServer.Call c) throws Exception {
        if (c.path.equals("/news/LsAccount/ajax/tap/register")) {
            return register(c);
        }
        Matcher m = NewsServer.match("/news/api2/(.+)\\.json", c.path);
        if (m == null) {
            return null;
        }
        String path = m.group(1);
        if (path.equals("inner/userProfile") && "POST".equals(c.method)) {
            return updateProfile(c);
        } else if (path.equals("inner/userProfile")) {
            return login(c);
        } else if (path.equals("inner/getMobileCheckCode")) {
            String mobile = c.params.get("mobile_phone");
            if ("user_register".equals(c.params.get("for")) && find("mobile", mobile) != null) {
                return error(2, "该手机号已注册");
            }
            return sendCode(mobile);
        } else if (path.equals("inner/bindMobile")) {
            Map<String, Object> user = sessionUser(server, c);
            if (user == null) {
                return error(401, "请先登录");
            }
            if (!checkCode(c.params.get("mobile_phone"), c.params.get("check_code"))) {
                return error(3, "验证码错误");
            }
            user.put("mobile", c.params.get("mobile_phone"));
            return ok("手机绑定成功");
        } else if (path.equals("password/get_by_nickname")) {
            Map<String, Object> user = find("username", c.params.get("nickname"));
            if (user == null) {
                return error(4, "用户不存在");
            }
            Map<String, Object> bind = new LinkedHashMap<>();
            bind.put("is_bind_mobile", !AccountArea.isEmpty(user.get("mobile")));
            return ok(bind);
        } else if (path.equals("password/email")) {
            Map<String, Object> user = find("username", c.params.get("nickname"));
            if (user == null || !String.valueOf(c.params.get("email")).equals(user.get("email"))) {
                return error(5, "昵称与邮箱不符");
            }
            Map<String, Object> mail = new LinkedHashMap<>();
            mail.put("mail_uri", "mailto:" + user.get("email"));
            return ok(mail);
        } else if (path.equals("password/mobile_checkcode")) {
            Map<String, Object> user = find("username", c.params.get("nickname"));
            if (user == null || !String.valueOf(c.params.get("mobile_phone")).equals(user.get("mobile"))) {
                return error(6, "手机号与绑定的不符");
            }
            return sendCode(c.params.get("mobile_phone"));
        } else if (path.equals("password/phone")) {
            Map<String, Object> user = find("username", c.params.get("nickname"));
            if (user == null || !String.valueOf(c.params.get("phone")).equals(user.get("mobile"))) {
                return error(6, "手机号与绑定的不符");
            }
            if (!checkCode(c.params.get("phone"), c.params.get("check_code"))) {
                return error(3, "验证码错误");
            }
            user.put("password", c.params.get("password"));
            return ok("密码已修改");
        }
        return null;
    }

    /**
     * Signs in with the Basic credentials: the profile, and a new session cookie that the calls
     * without credentials send back. Without credentials, the session's own profile.
     */
    private Object login(NewsServer.Call c) {
        if (c.authorization == null || !c.authorization.startsWith("Basic ")) {
            Map<String, Object> user = sessionUser(server, c);
            return user == null ? error(401, "请先登录") : ok(qArea.profile(user));
        }
        Map<String, Object> user = qArea.basicUser(c);
        if (user == null) {
            return error(1, "用户名或密码错误");
        }
        String session = UUID.randomUUID().toString();
        synchronized (server.sessions) {
            server.sessions.put(session, user);
        }
        c.setCookie = SESSION_COOKIE + "=" + session + "; Path=/";
        return ok(qArea.profile(user));
    }

    /** The real name and address of the session's user; id must be that user's. */
    private Object updateProfile(NewsServer.Call c) {
        Map<String, Object> user = sessionUser(server, c);
        if (user == null || !String.valueOf(user.get("uid")).equals(c.params.get("id"))) {
            return error(401, "请先登录");
        }
        for (String field : new String[]{"realname", "address"}) {
            if (c.params.containsKey(field)) {
                user.put(field, c.params.get(field));
            }
        }
        return ok("资料已保存");
    }

    /** A new user named by the nickname, with an e-mail address or a mobile number checked by its code. */
    private Object register(NewsServer.Call c) {
        String nickname = c.params.get("nickname");
        String mobile = c.params.get("mobile_phone");
        if (find("username", nickname) != null) {
            return error(7, "该昵称已被使用");
        }
        if (mobile != null && !checkCode(mobile, c.params.get("check_code"))) {
            return error(3, "验证码错误");
        }
        List<Map<String, Object>> users = server.list("users");
        int uid = 0;
        for (Map<String, Object> user : users) {
            uid = Math.max(uid, ((Number) user.get("uid")).intValue());
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("uid", uid + 1);
        user.put("username", nickname);
        user.put("password", c.params.get("password"));
        user.put("name", nickname);
        user.put("mobile", mobile);
        user.put("email", c.params.get("email"));
        synchronized (users) {
            users.add(user);
        }
        server.data.put("users", users);
        return ok("注册成功");
    }

    private Object sendCode(String mobile) {
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            return error(8, "手机号码不正确");
        }
        synchronized (server.smsCodes) {
            server.smsCodes.put(mobile, String.format("%06d", random.nextInt(1000000)));
        }
        return ok("验证码已发送到 " + mobile);
    }

    /** Whether the code is the one last sent to the number; a code serves once. */
    private boolean checkCode(String mobile, String code) {
        synchronized (server.smsCodes) {
            return code != null && code.equals(server.smsCodes.get(mobile)) && server.smsCodes.remove(mobile) != null;
        }
    }

    static Map<String, Object> sessionUser(NewsServer server, NewsServer.Call c) {
        if (c.cookie == null) {
            return null;
        }
        for (String part : c.cookie.split(";\\s*")) {
            if (part.startsWith(SESSION_COOKIE + "=")) {
                synchronized (server.sessions) {
                    return server.sessions.get(part.substring(SESSION_COOKIE.length() + 1));
                }
            }
        }
        return null;
    }

    private Map<String, Object> find(String field, String value) {
        for (Map<String, Object> user : server.list("users")) {
            if (value != null && value.equals(user.get(field))) {
                return user;
            }
        }
        return null;
    }
}
