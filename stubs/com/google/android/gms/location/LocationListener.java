// Stand-in for Google Play services' LocationListener interface (MainActivity implements it; nothing calls it here).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
