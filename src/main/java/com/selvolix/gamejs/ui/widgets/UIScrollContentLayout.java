package com.selvolix.gamejs.ui.widgets;

import android.content.Context;

/**
 * The content of a scroll view: its children keep the frames their layout gives them
 * (UIWidgetCommon.setFrame).
 */
public class UIScrollContentLayout extends UILayout {
    public UIScrollContentLayout(Context context) {
        super(context);
    }
}
