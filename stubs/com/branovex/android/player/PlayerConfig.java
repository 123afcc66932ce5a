// Stand-in for the player SDK (the host program, which can't be had): the player's settings.
package com.branovex.android.player;

public class PlayerConfig {
}
