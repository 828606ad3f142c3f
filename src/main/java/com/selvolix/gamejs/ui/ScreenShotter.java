package com.selvolix.gamejs.ui;

import javax.microedition.khronos.opengles.GL10;

/**
 * Takes one screenshot on the GL thread after a tick (GameJSView.setScreenShotter).
 */
public interface ScreenShotter {
    void takeGLScreenShot(GL10 gl);
}
