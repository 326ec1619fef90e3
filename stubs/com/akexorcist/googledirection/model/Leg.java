// Stand-in for the directions client's Leg: the points to draw plus distance and duration.
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;

public class Leg {
    private final ArrayList<LatLng> directionPoint;
    private final Info distance, duration;

    public Leg(ArrayList<LatLng> directionPoint, Info distance, Info duration) {
        this.directionPoint = directionPoint;
        this.distance = distance;
        this.duration = duration;
    }

    public ArrayList<LatLng> getDirectionPoint() { return directionPoint; }
    public Info getDistance() { return distance; }
    public Info getDuration() { return duration; }
}
