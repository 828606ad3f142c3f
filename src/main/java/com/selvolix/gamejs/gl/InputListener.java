package com.selvolix.gamejs.gl;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.selvolix.gamejs.NgEngine;
import com.selvolix.gamejs.NgJNI;

/**
 * Passes touches and keys to the engine, on the engine's thread.
 */
public class InputListener {

    public static class ForGLView extends NGGLSurfaceView implements View.OnTouchListener, View.OnKeyListener {

        public ForGLView(Context context) {
            super(context);
        }

        /** Each pointer of the event: touch(action, pointer id, x, y). */
        public boolean onTouch(View v, MotionEvent event) {
            final int type = event.getActionMasked();
            for (int i = 0; i < event.getPointerCount(); i++) {
                final int id = event.getPointerId(i);
                final int x = (int) event.getX(i);
                final int y = (int) event.getY(i);
                NgEngine.getInstance().queueEvent(new Runnable() {
                    public void run() {
                        NgJNI.touch(type, id, x, y);
                    }
                });
            }
            return true;
        }

        public boolean onKey(View v, final int keyCode, KeyEvent event) {
            final int keyType = event.getAction() == KeyEvent.ACTION_DOWN ? NgJNI.KEY_DOWN : NgJNI.KEY_UP;
            int meta = event.getMetaState();
            final int modifiers = ((meta & KeyEvent.META_ALT_ON) != 0 ? NgJNI.MODIFIER_ALT : 0)
                    | ((meta & KeyEvent.META_ALT_LEFT_ON) != 0 ? NgJNI.MODIFIER_ALT_LEFT : 0)
                    | ((meta & KeyEvent.META_ALT_RIGHT_ON) != 0 ? NgJNI.MODIFIER_ALT_RIGHT : 0)
                    | ((meta & KeyEvent.META_SHIFT_ON) != 0 ? NgJNI.MODIFIER_SHIFT : 0)
                    | ((meta & KeyEvent.META_SHIFT_LEFT_ON) != 0 ? NgJNI.MODIFIER_SHIFT_LEFT : 0)
                    | ((meta & KeyEvent.META_SHIFT_RIGHT_ON) != 0 ? NgJNI.MODIFIER_SHIFT_RIGHT : 0)
                    | ((meta & KeyEvent.META_SYM_ON) != 0 ? NgJNI.MODIFIER_SYMBOL : 0);
            NgEngine.getInstance().queueEvent(new Runnable() {
                public void run() {
                    NgJNI.keyEvent(keyCode, keyType, modifiers);
                }
            });
            return true;
        }
    }
}
