/*
 * Static logging entry point that forwards every call to one shared LogWorker. The worker is
 * created with FcmLog's own class name, so it can skip these forwarding frames when it looks up
 * the calling file and line. Each level has a variant taking a Throwable, which is passed on and
 * logged with its stack trace. The two setters change caller-info behavior for all callers at
 * once.
 */
package ch.nth.android.fcm.util;

public class FcmLog {
    private static final LogWorker sWorker = new LogWorker(FcmLog.class.getName());

    public static void d(Throwable tr, String msg, Object... args) {
        sWorker.d(tr, msg, args);
    }

    public static void d(String msg, Object... args) {
        sWorker.d(msg, args);
    }

    public static void e(Throwable tr, String msg, Object... args) {
        sWorker.e(tr, msg, args);
    }

    public static void e(String msg, Object... args) {
        sWorker.e(msg, args);
    }

    public static void i(Throwable tr, String msg, Object... args) {
        sWorker.i(tr, msg, args);
    }

    public static void i(String msg, Object... args) {
        sWorker.i(msg, args);
    }

    static void setIncludeCallerInfo(boolean includeCallerInfo) {
        sWorker.setIncludeCallerInfo(includeCallerInfo);
    }

    public static void v(Throwable tr, String msg, Object... args) {
        sWorker.v(tr, msg, args);
    }

    public static void v(String msg, Object... args) {
        sWorker.v(msg, args);
    }

    public static void w(Throwable tr, String msg, Object... args) {
        sWorker.w(tr, msg, args);
    }

    public static void w(String msg, Object... args) {
        sWorker.w(msg, args);
    }

    void setCallerInfoMaxLevel(int level) {
        sWorker.setCallerInfoMaxLevel(level);
    }
}
