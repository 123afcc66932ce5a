// Stand-in for the player SDK (the host program, which can't be had): a request the player sends.
package com.branovex.android.network;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class Request {
    public final Map<String, String> headers = new HashMap<>();
    private final Uri uri;

    public Request(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
