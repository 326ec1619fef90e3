// Stand-in for the Google Maps PatternItem: one piece (Dash or Gap) of a polyline's stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {}
