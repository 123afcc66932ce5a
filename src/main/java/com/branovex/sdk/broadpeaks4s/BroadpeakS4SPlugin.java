/*
 * Registers a controller-plugin factory with the player SDK, and that factory creates one
 * controller extension for each player controller. All the extensions share this plugin's single
 * BlobStore, so a blob received under one controller is sent by the others. init passes the
 * Context to that store. The no-argument constructor uses a SharedPreferencesBlobStore.
 */
package com.branovex.sdk.broadpeaks4s;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.logutils.Log;

public class BroadpeakS4SPlugin extends Plugin {
    private static final String TAG = "BroadpeakS4SPlugin";

    private final BlobStore blobStore;

    public BroadpeakS4SPlugin() {
        this(new SharedPreferencesBlobStore());
    }

    /**
     * Lets a caller supply its own storage. The store is shared by every extension this plugin
     * creates.
     */
    public BroadpeakS4SPlugin(BlobStore blobStore) {
        this.blobStore = blobStore;
    }


    @Override
    protected void register() {
        PlayerSDK.register(new ControllerPlugin(blobStore));
        Log.i(TAG, "Initialized Broadpeak S4S Plugin");
    }

    @Override
    public void init(Context context) {
        blobStore.init(context);
    }

    @NonNull
    @Override
    public String getId() {
        return "s4s";
    }


    /**
     * Holds the plugin's store and passes it to each component it creates.
     */
    private static class ControllerPlugin implements PlayerControllerPlugin {
        private final BlobStore blobStore;

        public ControllerPlugin(BlobStore blobStore) {
            this.blobStore = blobStore;
        }

        @Nullable
        @Override
        public PlayerControllerPlugin.Component create(PlayerController controller) {
            return new BroadpeakS4SControllerExtension(controller, blobStore);
        }
    }
}
