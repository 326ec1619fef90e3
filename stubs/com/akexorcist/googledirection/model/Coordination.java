// Stand-in for the directions client's Coordination: one corner point of a route's bounds.
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

public class Coordination {
    private final LatLng coordination;

    public Coordination(LatLng coordination) { this.coordination = coordination; }

    public LatLng getCoordination() { return coordination; }
}
