package com.ralnevan.global.android.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * This class is used to apply a scale and rotation to a bitmap.
 */
public class ScaleImageFilter implements ImageFilter {
    private int mRotation;
    private int mWidth;
    private int mHeight;

    /**
     * A square target: width and height are both newSize.
     */
    public ScaleImageFilter(int newSize, int rotationDegree) {
        if (newSize < 1) {
            throw new IllegalArgumentException("Size must be bigger than 0");
        }

        mHeight = mWidth = newSize;
        mRotation = rotationDegree;
    }

    /**
     * This class can scale images both up or down in size so to fit the
     * parameters. At least one of width and height must differ from -1. If
     * both are -1, an exception will be thrown.
     * 
     * @param width The width that the image should be before the rotation is
     *            applied. The value -1 means keep the aspect ratio of the
     *            original (so long as the height is set).
     * @param height The height that the image should be before the rotation is
     *            applied. The value -1 means keep the aspect ratio of the
     *            original (so long as the width is set).
     * @param rotationDegree The post-resize rotation of the image.
     */
    public ScaleImageFilter(int width, int height, int rotationDegree) {
        // Zero is rejected, but other negative values besides -1 are not checked here.
        if (width == 0 || height == 0) {
            throw new IllegalArgumentException("Width and height should not be 0");
        }

        if (width == -1 && height == -1) {
            throw new IllegalArgumentException("Width and height cannot both be -1");
        }

        mWidth = width;
        mHeight = height;
        mRotation = rotationDegree;
    }

    public Bitmap apply(Bitmap bitmap) {
        // do some resizing and cropping...
        int sizeX = bitmap.getWidth(), sizeY = bitmap.getHeight();
        final float ratio;

        // A -1 side keeps the aspect ratio from the other one; otherwise the ratio comes from the
        // longer source side, with a tie using height.
        if (mWidth == -1) {
            ratio = mHeight / (float)sizeY;
        } else if (mHeight == -1) {
            ratio = mWidth / (float)sizeX;
        } else if (sizeX > sizeY) // width > height
        {
            ratio = mWidth / (float)sizeX;
        } else {
            ratio = mHeight / (float)sizeY;
        }

        // This replaces the -1 in local copies, so each call works out the size from its own
        // bitmap.
        int width = mWidth, height = mHeight;
        if (width == -1) {
            width = (int)(sizeX * ratio);
        }

        if (height == -1) {
            height = (int)(sizeY * ratio);
        }

        // Centers the scaled image; for 200x100 into 50x50 the ratio is 0.25, giving 50x25, so
        // translateY is 12.5.
        final float translateX = (width - sizeX * ratio) / 2;
        final float translateY = (height - sizeY * ratio) / 2;

        final Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(ratio, ratio);
        scaleMatrix.postTranslate(translateX, translateY);

        Bitmap scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(scaledBitmap);
        // An opaque white fill shows in any area the scaled image does not cover.
        c.drawARGB(255, 255, 255, 255);
        c.drawBitmap(bitmap, scaleMatrix, null);

        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postRotate(mRotation);

        // The rotation is done after scaling; createBitmap with filtering produces a new bitmap,
        // so the temporary one is recycled.
        bitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, width, height, rotationMatrix, true);
        scaledBitmap.recycle();
        scaledBitmap = null;

        return bitmap;
    }

}
