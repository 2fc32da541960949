/*
 * Stand-in for the Youku player SDK (com.youku), which no registry serves: a plain stand-in; it
 * plays and downloads nothing.
 */
package com.youku.player;

/** The picture qualities a video can be switched to. */
public enum VideoQuality {
    STANDARD, HIGHT, SUPER, P1080
}
