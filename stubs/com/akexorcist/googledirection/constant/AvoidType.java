// Stand-in for the directions client's AvoidType constants.
package com.akexorcist.googledirection.constant;

public final class AvoidType {
    public static final String FERRIES = "ferries";
    public static final String HIGHWAYS = "highways";

    private AvoidType() {}
}
