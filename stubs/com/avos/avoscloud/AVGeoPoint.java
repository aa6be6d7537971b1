/* Replacement for the cloud SDK's AVGeoPoint: a latitude/longitude pair (in-process stand-in). */
package com.avos.avoscloud;

public class AVGeoPoint {
    private final double latitude;
    private final double longitude;

    public AVGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Great-circle distance by the haversine formula, earth radius 6371 km. */
    public double distanceInKilometersTo(AVGeoPoint p) {
        double dLat = Math.toRadians(p.latitude - latitude);
        double dLon = Math.toRadians(p.longitude - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(p.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
