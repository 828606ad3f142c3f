/*
 * Wraps android.util.Log so each level can be switched off: every method logs only when its level
 * flag is set. Info, warning and error start on; debug and verbose start off and can be toggled at
 * runtime. The network flag is a constant false, so n calls never log.
 */
package com.ralnevan.global.android.util;

import android.util.Log;

public class MLog {

    /**
     * n() writes through Log.d but checks only this flag, not DEBUG.
     */
    private static final boolean NETWORK = false; // Print logs for network communication

    // Logging flags
    private static boolean VERBOSE = false;
    private static boolean DEBUG = false;
    /**
     * INFO, WARN and ERR have no setters, so those levels stay on for the life of the process.
     */
    private static boolean INFO = true;

    private static boolean WARN = true;
    private static boolean ERR = true;

    public static void v(String t, String m) {
        if (VERBOSE) {
            Log.v(t, m);
        }
    }

    public static void v(String t, String m, Throwable w) {
        if (VERBOSE) {
            Log.v(t, m, w);
        }
    }

    public static void d(String t, String m) {
        if (DEBUG) {
            Log.d(t, m);
        }
    }

    public static void d(String t, String m, Throwable w) {
        if (DEBUG) {
            Log.d(t, m, w);
        }
    }

    public static void i(String t, String m) {
        if (INFO) {
            Log.i(t, m);
        }
    }

    public static void i(String t, String m, Throwable w) {
        if (INFO) {
            Log.i(t, m, w);
        }
    }

    public static void w(String t, String m) {
        if (WARN) {
            Log.w(t, m);
        }
    }

    public static void w(String t, String m, Throwable w) {
        if (WARN) {
            Log.w(t, m, w);
        }
    }

    public static void e(String t, String m) {
        if (ERR) {
            Log.e(t, m);
        }
    }

    public static void e(String t, String m, Throwable w) {
        if (ERR) {
            Log.e(t, m, w);
        }
    }

    // Network logging
    public static void n(String t, String m) {
        if (NETWORK) {
            Log.d(t, m);
        }
    }

    public static void n(String t, String m, Throwable w) {
        if (NETWORK) {
            Log.d(t, m, w);
        }
    }

    /**
     * Affects d() only; n() ignores DEBUG and checks the network flag instead.
     */
    public static void setDebugLogEnabled(boolean enable) {
        DEBUG = enable;
    }

    public static boolean getDebugLogEnabled() {
        return DEBUG;
    }

    public static void setVerboseLogEnabled(boolean enable) {
        VERBOSE = enable;
    }

    public static boolean getVerboseLogEnabled() {
        return VERBOSE;
    }
}
