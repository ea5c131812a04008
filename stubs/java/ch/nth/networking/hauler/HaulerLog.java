// Stand-in for the maker's networking library ch.nth.networking.hauler (not to be had); only the
// members this app calls.
package ch.nth.networking.hauler;

import android.util.Log;

/**
 * Logging of the library under the tag "Hauler".
 */
public class HaulerLog {

    private static final String TAG = "Hauler";

    private static volatile int sLogLevel = Log.WARN;

    /**
     * Messages below this android.util.Log priority (VERBOSE 2 to ERROR 6) are dropped. The
     * default is WARN.
     */
    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    static void log(int priority, String msg, Throwable tr) {
        if (priority < sLogLevel) {
            return;
        }
        Log.println(priority, TAG, tr != null ? msg + '\n' + Log.getStackTraceString(tr) : msg);
    }
}
