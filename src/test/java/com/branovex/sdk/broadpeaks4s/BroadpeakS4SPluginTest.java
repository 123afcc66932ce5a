/*
 * Robolectric tests that pin down what the S4S plug-in must do once it is registered through
 * PlayerSDK. When a PlayerController sends a request, the plug-in adds X-S4S, X-S4S-CSI and
 * X-S4S-Context headers, and it keeps per-host blobs taken from X-S4S-Context response headers.
 * Each test registers a plug-in, creates and opens controllers, drives them with setState,
 * setBufferSizeTime, receive and send, and reads the headers of the request that comes back.
 * Registration always comes first because a PlayerController only takes components from plug-ins
 * registered before it was created.
 */
package com.branovex.sdk.broadpeaks4s;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.Request;
import com.branovex.android.network.Response;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerController.State;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BroadpeakS4SPluginTest {
    /**
     * Two hosts, so tests can show that a blob learned from one host is not sent to the other.
     */
    private static final String A = "https://a.example/seg.m4s";
    private static final String B = "https://b.example/seg.m4s";

    /**
     * The Robolectric application; SharedPreferencesBlobStore writes to its SharedPreferences in
     * sharedPreferencesBlobStoreKeepsBlobsOnlyOnceInitialised.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Counts the stores it is asked for, to show each response is seen once. */
    private static class CountingBlobStore implements BlobStore {
        /**
         * Keyed by domain; HashMap.get gives null for a domain with no blob.
         */
        final Map<String, String> blobs = new HashMap<>();
        /**
         * Counts every storeBlob call, even one that repeats a domain and blob, so a response
         * handled twice shows up as 2.
         */
        int stores;

        /**
         * There is nothing to initialise, so unlike SharedPreferencesBlobStore this store keeps
         * blobs whatever the order of init and storeBlob.
         */
        @Override
        public void init(Context context) {
        }

        @Override
        public String getBlob(String domain) {
            return blobs.get(domain);
        }

        @Override
        public void storeBlob(String domain, String blob) {
            stores++;
            blobs.put(domain, blob);
        }
    }

    /** Registers and inits the plug-in as the host does, then creates and opens a controller. */
    private PlayerController openController(BroadpeakS4SPlugin plugin) {
        PlayerSDK.register(plugin, context);
        PlayerController controller = new PlayerController(context);
        controller.open();
        // Gives each test a known starting state; stateLetterFollowsTheControllerState relies on
        // it, because Buffering right after Playing reads as a stall.
        controller.setState(State.Playing);
        return controller;
    }

    private static Map<String, String> send(PlayerController controller, String uri) {
        // The controller passes the request through every attached RequestModifier; with none
        // attached, this is the Request's own empty map, which
        // openAttachesOnceAndDestroyDetachesUntilTheNextOpen checks with isEmpty.
        return controller.send(new Request(Uri.parse(uri))).headers;
    }

    /**
     * These tests expect only type 5 responses to give blobs, and use 4 as a type that must be
     * ignored.
     */
    private static void receive(PlayerController controller, String uri, int type, String... context) {
        Map<String, List<String>> headers = new HashMap<>();
        // With no values, the header is left out entirely rather than sent as an empty list.
        if (context.length > 0) {
            headers.put("X-S4S-Context", Arrays.asList(context));
        }
        controller.receive(new Response(Uri.parse(uri), type, headers));
    }

    @Test
    public void startGivesEachControllerAnExtensionSharingTheInitialisedStore() {
        PlayerSDK.register(new BroadpeakS4SPlugin(), context);
        PlayerController first = new PlayerController(context);
        PlayerController second = new PlayerController(context);
        first.open();
        second.open();
        second.setState(State.Playing);

        // first is never given a state, yet its response still reaches the store, and second,
        // which has its own component, reads the blob back.
        receive(first, A, 5, "blob=shared");

        assertEquals("blob=shared", send(second, A).get("X-S4S-Context"));
    }

    @Test
    public void openAttachesOnceAndDestroyDetachesUntilTheNextOpen() {
        CountingBlobStore store = new CountingBlobStore();
        PlayerController controller = openController(new BroadpeakS4SPlugin(store));
        // This is a second open on the same controller; the store count of 1 below shows the
        // response modifier is not attached twice.
        controller.open();

        receive(controller, A, 5, "blob=one");
        assertEquals(1, store.stores);

        // After destroy, responses are not stored and requests get no headers, so both modifiers
        // must be gone.
        controller.destroy();
        receive(controller, A, 5, "blob=two");
        assertEquals(1, store.stores);
        assertTrue(send(controller, A).isEmpty());

        // Reopening attaches again; blob=one comes back from the store, while blob=two, received
        // while detached, was never kept.
        controller.open();
        controller.setState(State.Playing);
        assertEquals("blob=one", send(controller, A).get("X-S4S-Context"));
    }

    @Test
    public void requestHeadersCarryBufferLevelsStallAndState() throws Exception {
        PlayerController controller = openController(new BroadpeakS4SPlugin(new CountingBlobStore()));
        // 2,500,000 µs is 2.5 s, the value both buffer levels show in X-S4S-CSI below.
        controller.setBufferSizeTime(2_500_000);

        Map<String, String> headers = send(controller, A);
        assertEquals("version=1, key=YOUR_S4S_KEY", headers.get("X-S4S"));
        // No type 5 response has arrived yet, so the header is absent rather than empty.
        assertNull(headers.get("X-S4S-Context"));
        assertEquals("videoBufferLevel=2.5,audioBufferLevel=2.5,currentState=p", headers.get("X-S4S-CSI"));

        // A stall is Buffering straight after Playing; the 50 ms sleep sets its length and the
        // return to Playing ends it.
        long stallStart = System.currentTimeMillis();
        controller.setState(State.Buffering);
        Thread.sleep(50);
        controller.setState(State.Playing);
        String csi = send(controller, A).get("X-S4S-CSI");
        // Once a stall has ended, both stall fields sit between the buffer levels and the state,
        // in seconds with exactly three decimals.
        assertTrue(csi, csi.matches("videoBufferLevel=2.5,audioBufferLevel=2.5,"
                + "last_stall_timestamp=\\d+\\.\\d{3},last_stall_duration=\\d+\\.\\d{3},currentState=p"));
        // The timestamp is in epoch seconds and must lie within 1 s of when the stall began.
        assertEquals(stallStart / 1000.0, field(csi, "last_stall_timestamp"), 1);
        // This accepts 0.05 to 0.95 s; the 50 ms sleep gives at least 0.050.
        assertEquals(0.5, field(csi, "last_stall_duration"), 0.45);

        // The stall is still under way: currentState follows last_stall_timestamp directly, so no
        // duration is reported until the stall ends.
        controller.setState(State.Buffering);
        csi = send(controller, A).get("X-S4S-CSI");
        assertTrue(csi, csi.matches(".*,last_stall_timestamp=[\\d.]+,currentState=s"));
    }

    private static double field(String csi, String name) {
        // Keeps the digits and dots after name=, and works only for a field followed by a comma.
        // For "...,last_stall_duration=0.051,currentState=p" it gives 0.051. If name is absent,
        // the string stays whole and parseDouble throws NumberFormatException.
        return Double.parseDouble(csi.replaceAll(".*" + name + "=([\\d.]+),.*", "$1"));
    }

    @Test
    public void stateLetterFollowsTheControllerState() {
        PlayerController controller = openController(new BroadpeakS4SPlugin(new CountingBlobStore()));
        // The steps run in order because the letter depends on the previous state: Buffering after
        // Pausing reads as p, but after Playing as s.
        Object[][] steps = {
                {State.Pausing, "a"}, {State.Buffering, "p"}, {State.Idle, "a"}, {State.Playing, "p"},
                {State.Buffering, "s"}, {State.Finished, "a"},
        };
        for (Object[] step : steps) {
            controller.setState((State) step[0]);
            assertTrue(step[0].toString(), send(controller, A).get("X-S4S-CSI").endsWith("currentState=" + step[1]));
        }
    }

    @Test
    public void blobFromATypeFiveResponseGoesBackToItsOwnHostOnly() {
        PlayerController controller = openController(new BroadpeakS4SPlugin(new CountingBlobStore()));

        receive(controller, A, 5, "blob=first");
        // The type 4 response is ignored, and the type 5 response without the header leaves
        // blob=first in place.
        receive(controller, A, 4, "blob=other");
        receive(controller, A, 5);

        assertEquals("blob=first", send(controller, A).get("X-S4S-Context"));
        assertNull(send(controller, B).get("X-S4S-Context"));
    }

    @Test
    public void onlyTheFirstHeaderValueCountsAndARepeatedKeyKeepsItsLast() {
        PlayerController controller = openController(new BroadpeakS4SPlugin(new CountingBlobStore()));

        // Of the two values, only the first is read; its two blob entries leave blob=late, and
        // only that entry goes back.
        receive(controller, A, 5, "blob=early, blob=late", "blob=second");

        assertEquals("blob=late", send(controller, A).get("X-S4S-Context"));
    }

    @Test
    public void sharedPreferencesBlobStoreKeepsBlobsOnlyOnceInitialised() {
        SharedPreferencesBlobStore store = new SharedPreferencesBlobStore();
        // A blob stored before init is dropped rather than held, as the null after init shows.
        store.storeBlob("a.example", "early");
        assertNull(store.getBlob("a.example"));

        store.init(context);
        assertNull(store.getBlob("a.example"));
        // After init, the blob is written under its domain in the SharedPreferences file
        // S4SDomainBlobs, so a new instance sees it once initialised.
        store.storeBlob("a.example", "kept");

        SharedPreferencesBlobStore restarted = new SharedPreferencesBlobStore();
        restarted.init(context);
        assertEquals("kept", restarted.getBlob("a.example"));
        assertEquals("kept", context.getSharedPreferences("S4SDomainBlobs", Context.MODE_PRIVATE).getString("a.example", null));
    }

    @Test
    public void dashManifestQualitiesAreReadAndOtherManifestsIgnored() throws Exception {
        PlayerController controller = openController(new BroadpeakS4SPlugin(new CountingBlobStore()));
        // A manifest that is not a DashManifest must be passed over without an exception.
        controller.setTimeline(Timeline.EMPTY, "not a DASH manifest");

        // 99999999999 exceeds Integer.MAX_VALUE (2147483647); the expected NumberFormatException
        // shows that the descriptor in the template URL was reached.
        String mpd = S4SExample.MPD.replace("1_avc1", "99999999999_avc1");
        Object manifest = parseManifest(mpd);
        assertThrows(NumberFormatException.class, () -> controller.setTimeline(Timeline.EMPTY, manifest));

        // Segments numbered from 1 by a SegmentTimeline: the first one is still found.
        Object timelineManifest = parseManifest(mpd.replace("duration=\"4\" media", "timescale=\"1\" media")
                .replace("\"/><Rep", "\"><SegmentTimeline><S d=\"4\" r=\"14\"/></SegmentTimeline></SegmentTemplate><Rep"));
        // The template here is a SegmentTimeline with one S of d=4 repeated r=14 more times,
        // giving 15 segments of 4 s, the same 60 s as PT60S.
        assertThrows(NumberFormatException.class, () -> controller.setTimeline(Timeline.EMPTY, timelineManifest));
    }

    private static Object parseManifest(String mpd) throws Exception {
        // The parser resolves relative URLs against this URI; the result is an Object because
        // setTimeline takes any manifest.
        return new DashManifestParser().parse(Uri.parse("https://a.example/v.mpd"),
                new ByteArrayInputStream(mpd.getBytes(UTF_8)));
    }
}
