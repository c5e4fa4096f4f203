// Stand-in for Twitter Kit: TwitterConfig and its Builder, a plain record of the settings.
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {

    public DefaultLogger logger;
    public TwitterAuthConfig twitterAuthConfig;
    public boolean debug;

    public static class Builder {
        private final TwitterConfig m_config = new TwitterConfig();

        public Builder(Context context) {
        }

        public Builder logger(DefaultLogger logger) { m_config.logger = logger; return this; }

        public Builder twitterAuthConfig(TwitterAuthConfig auth_config) { m_config.twitterAuthConfig = auth_config; return this; }

        public Builder debug(boolean debug) { m_config.debug = debug; return this; }

        public TwitterConfig build() {
            return m_config;
        }
    }
}
