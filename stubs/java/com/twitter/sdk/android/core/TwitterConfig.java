// Stand-in for Twitter Kit: TwitterConfig and its Builder (the stand-in search server needs none of the settings, so they are not kept).
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder logger(DefaultLogger logger) { return this; }

        public Builder twitterAuthConfig(TwitterAuthConfig auth_config) { return this; }

        public Builder debug(boolean debug) { return this; }

        public TwitterConfig build() {
            return new TwitterConfig();
        }
    }
}
