// Stand-in for the over-the-air translation service's context wrapper: no remote strings here, so wrap() returns
// the given context and the app reads its own resources.
package co.lokalise.android.sdk.core;

import android.content.Context;

public final class LokaliseContextWrapper {
    private LokaliseContextWrapper() {}

    public static Context wrap(Context context) { return context; }
}
