// Stand-in for Twitter Kit: Place, the named place of a tweet with its bounding box.
package com.twitter.sdk.android.core.models;

import java.util.List;

public class Place {

    public String name;
    public BoundingBox boundingBox;

    public static class BoundingBox {
        public String type;
        // a list of rings (the first is used), each a list of [longitude, latitude] corners
        public List<List<List<Double>>> coordinates;
    }
}
