/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: the members
 * the app uses, written from their callers.
 */
package com.baidu.location;

/** What a {@link LocationClient} is asked for: timeout, GPS, address detail, coordinates, period. */
public class LocationClientOption {

    private int timeOut;
    private boolean openGps;
    private String addrType;
    private String coorType;
    private int scanSpan;

    /** Milliseconds a request may take. */
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** "all" asks for the address with the fix. */
    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    /** Coordinate system of the fix, e.g. "bd09ll". */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Milliseconds between repeated requests. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
