// Stand-in for the Xposed framework API (not served by any registry): the framework's log,
// written to the Android log under the framework's tag.
package de.robv.android.xposed;

import android.util.Log;

public final class XposedBridge {
    private XposedBridge() {}

    public static void log(String text) {
        Log.i("Xposed", text);
    }
}
