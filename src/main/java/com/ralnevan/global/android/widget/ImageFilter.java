package com.ralnevan.global.android.widget;

import android.graphics.Bitmap;

/**
 * A processing hook for bitmaps. Implement the apply method to transform a
 * bitmap into another one.
 */
public interface ImageFilter {
    /**
     * A bitmap is passed into this function, and a different bitmap is
     * returned.
     */
    Bitmap apply(Bitmap input);
}
