// Stand-in for Twitter Kit: Tweet, with the fields the app reads and its language.
package com.twitter.sdk.android.core.models;

public class Tweet {

    public final String idStr;
    public final String text;
    public final String lang;
    public final User user;
    public final Place place;
    public final Coordinates coordinates;

    public Tweet(String idStr, String text, String lang, User user, Place place, Coordinates coordinates) {
        this.idStr = idStr;
        this.text = text;
        this.lang = lang;
        this.user = user;
        this.place = place;
        this.coordinates = coordinates;
    }
}
