package com.selvolix.gamejs.ui.widgets;

/**
 * A view the script places and fades (UIWidgetCommon).
 */
public interface UIWidget {
    void invalidate();
    void requestLayout();
    void setOrigin(int x, int y);
    void setSize(int w, int h);
    void setWidgetAlpha(float alpha);
    float getWidgetAlpha();
    boolean onSetAlpha(int alpha);
}
