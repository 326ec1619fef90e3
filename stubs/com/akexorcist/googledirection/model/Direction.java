// Stand-in for the directions client's Direction: one route with one leg, a straight walk from origin to
// destination; distance is great-circle ("850 m", "1.2 km"), duration at 5 km/h ("1 min", "12 mins").
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Direction {
    private final List<Route> routeList;

    private Direction(List<Route> routeList) { this.routeList = routeList; }

    public static Direction walking(LatLng from, LatLng to) {
        double meters = haversine(from, to);
        long m = Math.round(meters);
        long seconds = Math.round(meters / (5000.0 / 3600));
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        Info distance = new Info(m < 1000 ? m + " m" : String.format(Locale.US, "%.1f km", meters / 1000), String.valueOf(m));
        Info duration = new Info(minutes + (minutes == 1 ? " min" : " mins"), String.valueOf(seconds));
        ArrayList<LatLng> points = new ArrayList<>();
        points.add(from);
        points.add(to);
        Bound bound = new Bound(
                new Coordination(new LatLng(Math.min(from.latitude, to.latitude), Math.min(from.longitude, to.longitude))),
                new Coordination(new LatLng(Math.max(from.latitude, to.latitude), Math.max(from.longitude, to.longitude))));
        return new Direction(Collections.singletonList(
                new Route(bound, Collections.singletonList(new Leg(points, distance, duration)))));
    }

    private static double haversine(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    /**
     * Always true in this stub, unlike the library's Direction, where it is true only when the
     * response status is OK.
     */
    public boolean isOK() { return true; }

    public List<Route> getRouteList() { return routeList; }
}
