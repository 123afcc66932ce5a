// Stand-in for the player SDK (the host program, which can't be had).
package com.branovex.android.network;

public interface ResponseModifier {
    Response onResponse(Response response);
}
