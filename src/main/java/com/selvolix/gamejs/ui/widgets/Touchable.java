package com.selvolix.gamejs.ui.widgets;

public interface Touchable {
    void setTouchable(boolean canTouch);
    void track(boolean track);
}
