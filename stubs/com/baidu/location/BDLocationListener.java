/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: the members
 * the app uses, written from their callers.
 */
package com.baidu.location;

/** Receives the fixes of a {@link LocationClient}. */
public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation location);
}
