// Stand-in for the Google Maps Dash: a dash of the given length (px) in a polyline pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) { this.length = length; }
}
