// Stand-in for the Mobile Vision BarcodeDetector: decodes a frame's bitmap with ZXing (only QR codes when
// built with Barcode.QR_CODE, any ZXing format otherwise). No code found gives an empty SparseArray.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector extends Detector<Barcode> {
    private final int formats;

    private BarcodeDetector(int formats) { this.formats = formats; }

    @Override public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        try {
            // Only exactly QR_CODE limits decoding to QR; other masks try any ZXing format, though
            // Mobile Vision honours each bit.
            Result[] results = new GenericMultipleBarcodeReader(
                    formats == Barcode.QR_CODE ? new QRCodeReader() : new MultiFormatReader()).decodeMultiple(image);
            for (Result r : results) {
                Barcode b = new Barcode();
                // Non-QR codes get format 0 here, whereas Mobile Vision reports the matching
                // format constant.
                b.format = r.getBarcodeFormat() == BarcodeFormat.QR_CODE ? Barcode.QR_CODE : 0;
                b.rawValue = r.getText();
                b.displayValue = r.getText();
                found.put(found.size(), b);
            }
        } catch (NotFoundException e) {
            // nothing in this frame
        }
        return found;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {}

        public Builder setBarcodeFormats(int formats) { this.formats = formats; return this; }

        public BarcodeDetector build() { return new BarcodeDetector(formats); }
    }
}
