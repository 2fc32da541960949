/*
 * Stand-in for the Umeng auto-update SDK (com.umeng.update), which no registry serves: a plain
 * stand-in; UmengUpdateAgent asks the app's own server for the latest version.
 */
package com.umeng.update;

/** What an update check found; the app passes it on to the update dialog. */
public class UpdateResponse {
}
