// Stand-in for the player SDK (the host program, which can't be had): registers plug-ins.
package com.branovex.android;

import android.content.Context;

import com.branovex.android.player.PlayerControllerPlugin;

import java.util.ArrayList;
import java.util.List;

public final class PlayerSDK {
    private static final List<PlayerControllerPlugin> controllerPlugins = new ArrayList<>();

    private PlayerSDK() {
    }

    /** Registers a plug-in and initialises it with the app's context. */
    public static void register(Plugin plugin, Context context) {
        plugin.register();
        plugin.init(context);
    }

    public static void register(PlayerControllerPlugin plugin) {
        controllerPlugins.add(plugin);
    }

    public static List<PlayerControllerPlugin> getControllerPlugins() {
        return controllerPlugins;
    }
}
