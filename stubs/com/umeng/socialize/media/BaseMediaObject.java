/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: a plain
 * stand-in; no platform client is reached, so no share or sign-in completes.
 */
package com.umeng.socialize.media;

/** Shared content: a link with a title, a thumbnail and a description. */
public abstract class BaseMediaObject {

    private final String url;
    private String title;
    private UMImage thumb;
    private String description;

    protected BaseMediaObject(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** What a platform would be handed: title, description and link. */
    @Override
    public String toString() {
        return title + " | " + description + " | " + url;
    }
}
