package com.branovex.sdk.broadpeaks4s;

import android.content.Context;

public interface BlobStore {
    /**
     * Receives the context passed to the plugin's init before any blob use.
     */
    void init(Context context);

    /**
     * Returns the stored blob for the provided domain or null if there is no blob stored for that domain.
     */
    String getBlob(String domain);

    /**
     * Stores the provided blob for that domain.
     */
    void storeBlob(String domain, String blob);
}
