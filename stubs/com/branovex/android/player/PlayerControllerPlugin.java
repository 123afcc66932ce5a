// Stand-in for the player SDK (the host program, which can't be had).
package com.branovex.android.player;

import android.os.Bundle;

/** Gives each PlayerController its own component, asked for when the controller is created. */
public interface PlayerControllerPlugin {
    Component create(PlayerController controller);

    interface Component {
        /** A controller keeps one component per id. */
        Class id();

        void onDestroy(PlayerController playerController);

        void onOpenBundle(PlayerController playerController, Bundle bundle);

        void onOpenState(PlayerController playerController, PlayerConfig playerConfig);
    }
}
