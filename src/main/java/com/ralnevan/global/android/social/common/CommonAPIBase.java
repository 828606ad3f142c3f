package com.ralnevan.global.android.social.common;

/**
 * Marker base whose nested __private class anchors the internal hooks of each API.
 */
public abstract class CommonAPIBase {
    static public class __private {
    }
}
