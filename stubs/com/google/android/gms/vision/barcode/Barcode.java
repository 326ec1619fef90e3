// Stand-in for the Mobile Vision Barcode: a decoded code (format, raw and display value), Parcelable so the
// scanner activity can return it in an Intent.
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;

    public Barcode() {}

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeInt(format);
        out.writeString(rawValue);
        out.writeString(displayValue);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override public Barcode createFromParcel(Parcel in) {
            Barcode b = new Barcode();
            b.format = in.readInt();
            b.rawValue = in.readString();
            b.displayValue = in.readString();
            return b;
        }

        @Override public Barcode[] newArray(int size) { return new Barcode[size]; }
    };
}
