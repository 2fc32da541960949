/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.ui;

/** A screen that registers its broadcast receivers while it lives. */
public interface I_BroadcastReg {

    void registerBroadcast();

    void unRegisterBroadcast();
}
