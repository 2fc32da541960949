/*
 * Stand-in for the Umeng auto-update SDK (com.umeng.update), which no registry serves: a plain
 * stand-in; UmengUpdateAgent asks the app's own server for the latest version.
 */
package com.umeng.update;

import org.json.JSONObject;

/** What an update check found; the app passes it on to the update dialog. */
public class UpdateResponse {

    public String version;
    public String updateLog;
    public String path;

    /** Reads the version, its notes and its download link from the app server's answer. */
    public UpdateResponse(JSONObject data) {
        version = data.optString("version");
        updateLog = data.optString("desc");
        path = data.optString("source_link");
    }
}
