// Stand-in for the player SDK (the host program, which can't be had).
package com.branovex.android.player;

import com.google.android.exoplayer2.Timeline;

public interface TimelineListener {
    void onTimelineChanged(Timeline timeline, Object manifest);

    void onPeriodChanged(Timeline.Period period);
}
