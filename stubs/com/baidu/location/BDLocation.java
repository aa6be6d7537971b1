/* Stand-in for the location SDK's BDLocation: a fix, or latitude and longitude Double.MIN_VALUE when there is none (a device service, see README). */
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final String address;

    BDLocation(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The address when it was asked for and the Geocoder found one, else null. */
    public String getAddrStr() {
        return address;
    }
}
