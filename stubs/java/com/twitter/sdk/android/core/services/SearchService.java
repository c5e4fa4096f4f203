// Stand-in for Twitter Kit: SearchService, with a stand-in for the search server that searches the tweets a run puts into it.
package com.twitter.sdk.android.core.services;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.params.Geocode;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Answers searches from the in-memory serverTweets list, in list order, filtered by language and
 * geocode distance and cut at count, with no network request, unlike Twitter Kit's Retrofit-backed
 * SearchService.
 */
public class SearchService {

    // the tweets on the search server
    public static final List<Tweet> serverTweets = new ArrayList<>();

    // q is not evaluated; locale, resultType, until, sinceId, maxId and includeEntities are not either
    public Call<Search> tweets(String q, Geocode geocode, String lang, String locale, String resultType, Integer count,
                               String until, Long sinceId, Long maxId, Boolean includeEntities) {
        return new SearchCall(geocode, lang, count);
    }

    private static class SearchCall implements Call<Search> {
        private final Geocode m_geocode;
        private final String m_lang;
        private final Integer m_count;

        SearchCall(Geocode geocode, String lang, Integer count) {
            m_geocode = geocode;
            m_lang = lang;
            m_count = count;
        }

        private Search search() {
            List<Tweet> found = new ArrayList<>();
            for (Tweet t : new ArrayList<>(serverTweets)) {
                if (m_count != null && found.size() >= m_count)
                    break;
                if (m_lang != null && !m_lang.equals(t.lang))
                    continue;
                if (m_geocode != null && !within(t, m_geocode))
                    continue;
                found.add(t);
            }
            return new Search(found);
        }

        // by the tweet's point, else its place's bounding-box centre; a tweet with neither is not found
        private static boolean within(Tweet t, Geocode g) {
            double lat, lng;
            if (t.coordinates != null) {
                lng = t.coordinates.coordinates.get(0);
                lat = t.coordinates.coordinates.get(1);
            } else if (t.place != null && t.place.boundingBox != null) {
                double[] min = { Double.MAX_VALUE, Double.MAX_VALUE }, max = { -Double.MAX_VALUE, -Double.MAX_VALUE };
                for (List<Double> corner : t.place.boundingBox.coordinates.get(0)) {
                    for (int i = 0; i < 2; i++) {
                        min[i] = Math.min(min[i], corner.get(i));
                        max[i] = Math.max(max[i], corner.get(i));
                    }
                }
                lng = (min[0] + max[0]) * 0.5;
                lat = (min[1] + max[1]) * 0.5;
            } else {
                return false;
            }
            float[] dist_m = new float[1];
            Location.distanceBetween(g.latitude, g.longitude, lat, lng, dist_m);
            return dist_m[0] <= g.radius * g.distance.metres;
        }

        // the answer comes on the main thread
        @Override
        public void enqueue(final Callback<Search> callback) {
            // Unlike Retrofit, which runs the request off the main thread, the search itself runs
            // inside this posted task, so it sees serverTweets as they stand when the task runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(SearchCall.this, Response.success(search()));
                }
            });
        }

        // the app only enqueues: the rest of retrofit2.Call is not served
        @Override
        public Response<Search> execute() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isExecuted() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void cancel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isCanceled() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Call<Search> clone() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Request request() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Timeout timeout() {
            throw new UnsupportedOperationException();
        }
    }
}
