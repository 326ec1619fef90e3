// Stand-in for the Google Maps GoogleMap: draws nothing, keeps what the app gives it (markers, polylines,
// camera, style, my-location flag, tap listeners) so tests can read it, and delivers taps via tapMarker/tapMap.
package com.google.android.gms.maps;

import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }

    final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private MapStyleOptions style;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    public GoogleMap() { this(null); }
    GoogleMap(View view) { this.view = view; }

    public Marker addMarker(MarkerOptions o) {
        Marker m = new Marker(markers, o.getPosition(), o.getTitle(), o.getIcon());
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions o) {
        Polyline p = new Polyline(polylines, o);
        polylines.add(p);
        return p;
    }

    public void animateCamera(CameraUpdate update) { camera = update.resolve(this); }
    public CameraPosition getCameraPosition() { return camera; }

    public boolean setMapStyle(MapStyleOptions style) { this.style = style; return true; }
    public MapStyleOptions getMapStyle() { return style; }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }

    /** Markers currently on the map (a copy). */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    /** Polylines currently on the map (a copy). */
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    /** Delivers a tap on the marker to the stored listener; false when none is set. */
    public boolean tapMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /** Delivers a tap on empty map to the stored listener, if any. */
    public void tapMap(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }
}
