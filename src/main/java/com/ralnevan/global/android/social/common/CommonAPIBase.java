package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Ralnevan;

/**
 * Marker base whose nested __private class anchors the internal hooks of each API.
 */
public abstract class CommonAPIBase {
    static public class __private {
        /**
         * True once Ralnevan is initialized and a user is logged in.
         */
        public static boolean hasValidRalnevan() {
            return Ralnevan.isInitialized() && Ralnevan.__private.isLoggedIn();
        }
    }
}
