// Stand-in for Twitter Kit: TwitterAuthConfig, the app's consumer key and secret, which the stand-in search server does not ask for.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
