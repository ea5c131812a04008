package ch.nth.android.fcm.util;

public class FcmLog {
    /**
     * One worker is built at class load and serves every caller. Its level flags are read once,
     * here.
     */
    private static final LogWorker mWorker = new LogWorker(FcmLog.class.getName());

    public static void d(Throwable tr, String msg, Object... args) {
        mWorker.d(tr, msg, args);
    }

    public static void d(String msg, Object... args) {
        mWorker.d(msg, args);
    }

    public static void e(Throwable tr, String msg, Object... args) {
        mWorker.e(tr, msg, args);
    }

    public static void e(String msg, Object... args) {
        mWorker.e(msg, args);
    }

    public static void i(Throwable tr, String msg, Object... args) {
        mWorker.i(tr, msg, args);
    }

    public static void i(String msg, Object... args) {
        mWorker.i(msg, args);
    }

    /**
     * Switches the stack walk on or off for every caller of this class.
     */
    static void setIncludeCallerInfo(boolean includeCallerInfo) {
        mWorker.setIncludeCallerInfo(includeCallerInfo);
    }

    public static void v(Throwable tr, String msg, Object... args) {
        mWorker.v(tr, msg, args);
    }

    public static void v(String msg, Object... args) {
        mWorker.v(msg, args);
    }

    public static void w(Throwable tr, String msg, Object... args) {
        mWorker.w(tr, msg, args);
    }

    public static void w(String msg, Object... args) {
        mWorker.w(msg, args);
    }

    /**
     * Although an instance method, this changes the shared static worker, so it affects all
     * logging through this class.
     */
    void setCallerInfoMaxLevel(int level) {
        mWorker.setCallerInfoMaxLevel(level);
    }
}
