/*
 * Runs one playback the way a host would and prints each request's URI with the headers the
 * plug-in added, for reading by eye; it asserts nothing. The steps show each feature in turn:
 * buffer level and a 500 ms stall, then a type 5 response from a.example whose blob only later
 * a.example requests carry, then a DASH manifest handed over through setTimeline, and destroy
 * last. The plug-in is registered before the controller is created, since a PlayerController only
 * takes components from plug-ins registered by then.
 */
package com.branovex.sdk.broadpeaks4s;

import static java.nio.charset.StandardCharsets.UTF_8;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Collections;

/**
 * The example: does the host's part under Robolectric (registers and inits the plug-in, drives one
 * controller through the player SDK stand-in) and prints the headers that the plug-in adds.
 */
@RunWith(RobolectricTestRunner.class)
public class S4SExample {
    /** A video SegmentTemplate whose URL carries a quality descriptor: id 1, avc1.4d, 640x360, 25/1 fps. */
    static final String MPD = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT60S\"><Period><AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">"
            + "<SegmentTemplate duration=\"4\" media=\"//cdn/1_avc1_4d_640x360_25_1/seg$Number$~//cdn/1_avc1_4d_640x360_25_1\"/>"
            + "<Representation id=\"v1\" bandwidth=\"800000\" width=\"640\" height=\"360\"/></AdaptationSet></Period></MPD>";

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PlayerSDK.register(new BroadpeakS4SPlugin(), context);
        PlayerController controller = new PlayerController(context);
        controller.open();

        // 2.5 s, printed as 2.5 for both buffer levels.
        controller.setBufferSizeTime(2_500_000);
        controller.setState(State.Playing);
        // Buffering straight after Playing starts a stall; Playing ends it after 500 ms, so the
        // next requests report a duration near 0.5 s.
        controller.setState(State.Buffering);
        Thread.sleep(500);
        controller.setState(State.Playing);
        // No response has come back yet, so neither host gets X-S4S-Context.
        send(controller, "https://a.example/seg1.m4s");
        send(controller, "https://b.example/seg1.m4s");

        controller.receive(new Response(Uri.parse("https://a.example/seg1.m4s"), 5,
                Collections.singletonMap("X-S4S-Context", Collections.singletonList("blob=a1b2c3"))));
        // Only this a.example request should now carry blob=a1b2c3, not the b.example one.
        send(controller, "https://a.example/seg2.m4s");
        send(controller, "https://b.example/seg2.m4s");

        controller.setTimeline(Timeline.EMPTY, new DashManifestParser().parse(
                Uri.parse("https://a.example/video.mpd"), new ByteArrayInputStream(MPD.getBytes(UTF_8))));
        System.out.println("DASH manifest handed over; its qualities were parsed");
        controller.destroy();
    }

    private static void send(PlayerController controller, String uri) {
        Request request = controller.send(new Request(Uri.parse(uri)));
        System.out.println(uri + " " + request.headers);
    }
}
