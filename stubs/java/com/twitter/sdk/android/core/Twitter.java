// Stand-in for Twitter Kit: Twitter, keeps the configuration the app starts Twitter Kit with.
package com.twitter.sdk.android.core;

public class Twitter {

    static TwitterConfig s_config;

    public static void initialize(TwitterConfig config) {
        s_config = config;
    }
}
