/*
 * Fetches recent tweets posted near the device's position and pairs them with points of interest
 * so that a tweet can be shown for a POI. A position update through lat_lng_update starts an
 * asynchronous search, and its callback swaps in a new tweet list under the object lock.
 * update_poi_list then matches tweets that carry a location to the nearest POIs, filling
 * uid_to_tweet and keeping the unmatched tweets. get_twitter_tweet reads that map and falls back
 * to finding the POI's name in the text of an unmatched tweet, so update_poi_list must run first
 * for each POI list version.
 */
package com.bradaro.app.bradaro;

import android.content.Context;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.SearchService;
import com.twitter.sdk.android.core.services.params.Geocode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class TwitterManager {

    /**
     * Pairs a tweet with its text lowercased and stripped of everything but a-z and 0-9, which
     * get_twitter_tweet searches for POI names.
     */
    static class TweetResult {
      Tweet tweet;
      String text_no_whitespaces;
    }

    SearchService searchService;

    /**
     * Latest search results, replaced as a whole by the search callback and read under the object
     * lock.
     */
    ArrayList<TweetResult> s_tweets;
    long s_update_nr;
    /**
     * POI list version that uid_to_tweet was last built for; -1 forces a rebuild on the next
     * update_poi_list call.
     */
    long s_poi_list_version;

    /**
     * POI page id to its matched tweet, filled by update_poi_list and by text matches in
     * get_twitter_tweet.
     */
    HashMap<Long, Tweet> uid_to_tweet;

    static class TweetRecord {
        float[] latlng;
        TweetResult tweet;
    }

    /**
     * Located tweets that no POI claimed in the last update_poi_list run; get_twitter_tweet
     * removes an entry once its text matches a POI.
     */
    ArrayList<TweetRecord> unassociated_tweets;

    TwitterManager(Context context) {
        searchService = null;
        s_tweets = null;
        s_update_nr = 0;
        s_poi_list_version = -1;
        uid_to_tweet = new HashMap<>();
        unassociated_tweets = new ArrayList<>();

        // Init twitter with API keys
        TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        Twitter.initialize(new TwitterConfig.Builder(context).logger(new DefaultLogger(Log.DEBUG)).twitterAuthConfig(authConfig).debug(true).build());

        // Create search service
        searchService = TwitterCore.getInstance().getApiClient().getSearchService();
    }


    float[] current_lat_lng = null;
    Long last_update_time = null;

    final float UPDATE_DISTANCE_THRESHOLD_M = 1000.0f;
    /**
     * 5 * 60 * 1000 = 300000 ms, so the position is refreshed at least every five minutes.
     */
    final float UPDATE_TIME_THRESHOLD_MS = 5.0f * 60.0f * 1000.0f;

    /**
     * Starts a new search when forced, on the first call, or after 300000 ms. Otherwise it
     * searches only if the device moved at least UPDATE_DISTANCE_THRESHOLD_M from the last
     * searched position. For example, a 600 m move two minutes after the last search returns
     * early.
     */
    public void lat_lng_update(float[] lat_lng, boolean force_update) {
        long time = System.currentTimeMillis();
        if (force_update || last_update_time == null || time - last_update_time >= UPDATE_TIME_THRESHOLD_MS) {
            System.out.println("***** TIME HAS PASSED");
        } else {
            // Compute distance
            if (current_lat_lng != null) {
                float distance_m = Misc.getDistance_m(current_lat_lng[0], current_lat_lng[1], lat_lng[0], lat_lng[1]);
                if (distance_m < UPDATE_DISTANCE_THRESHOLD_M)
                    return;
            }
        }

        // Copies the position, so later changes to the caller's array don't move the point that
        // the search and distance checks use.
        current_lat_lng = lat_lng.clone();
        last_update_time = time;

        update_internal();
    }

    void update_internal() {
        if (searchService == null)
            return;

        if (!Misc.show_twitter)
            return;

        String query = "filter:safe";
        int count = 150;
        // Searches within 1 km of the last stored position and asks for up to 150 tweets;
        // current_lat_lng is set by lat_lng_update before this runs.
        Geocode geocode = new Geocode(current_lat_lng[0], current_lat_lng[1], 1, Geocode.Distance.KILOMETERS);
        String language = Misc.preferred_language;
        // An empty language preference is passed as null instead of as an empty language.
        if ("".equals(language))
            language = null;

        Call<Search> searchCall = searchService.tweets(query, geocode, language, null, null, count, null, null, null, null);
        searchCall.enqueue(new Callback<Search>() {
            @Override
            public void success(Result<Search> result) {
                List<Tweet> tweets = result.data.tweets;

                System.out.println("**** RECEIVED TWEETS: " + tweets.size());

                ArrayList<TweetResult> new_tweets = new ArrayList<>();
                for (Tweet tweet : tweets) {
                    TweetResult t = new TweetResult();
                    t.tweet = tweet;
                    // Runs on the callback, not on the caller's thread. For example, "Café #1!"
                    // reduces to "caf1", because the accented letter is dropped along with the
                    // space and punctuation.
                    t.text_no_whitespaces = tweet.text.toLowerCase().replaceAll("[^a-z0-9]", "");
                    System.out.println("Non-Reduced " + tweet.text);
                    System.out.println("Reduced " + t.text_no_whitespaces);
                    new_tweets.add(t);
                }

                // Forward new ones
                synchronized (TwitterManager.this) {
                    // Publishes the whole list at once. Bumping s_update_nr tells pollers there is
                    // new data, and resetting the version makes the next update_poi_list rebuild
                    // the matches even for an unchanged POI list.
                    s_tweets = new_tweets;
                    s_update_nr++;
                    s_poi_list_version = -1;
                }

                // Print new ones
                for (Tweet tweet : tweets) {
                    System.out.println("Text: " + tweet.text);

                    if (tweet.place != null)
                        System.out.println("Place: " + tweet.place.name + " " + tweet.place.boundingBox.type);

                    if (tweet.coordinates != null)
                        System.out.println("Coordinates: " + tweet.coordinates.coordinates.get(0) + " " + tweet.coordinates.coordinates.get(1));

                    System.out.println("Tweet done");
                }
            }
            @Override
            public void failure(TwitterException exception) {
                System.out.println("*** ERROR RECEIVING TWEETS");
            }
        });
    }

    /**
     * Lets callers detect a new batch of search results by comparing this counter with the last
     * value they saw.
     */
    public long get_update_nr() {
        synchronized (this) {
            return s_update_nr;
        }
    }

    static class TweetCandidate {
        float[] latlng;
        float distance;
        Tweet tweet;
    }


    /**
     * Returns the tweet already matched to this page id. Otherwise it joins the first two words of
     * the POI name and reduces them like the tweet text, then takes the first unmatched tweet
     * whose reduced text contains them. It records that match and removes the tweet from the
     * unmatched list, so no other POI can claim it.
     */
    public Tweet get_twitter_tweet(float[] poi_lat_lng, String poi_name, long poi_page_id) {
        // Must be precomputed via update_poi_list(...)
        Tweet result = uid_to_tweet.get(poi_page_id);
        if (result != null)
            return result;

        String[] name_words = poi_name.split(" ");
        // For example, "Grand Central Terminal" becomes "GrandCentral", which reduces to
        // "grandcentral"; a one-word name is used as it is.
        String joined_name = name_words[0] + ((name_words.length == 1) ? "" : name_words[1]);
        String short_name = joined_name.toLowerCase().replaceAll("[^a-z0-9]", "");
        System.out.println("Testing: " + joined_name + " -> " + short_name + " on " + unassociated_tweets.size());
        if (short_name.isEmpty())
            return result; // no Latin letters or digits left to look for

        Iterator<TweetRecord> iter = unassociated_tweets.iterator();
        while (iter.hasNext()) {
            TweetRecord r = iter.next();

            if (r.tweet.text_no_whitespaces.contains(short_name)) {
                System.out.println("INSTANT ! : " + r.tweet.tweet.text);
                uid_to_tweet.put(poi_page_id, r.tweet.tweet);
                iter.remove();
                return r.tweet.tweet;
            }
        }

        return result;
    }

    /**
     * Best POI found so far for a tweet record: its distance in metres and its index in
     * copied_pois.
     */
    static class AssocPair { float distance; int index; }

    // Also updates uid_to_tweet
    public void update_poi_list(long poi_list_version, ArrayList<POI> pois) {
        long start = System.currentTimeMillis();

        ArrayList<TweetResult> current_tweets = null;
        // Skips the work when this version was already processed, and takes the current list under
        // the lock so a concurrent callback swap doesn't split the read.
        synchronized (this) {
            if (s_poi_list_version == poi_list_version)
                return; // Already updated

            s_poi_list_version = poi_list_version;
            current_tweets = s_tweets;
        }

        // Previous matches are dropped even when there are no tweets yet, so the map then stays
        // empty.
        uid_to_tweet.clear();

        // Find tweets with a valid place
        ArrayList<TweetRecord> records = new ArrayList<>();

        if (current_tweets == null)
            return;

        // Tweets starting with these phrases are skipped
        String bad_phrases[] = { "i'm at", "et a " };

        for (TweetResult tweet : current_tweets) {
            // Tweets shorter than 50 characters, and those starting with one of the bad phrases,
            // are skipped before any location is worked out.
            if (tweet.tweet.text.length() < 50)
                continue;
            boolean bad = false;
            String ready_text = tweet.tweet.text.toLowerCase();
            for (int i = 0; i < bad_phrases.length; i++) {
                if (ready_text.startsWith(bad_phrases[i])) {
                    bad = true;
                }
            }
            if (bad)
                continue;

            float[] latlng = null;

            // By bounding box
            if (tweet.tweet.place != null) {
                float[] coord0 = new float[]{10000, 10000};
                float[] coord1 = new float[]{-10000, -10000};
                // Reads the four corners of the place's bounding box. Each point is stored
                // longitude first, so index 1 is latitude and index 0 is longitude.
                for (int i = 0; i < 4; i++) {
                    float lat = tweet.tweet.place.boundingBox.coordinates.get(0).get(i).get(1).floatValue();
                    float lng = tweet.tweet.place.boundingBox.coordinates.get(0).get(i).get(0).floatValue();
                    coord0[0] = Math.min(coord0[0], lat);
                    coord0[1] = Math.min(coord0[1], lng);
                    coord1[0] = Math.max(coord1[0], lat);
                    coord1[1] = Math.max(coord1[1], lng);
                }
                // Uses the box centre only for small places, whose diagonal is under 500 m; a
                // city-sized box gives no useful position.
                if (Misc.getDistance_m(coord0[0], coord0[1], coord1[0], coord1[1]) < 500.0f) {
                    latlng = new float[]{ (coord0[0] + coord1[0]) * 0.5f, (coord0[1] + coord1[1]) * 0.5f };
                }
            }

            // By point
            if (latlng == null && tweet.tweet.coordinates != null) {
                // Point coordinates are also longitude first and are swapped into the latlng order
                // used here.
                latlng = new float[]{ tweet.tweet.coordinates.coordinates.get(1).floatValue(),
                                      tweet.tweet.coordinates.coordinates.get(0).floatValue() };
            }

            // Done ?
            if (latlng == null)
                continue;

            TweetRecord record = new TweetRecord();
            record.latlng = latlng;
            record.tweet = tweet;

            records.add(record);
        }

        System.out.println("Have Twitter Candidates: " + records.size() + " / " + current_tweets.size());

        // Copy pois
        ArrayList<POI> copied_pois = new ArrayList<>(pois);
        HashMap<TweetRecord, AssocPair> assoc_map = new HashMap<>();

        // Repeats rounds of greedy matching until a round finds no pair. In each round every POI
        // picks its nearest tweet within 100 m, and each tweet keeps the closest POI that picked
        // it. Matched pairs are then removed, so a POI that lost its tweet can take its next
        // nearest one in the following round.
        while (true) {
            assoc_map.clear();

            for (int i = 0; i < copied_pois.size(); i++) {
                POI poi = copied_pois.get(i);
                float poi_lat = poi.get_lat();
                float poi_lng = poi.get_lng();

                // Closest one please
                Float min_dist_m = null;
                Integer min_dist_r = null;
                for (int j = 0; j < records.size(); j++) {
                    TweetRecord other = records.get(j);

                    // Compute distance and check
                    float dist_m = Misc.getDistance_m(poi_lat, poi_lng, other.latlng[0], other.latlng[1]);

                    if (dist_m > 100.0f)
                        continue; // > 100m

                    // On a tie, the later record replaces the earlier one.
                    if (min_dist_r != null && dist_m > min_dist_m)
                        continue; // Not the best

                    min_dist_r = j;
                    min_dist_m = dist_m;
                }

                // Found ?
                if (min_dist_r != null) {
                    TweetRecord rec = records.get(min_dist_r);

                    AssocPair assoc_pair = assoc_map.get(rec);
                    // A later POI replaces the stored one when it is closer or equally close.
                    if (assoc_pair == null || !(assoc_pair.distance < min_dist_m)) {
                        AssocPair new_pair = new AssocPair();
                        new_pair.distance = min_dist_m;
                        new_pair.index = i;

                        assoc_map.put(rec, new_pair);
                    }
                }
            }

            if (assoc_map.size() == 0)
                break;

            // Found some matches, erase them from the lists
            HashSet<POI> remove_pois = new HashSet<>();
            HashSet<TweetRecord> remove_records = new HashSet<>();

            // Apply associations, exclude those assoc's from future matching
            for (Map.Entry<TweetRecord, AssocPair> entry : assoc_map.entrySet()) {
                TweetRecord r = entry.getKey();
                POI poi = copied_pois.get(entry.getValue().index);

                remove_pois.add(poi);
                remove_records.add(r);
                uid_to_tweet.put(poi.page_id(), r.tweet.tweet);
            }

            // Remove by search
            for (int i = 0; i < copied_pois.size(); i++)
                if (remove_pois.contains(copied_pois.get(i))) {
                    // Removes an element by moving the last one into its slot and shrinking the
                    // list; i-- makes the moved element get checked too. Order isn't preserved,
                    // which matching doesn't need.
                    copied_pois.set(i, copied_pois.get(copied_pois.size() - 1));
                    copied_pois.remove(copied_pois.size() - 1);
                    i--;
                }
            for (int i = 0; i < records.size(); i++)
                if (remove_records.contains(records.get(i))) {
                    records.set(i, records.get(records.size() - 1));
                    records.remove(records.size() - 1);
                    i--;
                }
        }

        // Eventually store
        unassociated_tweets = records;

        // The records left over after matching become unassociated_tweets for the text search in
        // get_twitter_tweet.
        long end = System.currentTimeMillis();
        System.out.println("Association took " + (end - start) + " ms for " + uid_to_tweet.size());
    }
}
