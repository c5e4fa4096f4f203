// Stand-in for Twitter Kit: TwitterApiClient, hands out the search service.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.SearchService;

public class TwitterApiClient {

    private final SearchService m_search_service = new SearchService();

    public SearchService getSearchService() {
        return m_search_service;
    }
}
