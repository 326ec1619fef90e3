// Stand-in for Google Play services GoogleApiClient: only the ConnectionCallbacks interface MainActivity implements.
package com.google.android.gms.common.api;

import android.os.Bundle;

public abstract class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }
}
