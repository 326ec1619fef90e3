// Stand-in for the Google Maps Marker: a marker kept in the stand-in GoogleMap's list; remove() drops it from there.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private boolean visible = true;

    public Marker(List<Marker> owner, LatLng position, String title, BitmapDescriptor icon) {
        this.owner = owner;
        this.position = position;
        this.title = title;
        this.icon = icon;
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void remove() { owner.remove(this); }
}
