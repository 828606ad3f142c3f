package com.selvolix.gamejs.ui;

import android.app.Activity;

import com.selvolix.gamejs.activity.GameJSActivity;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The script's context on the Java side: the game it runs and where its files are. Every native
 * tick is bracketed by frameWillStart and frameFinished, so ticks from the UI, engine and GL
 * threads never overlap.
 */
public class Commands {

    private static final Commands sInstance = new Commands();

    private static final ReentrantLock sFrameLock = new ReentrantLock();

    private String mRepo;
    private String mGame;
    private boolean mCompositorRetained = false;

    public static Commands getInstance() {
        return sInstance;
    }

    public void setGame(String repo, String game) {
        mRepo = repo;
        mGame = game;
    }

    /** The root of the game's files; the same as GameJSActivity.getSandboxRoot(). */
    public String getManifestRoot() {
        return mRepo + "/" + mGame;
    }

    public Activity getActivity() {
        return GameJSActivity.getActivity();
    }

    public static void frameWillStart() {
        sFrameLock.lock();
    }

    public static void frameFinished() {
        sFrameLock.unlock();
    }

    /** While paused the compositor keeps its resources. */
    public synchronized void retainCompositor() {
        mCompositorRetained = true;
    }

    public synchronized void releaseCompositor() {
        mCompositorRetained = false;
    }
}
