package com.bradaro.app.bradaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.twitter.sdk.android.core.models.Coordinates;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.SearchService;

import net.calrozo.bradaro.projectweltweiser.MainActivityPhoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

// Job 8: tweets near the location joined to POIs within 100 m, shown above the preview text and opened by a tap.
@RunWith(RobolectricTestRunner.class)
public class TweetsTest {

    static Tweet tweet(String id, String text, double lat, double lng) {
        return new Tweet(id, text, "en", new User("zuerifan"), null, new Coordinates(lng, lat));
    }

    @Test
    public void tweets_joined_shown_and_opened() throws Exception {
        HostPart.new_device(true);
        Tweet joined = tweet("1001", "Spent the whole afternoon among the old costumes and armour, worth it!", 47.3799, 8.5410); // 35 m from the Landesmuseum
        SearchService.serverTweets.add(joined);
        SearchService.serverTweets.add(tweet("1002", "Trains everywhere today!", 47.3779, 8.54025)); // at the Hauptbahnhof, but shorter than 50 characters
        SearchService.serverTweets.add(tweet("1003", "Lovely view over the roofs from up here on the hill this evening.", 47.37775, 8.5481)); // 150 m from the ETH

        MainActivityPhoneApp app = HostPart.phone_at_start(0);
        View view = HostPart.canvas_view(app);

        assertEquals(Collections.singleton(910002L), Core.twitter_manager.uid_to_tweet.keySet());
        // a name with no Latin letters or digits matches no tweet by its text
        assertNull(Core.twitter_manager.get_twitter_tweet(new float[] {47.37775f, 8.5481f}, "チューリッヒ", 1L));
        POI poi = HostPart.focus(app);
        assertEquals("Landesmuseum Zürich", HostPart.name(poi));
        assertSame(joined, poi.get_tweet());
        assertEquals(POI.PREVIEW_TYPE.PREVIEW_TWITTER, poi.preview_type);
        assertTrue(HostPart.drawn_texts(view).contains("\uf099 @zuerifan: "));
        String[] preview = poi.get_preview_text().lines;
        assertEquals("", preview[0]); // the line of the tweet's author
        assertTrue(preview[1].startsWith("Spent the whole"));

        HostPart.enhance(view);
        HostPart.tap(view, 0.5f, 0.6f); // the preview
        assertEquals("https://twitter.com/zuerifan/status/1001", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
