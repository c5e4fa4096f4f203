// Stand-in for Twitter Kit: TwitterCore, hands out the API client.
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static TwitterCore s_instance;
    private final TwitterApiClient m_api_client = new TwitterApiClient();

    /**
     * Works without Twitter.initialize here; the real one throws IllegalStateException.
     */
    public static synchronized TwitterCore getInstance() {
        if (s_instance == null)
            s_instance = new TwitterCore();
        return s_instance;
    }

    public TwitterApiClient getApiClient() {
        return m_api_client;
    }
}
