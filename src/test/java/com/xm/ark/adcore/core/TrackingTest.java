/*
 * Checks the order and content of the statistics events that a load and a show send to the server,
 * with m-track on and off. trail keeps only the events named in NAMES for one position, names maps
 * them to their event names, and session reads sessionId from an event's data. Track events share
 * one session id and request events another, so the tests compare ids by position in the trail.
 */
package com.xm.ark.adcore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xm.ark.adcore.SdkTestBase;
import com.xm.ark.base.common.ad.SceneAdRequest;
import com.xm.ark.statistics.StatisticsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends SdkTestBase {

    /**
     * This is the expected order for a tracked load followed by a show on position 301. trail is
     * compared against this list for both names and order.
     */
    private static final List<String> NAMES = Arrays.asList("ad_request", "track_start", "config_result",
            "fill_result", "track_result", "track_load", "show_request");

    private static List<JSONObject> trail(String adPosId) {
        List<JSONObject> trail = new ArrayList<>();
        for (JSONObject event : server.getEvents()) {
            if (NAMES.contains(event.optString("event")) && adPosId.equals(event.optJSONObject("data").optString("adPosId"))) {
                trail.add(event);
            }
        }
        return trail;
    }

    private static List<String> names(List<JSONObject> trail) {
        List<String> names = new ArrayList<>();
        for (JSONObject event : trail) {
            names.add(event.optString("event"));
        }
        return names;
    }

    private static String session(List<JSONObject> trail, int index) {
        return trail.get(index).optJSONObject("data").optString("sessionId");
    }

    @Test
    public void loadAndShowAreTrackedAndReportedInOrder() throws Exception {
        startSdk(true);
        Recorder recorder = new Recorder();
        AdWorkerParams params = new AdWorkerParams();
        params.setAdScene("home");
        AdWorker worker = new AdWorker(activity, new SceneAdRequest("301"), params, recorder);
        worker.resetLoad();
        waitFor(() -> recorder.calls.contains("loaded"));
        worker.showAd(activity, 0);
        waitFor(() -> trail("301").size() == NAMES.size());

        List<JSONObject> trail = trail("301");
        assertEquals(NAMES, names(trail));
        // Index 1 is track_start, which carries the scene set through AdWorkerParams.
        assertEquals("home", trail.get(1).optJSONObject("data").optString("scene"));
        String track = session(trail, 1);
        assertFalse(track.isEmpty());
        // track_start, track_result and track_load (indexes 1, 4 and 5) share a non-empty track
        // session. ad_request, config_result and fill_result (0, 2 and 3) share the request
        // session.
        assertEquals(Arrays.asList(track, track), Arrays.asList(session(trail, 4), session(trail, 5)));
        String request = session(trail, 0);
        assertEquals(Arrays.asList(request, request), Arrays.asList(session(trail, 2), session(trail, 3)));
        assertEquals("pos3", trail.get(2).optJSONObject("data").optString("adPosName"));
        assertTrue(worker.isLoadReported(request) && worker.isStatisticsReady(request));
        waitFor(() -> recorder.calls.contains("showed"));
        assertEquals(1, StatisticsManager.toJson(worker.getStatisticsBean()).optInt("fillPriorityIndex"));
        // Idling five seconds makes getRequestTime return exactly 5000, so it counts shadow-clock
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(5000, worker.getRequestTime(request));

        // Reporting the load result again and showing a second time add a second show_request but
        // no second fill_result.
        worker.reportLoadResult(request);
        worker.showAd(activity, 0);
        waitFor(() -> events("show_request", "301").size() == 2);
        assertEquals(1, events("fill_result", "301").size());
    }

    @Test
    public void nothingIsTrackedWithMTrackOff() {
        Recorder recorder = new Recorder();
        AdWorker worker = worker("302", recorder);
        worker.resetLoad();
        waitFor(() -> recorder.calls.contains("loaded"));
        // With m-track off, trackMGet and the show send no track events, and only the four plain
        // events reach the server.
        worker.trackMGet();
        worker.showAd(activity, 0);
        waitFor(() -> !events("show_request", "302").isEmpty());
        assertEquals(Arrays.asList("ad_request", "config_result", "fill_result", "show_request"), names(trail("302")));
    }

    @Test
    public void trackMGetWhileLoadingRecordsAShowFailure() {
        startSdk(true);
        Recorder recorder = new Recorder();
        AdWorker worker = worker("303", recorder);
        // trackMPrepare opens the track session before loading. Calling trackMGet right after
        // resetLoad asks for the ad while it is still loading, and track_result records that as
        // errorCode 500 even though the load succeeds.
        worker.trackMPrepare();
        worker.resetLoad();
        worker.trackMGet();
        waitFor(() -> recorder.calls.contains("loaded"));
        waitFor(() -> !events("track_result", "303").isEmpty());

        assertEquals(Arrays.asList("ad_request", "track_start", "track_load", "config_result", "fill_result", "track_result"),
                names(trail("303")));
        JSONObject result = events("track_result", "303").get(0);
        assertEquals(500, result.optInt("errorCode"));
        assertTrue(recorder.calls.contains("loaded"));
    }

    @Test
    public void trackResultNamesTheLayerThatFilled() {
        startSdk(true);
        Recorder recorder = new Recorder();
        worker("304", recorder).resetLoad();
        waitFor(() -> !events("track_result", "304").isEmpty());
        assertEquals(Collections.singletonList("loaded"), recorder.calls);
        // track_result names the layer that filled position 304 as loaderPriority 2.
        assertEquals(2, events("track_result", "304").get(0).optInt("loaderPriority"));
    }

    @Test
    public void loadFailingInEveryLayerReportsItsFillAndTrackResult() {
        startSdk(true);
        Recorder recorder = new Recorder();
        AdWorker worker = worker("305", recorder);
        worker.resetLoad();
        waitFor(() -> worker.getLoaderGroup() != null);
        // Position 305 loads through the slow source. Two minutes of looper time let every layer
        // end, and the single fill_result reports a fillDuration of at least the one-minute delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        waitFor(() -> !events("track_result", "305").isEmpty());

        // Only the final failure, no fill: s9, reaches the listener.
        assertEquals(Collections.singletonList("failed:no fill: s9"), recorder.calls);
        List<JSONObject> fills = events("fill_result", "305");
        assertEquals(1, fills.size());
        assertTrue(fills.get(0).optLong("fillDuration") >= 60_000);
    }
}
