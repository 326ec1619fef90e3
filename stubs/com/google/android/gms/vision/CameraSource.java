// Stand-in for the Mobile Vision CameraSource: there is no camera here, so it captures nothing; tests feed
// frames straight to the detector with Detector.receiveFrame.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;
import java.io.IOException;

public class CameraSource {
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException { return this; }
    public void stop() {}
    public void release() {}

    public static class Builder {
        public Builder(Context context, Detector<?> detector) {}
        public CameraSource build() { return new CameraSource(); }
    }
}
