// Stand-in for the Google Maps CameraUpdateFactory: builds CameraUpdates the stand-in GoogleMap applies at once.
// newLatLngBounds centres on the bounds and picks the zoom that fits them (minus padding) into the MapView,
// or into a nominal 1080x1920 px view when the MapView has no size yet.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(latLng, zoom, c.tilt, c.bearing);
        });
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            boolean sized = map.view != null && map.view.getWidth() > 0 && map.view.getHeight() > 0;
            double w = (sized ? map.view.getWidth() : 1080) - 2.0 * padding;
            double h = (sized ? map.view.getHeight() : 1920) - 2.0 * padding;
            LatLng sw = bounds.southwest, ne = bounds.northeast;
            double lngFrac = (ne.longitude - sw.longitude) / 360;
            double latFrac = (mercator(ne.latitude) - mercator(sw.latitude)) / (2 * Math.PI);
            double zoom = Math.min(Math.min(log2(w / 256 / lngFrac), log2(h / 256 / latFrac)), 21);
            LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            return new CameraPosition(center, (float) zoom, 0, 0);
        });
    }

    private static double mercator(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    private static double log2(double x) { return Math.log(x) / Math.log(2); }
}
