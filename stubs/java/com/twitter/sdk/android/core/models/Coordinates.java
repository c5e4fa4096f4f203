// Stand-in for Twitter Kit: Coordinates, the point a tweet was sent from, as [longitude, latitude].
package com.twitter.sdk.android.core.models;

import java.util.Arrays;
import java.util.List;

public class Coordinates {

    public final List<Double> coordinates;

    public Coordinates(Double longitude, Double latitude) {
        coordinates = Arrays.asList(longitude, latitude);
    }
}
