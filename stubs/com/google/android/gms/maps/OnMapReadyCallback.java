// Stand-in for the Google Maps OnMapReadyCallback: called by MapView.getMapAsync with the stand-in GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
