// Stand-in for the directions client's TransportMode constants.
package com.akexorcist.googledirection.constant;

public final class TransportMode {
    public static final String WALKING = "walking";

    private TransportMode() {}
}
