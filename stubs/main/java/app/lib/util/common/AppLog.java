// Stand-in for the maker's AppLog (app.lib.util.common), which no registry serves: it logs through
// android.util.Log.
package app.lib.util.common;

import android.util.Log;

import java.util.Arrays;

public class AppLog {
    private static final String TAG = "AppLog";

    /** Joins the parts with spaces; with more than one part, the first is the tag. */
    public static void debug(String... parts) {
        if (parts.length == 1) {
            Log.d(TAG, parts[0]);
        } else {
            Log.d(parts[0], String.join(" ", Arrays.copyOfRange(parts, 1, parts.length)));
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
