package com.selvolix.gamejs.ui.widgets;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;

public abstract class UIWidgetCommon {
    static boolean sDirectAlphaSupport =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    
    public static void setFrame(UIWidget mView, int l, int t, int w, int h) {
        /*
         * setFrame only has an immediate effect for top level views. Layouts can toggle between
         * invisible and visible Views and thus override the explicit setting.
         */

        ViewParent p = ((View) mView).getParent();
        // layout will reset this, UIScrollViews must set their actual contents
        if (!(p instanceof UIScrollContentLayout)) {
            // invalidate the old bounding box for redraw if required
            mView.invalidate();
            if (p instanceof UILayout.Root) {
                // trigger a layout so the new frame of this view is applied, otherwise a view
                // directly under the root would never have its new frame applied
                mView.requestLayout();
            }
        }

        // set immediate behavior
        mView.setOrigin(l, t);
        mView.setSize(w, h);
    }

    public static void setFrame(UIWidget mView, Float[] frameData) {
        int l = frameData[0].intValue();
        int t = frameData[1].intValue();
        int w = frameData[2].intValue();
        int h = frameData[3].intValue();

        setFrame(mView, l, t, w, h);
    }

    // Update the flex params for this Layout.
    public static void setLayout(View mView, Object[] frameData) {
        int l = ((Float) frameData[0]).intValue();
        int t = ((Float) frameData[1]).intValue();
        int w = ((Float) frameData[2]).intValue();
        int h = ((Float) frameData[3]).intValue();

        mView.setLayoutParams(new UILayout.LayoutParams(l, t, w, h));
    }

    @TargetApi(11)
    public static void setAlpha(UIWidget widget, float alpha) {
        // clamp incoming value to the range 0.0-1.0
        float a = Math.min(1.0f, Math.max(0.0f, alpha));
        if (sDirectAlphaSupport && widget instanceof View) {
            ((View) widget).setAlpha(a);
        } else {
            widget.setWidgetAlpha(a);
            int iAlpha = (int) (255f * a);
            widget.onSetAlpha(iAlpha);
        }
    }

    @TargetApi(11)
    public static float getAlpha(UIWidget widget) {
        if (sDirectAlphaSupport && widget instanceof View) {
            return ((View) widget).getAlpha();
        } else {
            return widget.getWidgetAlpha();
        }
    }
}
