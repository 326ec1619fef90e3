// Stand-in for the Google Maps CameraUpdate: a rule turning the map's current camera into the new one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Rule { CameraPosition apply(GoogleMap map); }

    private final Rule rule;
    CameraUpdate(Rule rule) { this.rule = rule; }
    CameraPosition resolve(GoogleMap map) { return rule.apply(map); }
}
