// Stand-in for the directions client's Route: its bounding box and legs.
package com.akexorcist.googledirection.model;

import java.util.List;

public class Route {
    private final Bound bound;
    private final List<Leg> legList;

    public Route(Bound bound, List<Leg> legList) {
        this.bound = bound;
        this.legList = legList;
    }

    public Bound getBound() { return bound; }
    public List<Leg> getLegList() { return legList; }
}
