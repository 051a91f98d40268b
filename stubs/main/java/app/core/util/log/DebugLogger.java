// Stand-in for the maker's DebugLogger (app.core.util.log), which no registry serves: it logs the
// values, joined by spaces, through android.util.Log.
package app.core.util.log;

import android.util.Log;

import java.util.Arrays;
import java.util.stream.Collectors;

public class DebugLogger {
    public static void log(String tag, Object... values) {
        Log.d(tag, Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(" ")));
    }
}
