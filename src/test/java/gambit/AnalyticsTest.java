/*
 * Launches GameActivity for each test, then drives the Tapjoy, Flurry and Mixpanel wrappers
 * through their static calls. Tapjoy and Flurry results are read back as log lines through Native.
 * Mixpanel's are read from the SQLite database that its worker thread fills, which the test polls
 * until the wanted event lands.
 */
package gambit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.jallefen.wos.GameActivity;
import com.jallefen.wos.MixpanelIntegration;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Tapjoy through its stand-in, Flurry through its replacement, Mixpanel through the real
 * SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private GameActivity activity;

    @Before
    public void launch() {
        // setup() runs create, start and resume, which logs the resume() that the Tapjoy test
        // expects first.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void tapjoyAdIsShownAndCallsReachTheService() throws Exception {
        TapjoyHelper.tapjoyRequestAd();
        // The failure code is passed on unchanged, so -2 here must appear as adShown(-2), after an
        // adShown(0).
        GambitAdNotifier.getInstance().getFullScreenAdResponseFailed(-2);
        TapjoyHelper.tapjoyShowOffers();
        TapjoyHelper.tapjoyActionComplete("cpa-1");
        TapjoyHelper.tapjoySetUserId("player-1");
        assertEquals(Arrays.asList("resume()", "adShown(0)", "adShown(-2)"), Native.calls());
        // The Tapjoy log must hold these five lines in this order, the last two carrying the
        // action id and user id that were passed.
        assertEquals(Arrays.asList("getFullScreenAd", "showFullScreenAd", "showOffers", "actionComplete cpa-1",
                "setUserID player-1"), Native.logs("Tapjoy"));
    }

    @Test
    public void flurryEventsCountOnlyInsideASession() {
        FlurryIntegration.StartSession("key");
        FlurryIntegration.LogFlurryEvent("before");
        FlurryIntegration.startSessionCPP("key");
        FlurryIntegration.LogFlurryEventBegin("level");
        FlurryIntegration.LogFlurryEventAddIntParam("score", 7);
        FlurryIntegration.LogFlurryEventEnd();
        FlurryIntegration.LogFlurryEventBegin("map");
        FlurryIntegration.LogFlurryEventAddStringParam("name", "north");
        FlurryIntegration.LogFlurryEventEnd();
        FlurryIntegration.LogFlurryEvent("plain");
        FlurryIntegration.StopSession();
        FlurryIntegration.LogFlurryEvent("after");
        FlurryIntegration.StartSession("key");
        FlurryIntegration.StopSession();
        FlurryIntegration.StartSession(activity, "other");
        // The events 'before' and 'after' lie outside a session and appear in no line, while the
        // end line counts the three events logged in between. Each event shows the parameters
        // added between Begin and End, or {} for none.
        assertEquals(Arrays.asList("session started: key", "event: level {score=7}", "event: map {name=north}",
                "event: plain {}", "session ended: key, 3 events", "session started: key", "session ended: key, 0 events",
                "session started: other"), Native.logs("FlurryAgent"));
    }

    /** The events that Mixpanel's worker has stored so far, waiting to be sent. */
    private List<String> mixpanelEvents() {
        List<String> events = new ArrayList<String>();
        File file = activity.getDatabasePath("mixpanel");
        if (file.exists()) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // The catch covers a database file whose events table does not exist yet; the cursor
            // closes with the try and the database in finally.
            try (Cursor rows = db.rawQuery("SELECT data FROM events", null)) {
                while (rows.moveToNext()) {
                    events.add(rows.getString(0));
                }
            } catch (SQLiteException notCreatedYet) {
            } finally {
                db.close();
            }
        }
        return events;
    }

    @Test
    public void mixpanelTracksJsonEventsOnceInitialised() throws Exception {
        // Calls made before Init must leave no trace: the distinct id is not 'early' and no stored
        // event names it.
        MixpanelIntegration.UserIdentify("early");
        MixpanelIntegration.Track("early", "{}");
        MixpanelIntegration.Init();
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(activity, "YOUR_MIXPANEL_TOKEN");
        assertNotEquals("early", mixpanel.getDistinctId());
        MixpanelIntegration.UserIdentify("player-1");
        assertEquals("player-1", mixpanel.getDistinctId());

        // A payload that is not JSON is logged as an exception and not stored, as the loop below
        // checks.
        MixpanelIntegration.Track("bad", "not json");
        assertEquals(Arrays.asList("Exception tracking event bad"), Native.logs("mixpanel"));
        MixpanelIntegration.Track("level", "{\"score\":7}");
        // Mixpanel stores events from its own thread, so the test polls the database rather than
        // reading it once.
        Native.until(() -> mixpanelEvents().stream().anyMatch(e -> e.contains("\"event\":\"level\"")));
        for (String event : mixpanelEvents()) {
            assertFalse(event, event.contains("\"early\"") || event.contains("\"bad\""));
            if (event.contains("\"event\":\"level\"")) {
                assertTrue(event, event.contains("\"score\":7") && event.contains("\"distinct_id\":\"player-1\""));
            }
        }
    }
}
