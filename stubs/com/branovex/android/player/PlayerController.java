// Stand-in for the player SDK (the host program, which can't be had): drives one player, hands its
// requests, responses, states and timeline to the components of the registered controller plug-ins.
package com.branovex.android.player;

import android.content.Context;
import android.os.Bundle;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.Response;
import com.branovex.android.network.ResponseModifier;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayerController {
    public enum State { Idle, Buffering, Playing, Pausing, Finished }

    private final Context context;
    private final Map<Class, PlayerControllerPlugin.Component> components = new LinkedHashMap<>();
    private final List<RequestModifier> requestModifiers = new ArrayList<>();
    private final List<ResponseModifier> responseModifiers = new ArrayList<>();
    private final List<TimelineListener> timelineListeners = new ArrayList<>();
    private final List<AbstractPlayerListener> playerListeners = new ArrayList<>();
    private ExoPlayer player;
    private long bufferSizeTimeUs;

    public PlayerController(Context context) {
        this.context = context;
        for (PlayerControllerPlugin plugin : PlayerSDK.getControllerPlugins()) {
            PlayerControllerPlugin.Component component = plugin.create(this);
            if (component != null) {
                components.put(component.id(), component);
            }
        }
    }

    public void open() {
        if (player == null) {
            player = new SimpleExoPlayer.Builder(context).build();
        }
        Bundle bundle = new Bundle();
        PlayerConfig config = new PlayerConfig();
        for (PlayerControllerPlugin.Component component : components.values()) {
            component.onOpenBundle(this, bundle);
            component.onOpenState(this, config);
        }
    }

    public void destroy() {
        for (PlayerControllerPlugin.Component component : components.values()) {
            component.onDestroy(this);
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public Request send(Request request) {
        for (RequestModifier modifier : requestModifiers) {
            request = modifier.onRequest(request);
        }
        return request;
    }

    public Response receive(Response response) {
        for (ResponseModifier modifier : responseModifiers) {
            response = modifier.onResponse(response);
        }
        return response;
    }

    public void setState(State state) {
        for (AbstractPlayerListener listener : playerListeners) {
            listener.onStateChanged(state);
        }
    }

    public void setTimeline(Timeline timeline, Object manifest) {
        for (TimelineListener listener : timelineListeners) {
            listener.onTimelineChanged(timeline, manifest);
        }
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /** In microseconds. */
    public long getBufferSizeTime() {
        return bufferSizeTimeUs;
    }

    public void setBufferSizeTime(long bufferSizeTimeUs) {
        this.bufferSizeTimeUs = bufferSizeTimeUs;
    }

    public void addRequestModifier(RequestModifier modifier) {
        requestModifiers.add(modifier);
    }

    public void removeRequestModifier(RequestModifier modifier) {
        requestModifiers.remove(modifier);
    }

    public void addResponseModifier(ResponseModifier modifier) {
        responseModifiers.add(modifier);
    }

    public void removeResponseModifier(ResponseModifier modifier) {
        responseModifiers.remove(modifier);
    }

    public void addTimelineListener(TimelineListener listener) {
        timelineListeners.add(listener);
    }

    public void removeTimelineListener(TimelineListener listener) {
        timelineListeners.remove(listener);
    }

    public void addPlayerListener(AbstractPlayerListener listener) {
        playerListeners.add(listener);
    }

    public void removePlayerListener(AbstractPlayerListener listener) {
        playerListeners.remove(listener);
    }
}
