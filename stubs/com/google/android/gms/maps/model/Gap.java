// Stand-in for the Google Maps Gap: a gap of the given length (px) in a polyline pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) { this.length = length; }
}
