// Stand-in for the player SDK (the host program, which can't be had).
package com.branovex.android.player;

public abstract class AbstractPlayerListener {
    public void onStateChanged(PlayerController.State state) {
    }
}
