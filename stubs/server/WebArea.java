/*
 * Part of the server replacement (see NewsServer): the web pages the app opens in its in-app
 * browser and its JS-bridge page (seed key "web_pages": a page per path, with a script that calls
 * the bridge's lsapp-action: links in turn), and the APK file that common/appversion announces.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

class WebArea implements NewsServer.Area {

    private final NewsServer server;

    WebArea(NewsServer server) {
        this.server = server;
    }

    @Override
    public Object route(NewsServer.Call c) {
        Map<?, ?> pages = (Map<?, ?>) server.data.get("web_pages");
        Map<?, ?> page = (Map<?, ?>) pages.get(c.path);
        if (page != null) {
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                    .append(page.get("title")).append("</title></head><body><h1>").append(page.get("title"))
                    .append("</h1><p>").append(page.get("text")).append("</p><script>\nvar calls = [");
            for (Object call : (List<?>) page.get("script")) {
                html.append("\n  '").append(call).append("',");
            }
            html.append("\n];\nfor (var i = 0; i < calls.length; i++) { location.href = calls[i]; }\n</script></body></html>");
            return new NewsServer.Raw("text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (c.path.equals("/app/news.apk")) {
            Object version = ((Map<?, ?>) server.data.get("app_version")).get("version");
            return new NewsServer.Raw("application/vnd.android.package-archive",
                    ("PK news apk, version " + version).getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }
}
