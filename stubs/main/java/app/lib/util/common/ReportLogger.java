// Stand-in for the maker's ReportLogger (app.lib.util.common), which no registry serves: reports go
// to android.util.Log.
package app.lib.util.common;

import android.util.Log;

public class ReportLogger {
    private static final ReportLogger INSTANCE = new ReportLogger();

    public static ReportLogger getInstance() {
        return INSTANCE;
    }

    public void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
