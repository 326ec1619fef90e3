// Stand-in for Google Play services LocationRequest: interval, fastest interval and priority of location updates
// (only the interval is passed on to Android's LocationManager).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private long fastestInterval = 600000;
    private int priority = 102;

    public long getInterval() { return interval; }
    public void setInterval(long interval) { this.interval = interval; }
    public long getFastestInterval() { return fastestInterval; }
    public void setFastestInterval(long fastestInterval) { this.fastestInterval = fastestInterval; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
}
