// Stand-in for the directions server and its client: instead of asking a server, execute() computes a straight
// walking route from origin to destination (great-circle distance, 5 km/h) and answers on the main looper.
package com.akexorcist.googledirection;

import android.os.Handler;
import android.os.Looper;
import com.akexorcist.googledirection.model.Direction;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleDirection {
    private LatLng origin, destination;

    private GoogleDirection() {}

    public static GoogleDirection withServerKey(String key) { return new GoogleDirection(); }

    public GoogleDirection from(LatLng origin) { this.origin = origin; return this; }
    public GoogleDirection to(LatLng destination) { this.destination = destination; return this; }
    /** Accepted and ignored: a straight line crosses no ferries or highways. */
    public GoogleDirection avoid(String avoidType) { return this; }
    /** Accepted and ignored: the route is always on foot. */
    public GoogleDirection transportMode(String mode) { return this; }

    public void execute(DirectionCallback callback) {
        Direction direction = Direction.walking(origin, destination);
        new Handler(Looper.getMainLooper()).post(() -> callback.onDirectionSuccess(direction, null));
    }
}
