/*
 * Stand-in for AndroidEventBus (org.simple.eventbus), which no registry serves: the members the
 * app calls, written from their callers.
 */
package org.simple.eventbus;

/** The thread a subscriber method is called on. */
public enum ThreadMode {
    /** The main (UI) thread. */
    MAIN
}
