// Stand-in for the player SDK (the host program, which can't be had): a plug-in that it loads.
package com.branovex.android;

import android.content.Context;

public abstract class Plugin {
    protected abstract void register();

    public abstract void init(Context context);

    public abstract String getId();
}
