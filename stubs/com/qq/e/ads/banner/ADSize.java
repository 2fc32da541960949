/*
 * Stand-in for the Tencent GDT ads SDK (com.qq.e.ads), which no registry serves: a plain stand-in;
 * it shows nothing and reports that no ad came.
 */
package com.qq.e.ads.banner;

/** The size of an ad slot; -1 is the full width. */
public class ADSize {

    public static final ADSize BANNER = new ADSize(-1, 50);

    private final int width;
    private final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
