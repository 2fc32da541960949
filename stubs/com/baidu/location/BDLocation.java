/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: the members
 * the app uses, written from their callers.
 */
package com.baidu.location;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** A location fix: coordinates and the address parts down to the street number. */
public class BDLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
    private String city;
    private String district;
    private String street;
    private String streetNumber;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    /** The fix as a JSON object with the same field names as the getters. */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("city", city);
            json.put("district", district);
            json.put("street", street);
            json.put("streetNumber", streetNumber);
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }
}
