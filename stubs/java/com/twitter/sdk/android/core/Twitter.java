// Stand-in for Twitter Kit: Twitter, whose start needs nothing in the stand-in.
package com.twitter.sdk.android.core;

public class Twitter {

    public static void initialize(TwitterConfig config) {
    }
}
