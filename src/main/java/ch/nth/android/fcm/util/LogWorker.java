/*
 * Writes formatted messages to the Android log under one tag, optionally adding the thread id and
 * the file and line of the code that called the logger. Which levels print is decided by
 * Log.isLoggable for the tag, sampled into the DEBUG_ flags at construction and again in setTag.
 * Each level method without a Throwable routes to its Throwable variant with null. That variant
 * then chooses between buildMessage and a plain String.format.
 */
package ch.nth.android.fcm.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

class LogWorker {
    /**
     * These flags cache Log.isLoggable for the current tag and are not re-read later. A change to
     * the tag's log level property only takes effect after setTag.
     */
    boolean DEBUG_D;
    boolean DEBUG_E;
    boolean DEBUG_I;
    boolean DEBUG_V;
    boolean DEBUG_W;
    private final String mCallerClassName;
    private String TAG = "FcmLog";
    /**
     * This is the highest Android level constant that still gets caller info. With the default 3
     * (Log.DEBUG), verbose (2) and debug (3) messages carry it. Info (4), warn (5) and error (6)
     * do not, because 3 is below their constants.
     */
    int callerInfoMaxLevel = 3;
    boolean includeCallerInfo = true;


    LogWorker(final String callerClassName) {
        DEBUG_V = Log.isLoggable(TAG, Log.VERBOSE);
        DEBUG_D = Log.isLoggable(TAG, Log.DEBUG);
        DEBUG_I = Log.isLoggable(TAG, Log.INFO);
        DEBUG_W = Log.isLoggable(TAG, Log.WARN);
        DEBUG_E = Log.isLoggable(TAG, Log.ERROR);
        // ====  check params  ====
        if (TextUtils.isEmpty(callerClassName)) {
            // The class name is required because buildMessage compares stack frames against it.
            throw new IllegalArgumentException("callerClassName must not be empty or null");
        }
        mCallerClassName = callerClassName;
    }

    String buildMessage(final String msg, final Object... args) {
        // When args is null the message is used as is, so a % in it is not interpreted here.
        String msgFormatted = args != null
                ? String.format(Locale.US, msg, args)
                : msg;
        // A fresh Throwable captures the current call stack. Frame 0 is this method, and the next
        // frames are the worker's level methods and the FcmLog wrapper.
        final StackTraceElement[] els = new Throwable().getStackTrace();
        String callingClass = "?";
        // Scanning starts at frame 3 and stops at the first frame whose class is neither the
        // configured caller class nor FcmLog. For FcmLog.d(msg) the frames are buildMessage, d(tr,
        // ...), d(msg) and FcmLog.d, so the caller is at index 4. If no frame qualifies, the
        // location stays "?".
        for (int index = 3; index < els.length; index++) {
            final StackTraceElement e = els[index];
            // ====  skip frames of the logging wrappers themselves  ====
            if (!e.getClassName().equals(mCallerClassName) &&
                    !e.getClassName().equals(FcmLog.class.getName())) {
                callingClass = e.getFileName() + ":"
                        + e.getLineNumber();
                break;
            }
        }
        // Produces for example "[12] done (Main.java:40)": the thread id, the formatted message,
        // then the caller location.
        return String.format(Locale.US, "[%d] %s (%s)",
                Thread.currentThread().getId(),
                msgFormatted,
                callingClass);
    }

    public void d(final String msg, final Object... args) {
        this.d(null, msg, args);
    }

    public void d(final Throwable tr, final String msg, final Object... args) {
        // When the level is disabled nothing is formatted and no stack is captured, so the call
        // costs only this flag check.
        if (DEBUG_D) {
            // Caller info needs both the switch and the level threshold. Otherwise the message is
            // formatted without a thread id or location.
            if (includeCallerInfo && callerInfoMaxLevel >= Log.DEBUG) {
                // A non-null Throwable goes to Log as the third argument, so Android appends its
                // stack trace to the entry.
                if (tr != null) {
                    Log.d(TAG, buildMessage(msg, args), tr);
                } else {
                    Log.d(TAG, buildMessage(msg, args));
                }
            } else {
                if (tr != null) {
                    Log.d(TAG, String.format(Locale.US, msg, args), tr);
                } else {
                    Log.d(TAG, String.format(Locale.US, msg, args));
                }
            }
        }
    }

    public void e(final String msg, final Object... args) {
        this.e(null, msg, args);
    }

    public void e(final Throwable tr, final String msg, final Object... args) {
        if (DEBUG_E) {
            // Same pattern as d. With the default threshold of 3, error messages never get caller
            // info, because Log.ERROR is 6.
            if (includeCallerInfo && callerInfoMaxLevel >= Log.ERROR) {
                if (tr != null) {
                    Log.e(TAG, buildMessage(msg, args), tr);
                } else {
                    Log.e(TAG, buildMessage(msg, args));
                }
            } else {
                if (tr != null) {
                    Log.e(TAG, String.format(Locale.US, msg, args), tr);
                } else {
                    Log.e(TAG, String.format(Locale.US, msg, args));
                }
            }
        }
    }

    public void i(final String msg, final Object... args) {
        this.i(null, msg, args);
    }

    public void i(final Throwable tr, final String msg, final Object... args) {
        if (DEBUG_I) {
            if (includeCallerInfo && callerInfoMaxLevel >= Log.INFO) {
                if (tr != null) {
                    Log.i(TAG, buildMessage(msg, args), tr);
                } else {
                    Log.i(TAG, buildMessage(msg, args));
                }
            } else {
                if (tr != null) {
                    Log.i(TAG, String.format(Locale.US, msg, args), tr);
                } else {
                    Log.i(TAG, String.format(Locale.US, msg, args));
                }
            }
        }
    }

    public void setCallerInfoMaxLevel(final int level) {
        callerInfoMaxLevel = level;
    }

    public void setIncludeCallerInfo(final boolean includeCallerInfo) {
        this.includeCallerInfo = includeCallerInfo;
    }

    /**
     * Enabled levels are per tag, so changing the tag re-queries Log.isLoggable for every level.
     */
    public void setTag(final String tag) {
        TAG = tag;
        // ====  init Android log Booleans  ====
        DEBUG_V = Log.isLoggable(TAG, Log.VERBOSE);
        DEBUG_D = Log.isLoggable(TAG, Log.DEBUG);
        DEBUG_I = Log.isLoggable(TAG, Log.INFO);
        DEBUG_W = Log.isLoggable(TAG, Log.WARN);
        DEBUG_E = Log.isLoggable(TAG, Log.ERROR);
    }

    public void v(final String msg, final Object... args) {
        v(null, msg, args);
    }

    public void v(final Throwable tr, final String msg, final Object... args) {
        if (DEBUG_V) {
            if (includeCallerInfo && callerInfoMaxLevel >= Log.VERBOSE) {
                if (tr != null) {
                    Log.v(TAG, buildMessage(msg, args), tr);
                } else {
                    Log.v(TAG, buildMessage(msg, args));
                }
            } else {
                if (tr != null) {
                    Log.v(TAG, String.format(Locale.US, msg, args), tr);
                } else {
                    Log.v(TAG, String.format(Locale.US, msg, args));
                }
            }
        }
    }

    public void w(final String msg, final Object... args) {
        this.w(null, msg, args);
    }

    public void w(final Throwable tr, final String msg, final Object... args) {
        if (DEBUG_W) {
            if (includeCallerInfo && callerInfoMaxLevel >= Log.WARN) {
                if (tr != null) {
                    Log.w(TAG, buildMessage(msg, args), tr);
                } else {
                    Log.w(TAG, buildMessage(msg, args));
                }
            } else {
                if (tr != null) {
                    Log.w(TAG, String.format(Locale.US, msg, args), tr);
                } else {
                    Log.w(TAG, String.format(Locale.US, msg, args));
                }
            }
        }
    }
}
