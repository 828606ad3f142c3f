package com.selvolix.gamejs.ui.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places each child at the frame of its LayoutParams; a child without a frame fills the layout.
 */
public class UILayout extends ViewGroup {

    /** The activity's root layout (JSActivity.getRootLayout). */
    public static class Root extends UILayout {
        public Root(Context context) {
            super(context);
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;

        public LayoutParams(int l, int t, int w, int h) {
            super(w, h);
            x = l;
            y = t;
        }
    }

    public UILayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            boolean framed = lp instanceof LayoutParams;
            child.measure(MeasureSpec.makeMeasureSpec(framed ? lp.width : w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(framed ? lp.height : h, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof LayoutParams) {
                LayoutParams frame = (LayoutParams) lp;
                child.layout(frame.x, frame.y, frame.x + frame.width, frame.y + frame.height);
            } else {
                child.layout(0, 0, r - l, b - t);
            }
        }
    }
}
