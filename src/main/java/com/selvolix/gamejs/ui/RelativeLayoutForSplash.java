/*
 * A splash-screen layout that rotates its drawing to follow interface orientation changes reported
 * by NgOrientation. The constructors read the starting orientation, and each draw compares it with
 * the current one to choose a rotation angle, which is applied only while the view is wider than
 * tall. The first draw also fixes the layout size, and attaching to a window notifies an optional
 * listener.
 */
package com.selvolix.gamejs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selvolix.gamejs.NgOrientation;

public class RelativeLayoutForSplash extends RelativeLayout {

    /**
     * Called from onAttachedToWindow, so a listener set after attachment misses the call.
     */
    public interface Listener {
        void onSplashDisplayed();
    }

    /**
     * Holds -1 only until setup stores the current value, so a first draw usually finds no change.
     */
    private int mCurrentOrientation = -1;
    private boolean mFirstDraw = true;
    /**
     * Kept between draws and replaced only when the orientation changes.
     */
    private float mRotationAngle = 0f;
    private Listener mListener = null;

    public RelativeLayoutForSplash(Context context) {
        super(context);
        setup();
    }

    public RelativeLayoutForSplash(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public RelativeLayoutForSplash(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    private void setup() {
        // Without this a ViewGroup skips onDraw, and the rotation would never be applied.
        this.setWillNotDraw(false);
        mCurrentOrientation = NgOrientation.getInterfaceOrientation();
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        // Rounds each measure spec down to a multiple of 4 by clearing the two low bits. Because
        // the spec packs mode and size together, only the size bits are changed.
        super.onMeasure(widthSpec & ~3, heightSpec & ~3);
    }

    /**
     * Picks the angle from the old and new orientation values, for example 1 to 0 gives -90 and 8
     * to 0 gives 180.
     */
    private void calculateRotationAngle() {
        int newInterfaceOrientation = NgOrientation.getInterfaceOrientation();
        if (mCurrentOrientation != newInterfaceOrientation) {
            float rotationAngle = 0f;

            // Calculate rotation angle
            switch(newInterfaceOrientation) {
            case 0:
                if (mCurrentOrientation == 8) {
                    rotationAngle = 180f;
                }
                else {
                    rotationAngle = -90f;
                }
                break;
            case 1:
                if (mCurrentOrientation == 9) {
                    rotationAngle = 0f;
                }
                else {
                    rotationAngle = 90f;
                }
                break;
            case 8:
                if (mCurrentOrientation == 0) {
                    rotationAngle = 180f;
                }
                else {
                    rotationAngle = 90f;
                }
                break;
            case 9:
                if (mCurrentOrientation == 1) {
                    rotationAngle = 0f;
                }
                else {
                    rotationAngle = -90f;
                }
                break;
            }
            // Turning away from 8 or 9 flips the sign, so 9 to 0 gives 90 rather than -90.
            if (mCurrentOrientation == 9 ||
                mCurrentOrientation == 8 ) {
                rotationAngle = -rotationAngle;
            }
            // Updated even when the new value matches no case, which leaves the angle at 0.
            mCurrentOrientation = newInterfaceOrientation;
            mRotationAngle = rotationAngle;
        }
}

    @Override
    protected void onDraw(Canvas canvas) {
        int w = this.getWidth();
        int h = this.getHeight();
        if (mFirstDraw) {
            mFirstDraw = false;
            // Later layout passes use these fixed sizes instead of the original parameters.
            ViewGroup.LayoutParams params = this.getLayoutParams();
            // Pin the layout size to the size of the first draw
            params.width = w;
            params.height = h;
            this.setLayoutParams(params);
        }
        calculateRotationAngle();

        // If wider than tall, rotate the canvas
        if (w > h) {
            // For an 800 by 480 view, wt is 160, and the canvas is rotated about (400, 240) and
            // then shifted by (160, -160).
            int wt = (w - h) / 2;
            canvas.rotate(mRotationAngle, w/2, h/2);
            canvas.translate(wt, -wt);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        // The listener runs before the superclass attach logic.
        if (mListener != null) {
            mListener.onSplashDisplayed();
        }
        super.onAttachedToWindow();
    }
}
