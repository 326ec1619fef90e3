// Stand-in for the Mobile Vision Frame: one camera image (a Bitmap) handed to a Detector.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private Bitmap bitmap;

    public Bitmap getBitmap() { return bitmap; }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap image) { frame.bitmap = image; return this; }
        public Frame build() { return frame; }
    }
}
