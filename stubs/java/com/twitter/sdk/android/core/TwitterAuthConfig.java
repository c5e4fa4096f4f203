// Stand-in for Twitter Kit: TwitterAuthConfig, the app's consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public final String consumerKey;
    public final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
