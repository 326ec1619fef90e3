// Stand-in for the directions client's DirectionConverter: turns route points into PolylineOptions for the map.
package com.akexorcist.googledirection.util;

import android.content.Context;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;

public final class DirectionConverter {
    private DirectionConverter() {}

    public static PolylineOptions createPolyline(Context context, ArrayList<LatLng> points, int width, int color) {
        return new PolylineOptions().addAll(points).width(width).color(color);
    }
}
