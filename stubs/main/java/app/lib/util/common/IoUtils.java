// Stand-in for the maker's IoUtils (app.lib.util.common), which no registry serves.
package app.lib.util.common;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    /** Closes the resource, ignoring null and any IOException from close. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
