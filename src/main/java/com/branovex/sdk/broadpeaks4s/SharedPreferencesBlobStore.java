/*
 * Persists one blob per domain in a private SharedPreferences file, with an in-memory map in front
 * of it. The Context from init is held only weakly. While it is missing or has been collected,
 * reads return only blobs already in the map, and writes are dropped.
 */
package com.branovex.sdk.broadpeaks4s;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SharedPreferencesBlobStore implements BlobStore {
    private static final String PREFERENCES_NAME = "S4SDomainBlobs";

    @Nullable
    private WeakReference<Context> context = null;

    @NonNull
    private final Map<String, String> cachedBlobs = new HashMap<>();

    @Override
    public void init(Context context) {
        this.context = new WeakReference<>(context);
    }

    @Override
    public String getBlob(String domain) {
        // A domain whose lookup found nothing is not cached, so every later call checks the
        // preferences again.
        if(!cachedBlobs.containsKey(domain)) {
            SharedPreferences prefs = getSharedPreferences();
            if(prefs == null) {
                return null;
            }

            String blob = prefs.getString(domain, null);
            if(blob != null) {
                cachedBlobs.put(domain, blob);
            }
        }

        return cachedBlobs.get(domain);
    }

    @Override
    public void storeBlob(String domain, String blob) {
        // Skips null blobs, and skips writing when the cached value is the same.
        if(blob == null || blob.equals(cachedBlobs.get(domain))) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences();
        if(prefs == null) {
            return;
        }

        // apply writes to disk asynchronously. The cache is updated only after the edit has been
        // submitted.
        prefs.edit()
                .putString(domain, blob)
                .apply();

        cachedBlobs.put(domain, blob);
    }

    /**
     * Returns null if init was never called or the Context has been garbage-collected.
     */
    @Nullable
    private SharedPreferences getSharedPreferences() {
        if(context == null) {
            return null;
        }

        Context ctx = context.get();
        if(ctx == null) {
            return null;
        }

        return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
