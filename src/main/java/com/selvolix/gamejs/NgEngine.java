package com.selvolix.gamejs;

import com.selvolix.gamejs.gl.GameJSView;

import java.util.ArrayList;

/**
 * Hands work to the engine's thread: events wait in a pre-queue until the game view can take
 * them (GameJSView.isReadyToQueueEvents), then go to GameJSView.queueEvent.
 */
public class NgEngine {

    private static final NgEngine sInstance = new NgEngine();

    private GameJSView mView;

    private final ArrayList<Runnable> mPreQueue = new ArrayList<Runnable>();

    public static NgEngine getInstance() {
        return sInstance;
    }

    public synchronized void setView(GameJSView view) {
        mView = view;
        if (view != null && view.isReadyToQueueEvents()) {
            processPreQueue();
        }
    }

    public synchronized void queueEvent(Runnable r) {
        if (mView != null && mView.isReadyToQueueEvents()) {
            mView.queueEvent(r);
        } else {
            mPreQueue.add(r);
        }
    }

    /** Moves the waiting events to the view's queue; called where the view takes them. */
    public synchronized void processPreQueue() {
        if (mView == null) {
            return;
        }
        for (Runnable r : mPreQueue) {
            mView.queueEvent(r);
        }
        mPreQueue.clear();
    }
}
