// Stand-in for the player SDK's logger (the host program, which can't be had): hands on to android.util.Log.
package com.branovex.logutils;

public final class Log {
    private Log() {
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }
}
