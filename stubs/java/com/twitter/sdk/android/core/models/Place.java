// Stand-in for Twitter Kit: Place, the named place of a tweet with its bounding box.
package com.twitter.sdk.android.core.models;

import java.util.List;

public class Place {

    public final String name;
    public final BoundingBox boundingBox;

    public Place(String name, BoundingBox boundingBox) {
        this.name = name;
        this.boundingBox = boundingBox;
    }

    public static class BoundingBox {
        public final String type;
        // a list of rings (the first is used), each a list of [longitude, latitude] corners
        public final List<List<List<Double>>> coordinates;

        public BoundingBox(String type, List<List<List<Double>>> coordinates) {
            this.type = type;
            this.coordinates = coordinates;
        }
    }
}
