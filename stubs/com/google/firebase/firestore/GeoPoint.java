// Stand-in for Cloud Firestore's GeoPoint: an immutable latitude/longitude value.
package com.google.firebase.firestore;

public class GeoPoint {
    private final double latitude, longitude;

    /**
     * Unlike Firestore, takes any latitude and longitude without range checks.
     */
    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    @Override public boolean equals(Object o) {
        return o instanceof GeoPoint && ((GeoPoint) o).latitude == latitude && ((GeoPoint) o).longitude == longitude;
    }

    @Override public int hashCode() { return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode(); }

    @Override public String toString() { return "GeoPoint(" + latitude + ", " + longitude + ")"; }
}
