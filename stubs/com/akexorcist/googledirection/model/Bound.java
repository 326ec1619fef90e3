// Stand-in for the directions client's Bound: the south-west and north-east corners of a route.
package com.akexorcist.googledirection.model;

public class Bound {
    private final Coordination southwest, northeast;

    public Bound(Coordination southwest, Coordination northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public Coordination getSouthwestCoordination() { return southwest; }
    public Coordination getNortheastCoordination() { return northeast; }
}
