/*
 * Part of the replacement of the app's servers (see NewsServer): the paths the other version's
 * daemon commands call (device activation, the stats ping, the medal catalogue, the weather) and
 * its medal screens call (a user's medals and the rankings, from the seed's medal_awards), in
 * that version's envelope {type, status, message} (QArea.ok), the splash ad in the fields the
 * app's ScreenAd reads (the update APK is WebArea's).
 */
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class QDaemonArea implements NewsServer.Area {

    /** The weather names of the codes fa/fb in the seed's forecasts. */
    private static final String[] WEATHER = {"晴", "多云", "阴", "阵雨", "雷阵雨", "雷阵雨伴有冰雹", "雨夹雪", "小雨", "中雨", "大雨"};

    private final NewsServer server;
    /** Activated devices: device id -> the activation's parameters. */
    final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    /** The spm keys the stats ping received, in order. */
    final List<String> spms = new ArrayList<>();

    QDaemonArea(NewsServer server) {
        this.server = server;
    }

    @Override
    public Object route(NewsServer.Call c) throws Exception {
        if (c.path.equals("/news/api2/inner/active_device.json")) {
            synchronized (devices) {
                boolean known = devices.containsKey(c.params.get("device"));
                devices.putIfAbsent(c.params.get("device"), new LinkedHashMap<>(c.params));
                return known ? QArea.error(1, "设备已激活") : QArea.ok(c.params.get("device"));
            }
        } else if (c.path.equals("/common/mobile/stats.json")) {
            synchronized (spms) {
                spms.add(c.params.get("spm"));
            }
            return QArea.ok(null);
        } else if (c.path.equals("/ecom")) {
            return splashAd(c.params.get("di"));
        } else if (c.path.equals("/news/api2/medal/list_meta.json")) {
            return QArea.ok(server.list("q_medals"));
        } else if (c.path.equals("/news/api2/medal/list.json")) {
            return QArea.ok(c.params.containsKey("uid") ? awards(c.params.get("uid"), null) : new ArrayList<>());
        } else if (c.path.equals("/news/api2/medal/list_ranking.json")) {
            return QArea.ok(ranking(c.params.get("id")));
        } else if (c.path.equals("/news/api2/medal/list_ranking_total.json")) {
            return QArea.ok(ranking(null));
        } else if (c.path.equals("/news/api2/life/weather.json")) {
            return weather(c.params.get("city"));
        }
        return null;
    }

    /** The awards of the user (or of everybody when uid is null), of one medal or (null) of all. */
    private List<Map<String, Object>> awards(String uid, String medalId) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> award : server.list("medal_awards")) {
            if ((uid == null || uid.equals(String.valueOf(award.get("uid"))))
                    && (medalId == null || medalId.equals(String.valueOf(award.get("medal_id"))))) {
                Map<String, Object> medal = new LinkedHashMap<>(award);
                medal.put("id", award.get("medal_id"));
                found.add(medal);
            }
        }
        return found;
    }

    /** Users by the number of medals they earned (of one medal, or of all when medalId is null), most first. */
    private List<Map<String, Object>> ranking(String medalId) {
        Map<Object, Map<String, Object>> byUser = new LinkedHashMap<>();
        for (Map<String, Object> award : awards(null, medalId)) {
            Map<String, Object> row = byUser.computeIfAbsent(award.get("uid"), uid -> new LinkedHashMap<>());
            row.put("uid", award.get("uid"));
            row.put("nickname", award.get("nickname"));
            row.put("total", (Integer) row.getOrDefault("total", 0) + (Integer) award.get("count"));
        }
        List<Map<String, Object>> rows = new ArrayList<>(byUser.values());
        rows.sort((a, b) -> (Integer) b.get("total") - (Integer) a.get("total"));
        return rows;
    }

    /** The ad of the slot, shown from an hour ago for its seeded number of hours (title "start,end"). */
    @SuppressWarnings("unchecked")
    private Object splashAd(String slot) {
        Map<String, Object> seeded = (Map<String, Object>) ((Map<String, Object>) server.data.get("splash_ads")).get(slot);
        if (seeded == null) {
            return new LinkedHashMap<>();
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH");
        long now = System.currentTimeMillis();
        Map<String, Object> ad = new LinkedHashMap<>();
        ad.put("clickUrl", seeded.get("clickUrl"));
        ad.put("src", seeded.get("src"));
        ad.put("title", format.format(new Date(now - 3600000L)) + ","
                + format.format(new Date(now + 3600000L * (Integer) seeded.get("hours"))));
        return ad;
    }

    /** The city's forecast (by its code) in the Q version's shape: day and night of each day. */
    private Object weather(String city) {
        List<?> days = (List<?>) ((Map<?, ?>) server.data.get("weather")).get(city);
        if (days == null) {
            return QArea.error(404, "没有这个城市的天气");
        }
        List<Map<String, Object>> forecast = new ArrayList<>();
        for (Object entry : days) {
            Map<?, ?> day = (Map<?, ?>) entry;
            Map<String, Object> daily = new LinkedHashMap<>();
            daily.put("day", half("d", day.get("fa"), day.get("fc")));
            daily.put("night", half("n", day.get("fb"), day.get("fd")));
            forecast.add(daily);
        }
        Map<String, Object> weather = new LinkedHashMap<>();
        weather.put("city", ((Map<?, ?>) server.data.get("weather_cities")).get(city));
        weather.put("forecast", forecast);
        return QArea.ok(weather);
    }

    private static Map<String, Object> half(String time, Object code, Object temperature) {
        Map<String, Object> half = new LinkedHashMap<>();
        half.put("icon", time + code);
        half.put("weather", WEATHER[Integer.parseInt((String) code) % WEATHER.length]);
        half.put("temperature", temperature + "℃");
        return half;
    }
}
