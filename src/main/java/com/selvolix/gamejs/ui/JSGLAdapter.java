package com.selvolix.gamejs.ui;

/**
 * The script's side of the GL view ("load", "activeChanged"); there is one once the script has
 * made it.
 */
public class JSGLAdapter extends JSAdapter {

    private static JSGLAdapter sInstance;

    public JSGLAdapter() {
        sInstance = this;
    }

    public static JSGLAdapter getInstance() {
        return sInstance;
    }
}
