// Stand-in for Twitter Kit: Search, the tweets a search found.
package com.twitter.sdk.android.core.models;

import java.util.List;

public class Search {

    public final List<Tweet> tweets;

    public Search(List<Tweet> tweets) {
        this.tweets = tweets;
    }
}
