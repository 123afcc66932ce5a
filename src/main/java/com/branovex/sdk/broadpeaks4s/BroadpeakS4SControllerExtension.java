/*
 * Adds S4S headers to the player's network traffic and reads them back from responses, for a
 * single player controller. onOpenState registers a request modifier, a response modifier, a
 * timeline listener and a player listener on the controller, and onDestroy removes them again.
 * Every outgoing request gets a key header, the blob stored for the request's host, and a
 * client-state header built from the buffer level and the stall times and state kept by the player
 * listener. Responses of one type have their S4S headers parsed, and any blob they carry is saved
 * per host in the shared BlobStore, so the next request to that host sends it back. When the
 * timeline changes with a DASH manifest, the first video segment URL of the current period is
 * matched against a quality template.
 */
package com.branovex.sdk.broadpeaks4s;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.Response;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerController.State;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.android.player.TimelineListener;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BroadpeakS4SControllerExtension implements PlayerControllerPlugin.Component {
    private static final String TAG = "BroadpeakS4SController";

    /**
     * Used by addS4SHeaders for the buffer size and by the timeline listener to reach the
     * ExoPlayer.
     */
    final PlayerController controller;
    private final BlobStore blobStore;

    /**
     * Each of the four hooks is null until onOpenState and again after onDestroy, so the null
     * checks in onOpenState keep a repeated open from registering a second copy.
     */
    @Nullable
    private S4SRequestModifier requestModifier;

    @Nullable
    private S4SResponseModifier responseModifier;

    @Nullable
    private S4SPlayerListener playerListener;

    @Nullable
    private S4STimelineListener timelineListener;

    public BroadpeakS4SControllerExtension(PlayerController controller, BlobStore blobStore) {
        this.controller = controller;
        this.blobStore = blobStore;
    }

    @NonNull
    @Override
    public Class id() {
        return getClass();
    }

    /**
     * Unregisters each hook from the controller passed in and clears its field, so a later
     * onOpenState creates and registers fresh ones.
     */
    @Override
    public void onDestroy(@NonNull PlayerController playerController) {
        if (requestModifier != null) {
            playerController.removeRequestModifier(requestModifier);
            requestModifier = null;
        }
        if (responseModifier != null) {
            playerController.removeResponseModifier(responseModifier);
            responseModifier = null;
        }
        if (timelineListener != null) {
            playerController.removeTimelineListener(timelineListener);
            timelineListener = null;
        }
        if (playerListener != null) {
            playerController.removePlayerListener(playerListener);
            playerListener = null;
        }
    }

    @Override
    public void onOpenBundle(@NonNull PlayerController playerController, @NonNull Bundle bundle) {
        // Nothing to do here
    }

    @Override
    public void onOpenState(PlayerController playerController, PlayerConfig playerConfig) {
        if (requestModifier == null) {
            requestModifier = new S4SRequestModifier();
            playerController.addRequestModifier(requestModifier);
        }
        if (responseModifier == null) {
            responseModifier = new S4SResponseModifier();
            playerController.addResponseModifier(responseModifier);
        }
        if (timelineListener == null) {
            timelineListener = new S4STimelineListener();
            playerController.addTimelineListener(timelineListener);
        }
        if (playerListener == null) {
            playerListener = new S4SPlayerListener();
            playerController.addPlayerListener(playerListener);
        }
    }

    /**
     * Changes request.headers in place. The blob is looked up by URI authority (host and port),
     * the same key extractS4SHeaders stores under, so blobs are kept per host. This needs
     * onOpenState to have run first, because playerListener is dereferenced below.
     */
    private void addS4SHeaders(Request request) {
        Map<String,String> headers = request.headers;

        headers.put("X-S4S", "version=1, key=YOUR_S4S_KEY");

        String blob = blobStore.getBlob(request.getUri().getAuthority());
        if(blob != null) {
            headers.put("X-S4S-Context", "blob=" + blob);
        }

        StringBuilder csi = new StringBuilder();
        // A buffer size of 2,500,000 divided by C.MICROS_PER_SECOND gives 2.5. The controller
        // reports a single buffer size, so the video and audio levels are the same value.
        float bufferLevelSec = controller.getBufferSizeTime() / (float) C.MICROS_PER_SECOND;
        csi.append("videoBufferLevel=")
                .append(bufferLevelSec)
                .append(",")
                .append("audioBufferLevel=")
                .append(bufferLevelSec)
                .append(",");

        // -1 means no stall has started yet. The timestamp is wall-clock epoch seconds with three
        // decimals, for example 12345 ms formatted as "12.345".
        double bufferTimeSec = playerListener.getLastBufferTimeSec();
        if(bufferTimeSec != -1) {
            csi.append("last_stall_timestamp=")
                    .append(String.format(Locale.US, "%.03f", bufferTimeSec))
                    .append(",");
        }
        // Only present once a stall has ended. For example, a start of 10,000 ms and an end of
        // 11,250 ms give "1.250".
        double bufferDurationSec = playerListener.getLastBufferDurationSec();
        if(bufferDurationSec != -1) {
            csi.append("last_stall_duration=")
                    .append(String.format(Locale.US, "%.03f", bufferDurationSec))
                    .append(",");
        }

        // The state is written last with no trailing comma, while each earlier entry ends with
        // one, giving for example "videoBufferLevel=2.5,audioBufferLevel=2.5,currentState=p".
        csi.append("currentState=")
                .append(playerListener.getS4SPlayerState());
        headers.put("X-S4S-CSI", csi.toString());
    }

    /**
     * Each S4S header is parsed into its own key/value map. A missing header yields an empty map,
     * so every get below returns null instead of throwing.
     */
    private void extractS4SHeaders(Response response) {
        Map<String, List<String>> headers = response.headers;

        Map<String, String> s4s = parseHeaderToMap(headers, "X-S4S");
        String version = s4s.get("version");
        String mode = s4s.get("mode");

        Map<String, String> context = parseHeaderToMap(headers, "X-S4S-Context");
        String blob = context.get("blob");
        // Stored under the response's authority, matching the key that addS4SHeaders reads with. A
        // null blob stores nothing.
        if(blob != null) {
            blobStore.storeBlob(response.uri.getAuthority(), blob);
        }

        Map<String, String> ssi = parseHeaderToMap(headers, "X-S4S-SSI");
        String ebw = ssi.get("Ebw");
        String mbr = ssi.get("Mbr");
        String rtt = ssi.get("rtt_ms");

        Map<String, String> media = parseHeaderToMap(headers, "X-S4S-Media");
    }

    /**
     * Only the first value of the header is read, and the name is looked up as an exact map key.
     * Each name=value pair of word characters is captured, with any whitespace around '=' allowed
     * and the text between pairs ignored, so "version=1, key=ab" gives {version=1, key=ab}. A
     * value stops at its first non-word character, so "blob=ab+c" yields only "ab". A repeated
     * name keeps its last value. The result is never null.
     */
    private static Map<String, String> parseHeaderToMap(Map<String, List<String>> headers, String headerName) {
        List<String> list = headers.get(headerName);
        Map<String, String> map = new HashMap<>();
        if (list != null && list.size() > 0) {
            String headerValue = list.get(0);
            Matcher matcher = headerValuePattern.matcher(headerValue);
            while (matcher.find()) {
                map.put(matcher.group(1), matcher.group(2));
            }
        }

        return map;
    }

    /**
     * Registered in onOpenState. It changes the request it receives and returns that same object.
     */
    private final class S4SRequestModifier implements RequestModifier {
        @NonNull
        @Override
        public Request onRequest(@NonNull Request request) {
            addS4SHeaders(request);
            return request;
        }
    }

    private final class S4SResponseModifier implements ResponseModifier {
        @NonNull
        @Override
        public Response onResponse(@NonNull Response response) {
            // Responses are returned unchanged. Their headers are only read, never modified.
            if(response.type == 5) {
                extractS4SHeaders(response);
            }

            return response;
        }
    }

    /**
     * Keeps the latest DASH manifest. Timelines with any other manifest type are ignored, and the
     * previously kept manifest stays in place.
     */
    private final class S4STimelineListener implements TimelineListener {
        private DashManifest manifest;
        private Timeline.Period period;

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            if (!(manifest instanceof DashManifest)) {
                return;
            }

            this.manifest = (DashManifest) manifest;
            parseS4SRepresentations();
        }

        @Override
        public void onPeriodChanged(@Nullable Timeline.Period period) {
        }

        /**
         * Picks the manifest period at the player's current index. Only the first representation
         * of the first video adaptation set is examined, and only if it has multiple segments.
         */
        private void parseS4SRepresentations() {
            ExoPlayer player = controller.getPlayer();
            if(player == null) {
                Log.w(TAG, "Player is null");
                return;
            }

            int currentPeriodIndex = player.getCurrentPeriodIndex();
            if(currentPeriodIndex < 0) {
                Log.w(TAG, "Current period index is " +  currentPeriodIndex);
                return;
            }
            Period period = manifest.getPeriod(currentPeriodIndex);

            for (AdaptationSet adaptationSet : period.adaptationSets) {
                if(adaptationSet.type != C.TRACK_TYPE_VIDEO) {
                    continue;
                }

                Representation rep = adaptationSet.representations.get(0);
                if (rep instanceof Representation.MultiSegmentRepresentation) {
                    Representation.MultiSegmentRepresentation r = (Representation.MultiSegmentRepresentation) rep;
                    RangedUri segmentUrl = r.getSegmentUrl(r.getFirstSegmentNum());

                    buildQualitiesFromTemplate(segmentUrl);

                }
                // Leaves after the first video adaptation set, whether or not its representation
                // had multiple segments.
                break;
            }
        }
    }

    /**
     * Matches the segment URL's string form. Groups 4 to 10 give the number passed as bitrate, the
     * fourcc, the hex codec parameters, the width and height, and the frame-rate dividend and
     * divisor. For example "3000000_avc1_64001f_1280x720_25_1" gives codecs "avc1.64001f", a
     * bitrate of 3000000, a size of 1280x720 and 25/1 = 25.0 fps. Digits beyond int range make
     * parseInt throw NumberFormatException, and a divisor of "0" gives an infinite frame rate.
     */
    private void buildQualitiesFromTemplate(RangedUri segmentUrl) {
        Matcher matcher = templateQualitiesPattern.matcher(segmentUrl.toString());
        while (matcher.find()) {

            String id = matcher.group(4);
            String fourcc = matcher.group(5);
            String fourccParams = matcher.group(6);
            String w = matcher.group(7);
            String h = matcher.group(8);
            String fpsDividend = matcher.group(9);
            String fpsDivisor = matcher.group(10);

            Format.createVideoSampleFormat(null, null, fourcc + "." + fourccParams,
                    Integer.parseInt(id), Format.NO_VALUE, Integer.parseInt(w), Integer.parseInt(h),
                    Float.parseFloat(fpsDividend) / Float.parseFloat(fpsDivisor), null, null);
        }
    }

    /**
     * Tracks the controller's state changes and the wall-clock times of the last stall, for the
     * CSI header.
     */
    private class S4SPlayerListener extends AbstractPlayerListener {
        private static final String S4S_STATE_PLAYING = "p";
        private static final String S4S_STATE_PAUSED = "a";
        private static final String S4S_STATE_STALLING = "s";

        /**
         * Stays null until the first onStateChanged. getS4SPlayerState switches on it, which
         * throws if no state has arrived yet.
         */
        private State state;
        private State prevState;
        /**
         * -1 means not observed. Both times are epoch milliseconds from System.currentTimeMillis.
         */
        private long bufferStartTimeMs = -1;
        private long bufferEndTimeMs = -1;

        /**
         * Pausing, Idle and Finished map to "a". Buffering entered from Playing maps to "s", and
         * Buffering entered from any other state maps to "p". Playing and any remaining state map
         * to "p".
         */
        public String getS4SPlayerState() {
            String currentState;
            switch (state) {
                case Pausing:
                case Idle:
                case Finished:
                    currentState = S4S_STATE_PAUSED;
                    break;
                case Buffering:
                    // If we are buffering due to a seek we should report the S4S_STATE_PLAYING state
                    if(prevState == State.Playing) {
                        currentState = S4S_STATE_STALLING;
                    } else {
                        currentState = S4S_STATE_PLAYING;
                    }
                    break;
                case Playing:
                default:
                    currentState = S4S_STATE_PLAYING;
            }
            return currentState;
        }

        public double getLastBufferTimeSec() {
            if(bufferStartTimeMs == -1) {
                return -1;
            }

            return ((double) bufferStartTimeMs) / C.MILLIS_PER_SECOND;
        }

        /**
         * Returns -1 during an ongoing stall, because the start of a stall resets the end time to
         * -1.
         */
        public double getLastBufferDurationSec() {
            if(bufferStartTimeMs == -1 || bufferEndTimeMs == -1) {
                return -1;
            }

            return ((double) (bufferEndTimeMs - bufferStartTimeMs)) / C.MILLIS_PER_SECOND;
        }

        @Override
        public void onStateChanged(@NonNull State state) {
            // A stall starts only on Playing to Buffering and ends only on Buffering to Pausing or
            // Playing; other transitions leave both times unchanged. A new stall's duration is
            // unknown until it ends, so the previous end is dropped.
            if (this.state == State.Playing && state == State.Buffering) {
                bufferStartTimeMs = System.currentTimeMillis();
                bufferEndTimeMs = -1;
            }

            if (this.state == State.Buffering && (state == State.Pausing || state == State.Playing)) {
                bufferEndTimeMs = System.currentTimeMillis();
            }
            // prevState holds the state before the current one, which is what getS4SPlayerState
            // checks to tell a stall apart from other buffering.
            prevState = this.state;
            this.state = state;
        }
    }

    /**
     * Group 2 is "//" plus the quality string, and the backreference requires that same text to
     * appear again after a "~" later in the URL.
     */
    private static final Pattern templateQualitiesPattern = Pattern.compile("((//[^.]+?((\\d+)_([a-zA-Z0-9]+)_([\\da-fA-F]+)_(\\d+)x(\\d+)_(\\d+)_(\\d+)))[^@]+?)~\\2");
    private static final Pattern headerValuePattern = Pattern.compile("(\\w+)\\s*=\\s*(\\w+)");
}
