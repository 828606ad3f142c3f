/*
 * Provides a GL surface that also serves as a UI widget, placed by an explicit origin and size
 * instead of its parent's layout pass. init selects EGL client version 1 or 2, falling back to 1
 * with a log for any other value, and asks for a config without a depth buffer. setOrigin moves
 * the current bounds by the difference and stores the origin, and setSize then lays out from that
 * stored origin. Alpha is fixed at 1.
 */
package com.selvolix.gamejs.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.selvolix.gamejs.Log;
import com.selvolix.gamejs.ui.widgets.UIWidget;

public class NGGLSurfaceView extends GLSurfaceView implements UIWidget {

    private static final String TAG = "NGGLSurfaceView";

    /**
     * Origin last set through setOrigin, starting at 0,0.
     */
    private int mX;
    private int mY;

    public NGGLSurfaceView(Context context) {
        super(context);
    }
    
    public NGGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int openGLESVersion) {
        if (openGLESVersion == 1) {
            setEGLContextClientVersion(1);
        } else if (openGLESVersion == 2) {
            setEGLContextClientVersion(2);
        } else {
            Log.e(TAG, "Bad OpenGLES version number = " + openGLESVersion + ", defaulting to ES1");
            setEGLContextClientVersion(1);
        }
        setEGLConfigChooser(false);
    }

    public void setSize(int w, int h) {
    	setMeasuredDimension(w, h);
        // Uses the stored origin, so the bounds span from mX,mY to mX+w,mY+h.
        layout(mX, mY, mX + w, mY + h);
    }  
    
    public void setOrigin(int x, int y) {
        if (mX != x) {
            // Shifts by the delta; for example, mX=10 and x=25 move the view 15 pixels right.
            offsetLeftAndRight(x - mX);
        }
        
        if (mY != y) {
            offsetTopAndBottom(y - mY);
        }
        mX = x;
        mY = y;
    }
    
    public void setWidgetAlpha(float alpha) {
        // Per view alpha not supported
        return;
    }
    
    public float getWidgetAlpha() {
        return 1.0f;
    }
    
    /**
     * Need to override this to implement the UIWidget alpha
     * support.
     */
    public boolean onSetAlpha(int alpha) {
        // Delegates unchanged to the superclass.
        return super.onSetAlpha(alpha);
    }

}
