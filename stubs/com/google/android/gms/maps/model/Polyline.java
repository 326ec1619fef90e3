// Stand-in for the Google Maps Polyline: a line kept in the stand-in GoogleMap's list; remove() drops it from there.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final PolylineOptions options;

    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public List<LatLng> getPoints() { return options.getPoints(); }
    public List<PatternItem> getPattern() { return options.getPattern(); }
    public float getWidth() { return options.getWidth(); }
    public int getColor() { return options.getColor(); }
    public void remove() { owner.remove(this); }
}
