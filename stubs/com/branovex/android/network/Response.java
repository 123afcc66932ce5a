// Stand-in for the player SDK (the host program, which can't be had): a response the player gets.
package com.branovex.android.network;

import android.net.Uri;

import java.util.List;
import java.util.Map;

public class Response {
    public final Uri uri;
    /** What was fetched, as the SDK numbers it. */
    public final int type;
    public final Map<String, List<String>> headers;

    public Response(Uri uri, int type, Map<String, List<String>> headers) {
        this.uri = uri;
        this.type = type;
        this.headers = headers;
    }
}
