// Stand-in for Twitter Kit: Geocode, a circle around a point that a search is limited to.
package com.twitter.sdk.android.core.services.params;

public class Geocode {

    public enum Distance {
        KILOMETERS(1000.0);

        public final double metres;

        Distance(double metres) {
            this.metres = metres;
        }
    }

    public final double latitude;
    public final double longitude;
    public final int radius;
    public final Distance distance;

    public Geocode(double latitude, double longitude, int radius, Distance distance) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.distance = distance;
    }
}
