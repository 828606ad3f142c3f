/*
 * Runs the game engine either on a dedicated game thread or on the GL renderer thread, and sends
 * queued Runnables to whichever one currently drives the engine. Before the GL surface exists,
 * GameThread drains its FIFO event queue and then calls NgJNI.doClockTick at a paced rate. Once
 * the surface is created, a queued switch pauses GameThread, and later events go to
 * super.queueEvent, where onDrawFrame ticks with doGLTick. Destroying the surface, or resuming
 * with the GL queue still in use, queues the switch back. The mGameThread object is the lock for
 * the queue choice and mQueuePaused, and activateGLThread must follow construction before any
 * rendering.
 */
package com.selvolix.gamejs.gl;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.selvolix.gamejs.Log;
import com.selvolix.gamejs.NgEngine;
import com.selvolix.gamejs.NgJNI;
import com.selvolix.gamejs.SplashScreen;
import com.selvolix.gamejs.activity.JSActivity;
import com.selvolix.gamejs.ui.Commands;
import com.selvolix.gamejs.ui.JSGLAdapter;
import com.selvolix.gamejs.ui.RelativeLayoutForSplash;
import com.selvolix.gamejs.ui.ScreenShotter;
import com.selvolix.gamejs.ui.widgets.UILayout;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements the splash listener so that the GL view is resumed only after the resume splash has
 * been displayed.
 */
public class GameJSView extends InputListener.ForGLView implements RelativeLayoutForSplash.Listener {

    private static final String TAG = "GameJSView";

    /**
     * Minimum spacing in milliseconds enforced between calls to enforceFrameRate, which caps a
     * loop at about 1000/17, roughly 59, iterations per second.
     */
    private static final long FRAME_RATE_MS = 17;

    private GameThread mGameThread;

    /**
     * Read and written only through synchronized accessors on this view; it turns true once
     * setRenderer has been called.
     */
    private boolean mGLThreadActivated = false;

    /**
     * When true, queueEvent hands Runnables to the superclass queue instead of GameThread; it
     * changes only inside the switch Runnable, under the mGameThread lock.
     */
    private boolean mUseGLThreadQueue = false;

    /**
     * Makes onPause and onResume act once per transition, and decides whether switching back to
     * GameThread idles it or resumes it.
     */
    private boolean mAppPaused = false;

    /**
     * Set by onResume while GL is active and consumed by the next onSurfaceChanged after the first
     * layout, which then restores GL and hides the splash.
     */
    private boolean mAppResuming = false;

    /**
     * True from the moment a queue switch is queued until its Runnable runs, so
     * isReadyToQueueEvents reports false during the handover.
     */
    private boolean mQueuePaused = false;

    private JSActivity mActivity;

    private SizeListener mSizeListener;

    /**
     * Shared by GameThread and the renderer through enforceFrameRate; holds the time at which the
     * previous call returned.
     */
    private long mLastStartTime;

    /**
     * One-shot: it is used on the next ticked frame and then cleared.
     */
    private ScreenShotter mScreenShotter;

    public interface SizeListener {
        void onSizeChanged(int w, int h);
    }

    public class Renderer implements GLSurfaceView.Renderer {

        private int mWidth;
        private int mHeight;

        // This is volatile because it is changed from the main thread
        // but will be read by the renderer thread
        private volatile boolean mPerformIntensiveLayout = false;

        /**
         * Stays true until a frame arrives after the UI-thread layout has finished and GL has been
         * initialised or reloaded.
         */
        private boolean mAwaitingFirstLayout = true;

        /**
         * Chooses reloadGL over initGL and suppresses the "load" event when GL is being rebuilt
         * for an existing game.
         */
        private boolean mReactivated;

        private int mOpenGLESVersion = 1;

        private JSActivity mActivity;

        public Renderer(JSActivity activity, int openGLESVersion,boolean reactivated) {
            super();
            mActivity = activity;
            mOpenGLESVersion = openGLESVersion;
            mReactivated = reactivated;
        }

        public void onDrawFrame(GL10 gl) {
            // Do we have two frames in a row yet on which
            // to perform the intensive layout?
            if (mAwaitingFirstLayout) {
                // mPerformIntensiveLayout is set only by the UI-thread Runnable posted in
                // onSurfaceChanged, so frames drawn before that layout finishes do nothing.
                if (mPerformIntensiveLayout) {
                    Log.d(TAG, "width is :" + mWidth);
                    Log.d(TAG, "height is :" + mHeight);
                    if (!mReactivated) {
                        NgJNI.initGL(mWidth, mHeight, mOpenGLESVersion);
                    } else {
                        NgJNI.reloadGL(mWidth, mHeight, mOpenGLESVersion);
                    }

                    final JSGLAdapter adp = JSGLAdapter.getInstance();
                    if (adp != null) {

                        // The "load" event goes to JS only on first activation, never on a reload.
                        if (!mReactivated) {
                            adp.triggerCustomEventResponse("load");
                        }
                        if (mSizeListener != null) {
                            // Too late to fix the aspect, so just notify
                            // of the size
                            mSizeListener.onSizeChanged(mWidth, mHeight);
                        }
                        onActiveChanged(true);
                    }
                    // Both flags are cleared even when no adapter exists, so initialisation
                    // happens once per renderer.
                    mAwaitingFirstLayout = false;
                    mPerformIntensiveLayout = false;

                    NgJNI.resumeGLRendering();
                }

            } else {
                // Every later frame is paced and then ticks the engine on the GL thread.
                enforceFrameRate();
                NgJNI.doGLTick();

                if (mScreenShotter != null) {
                    // The capture runs right after the tick, while the frame's GL output is still
                    // current.
                    mScreenShotter.takeGLScreenShot(gl);
                    mScreenShotter = null;
                }
            }
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Log.d(TAG, "GL Surface changed");
            mWidth = width;
            mHeight = height;

            // Mark that we're prepared to perform the intensive layout,
            // but don't yet; the layout is requested on the UI thread
            if (mAwaitingFirstLayout) {

                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        UILayout rootLayout = mActivity.getRootLayout();

                        rootLayout.invalidate();
                        rootLayout.requestLayout();
                        mPerformIntensiveLayout = true;
                    }
                });

            } else {
                NgJNI.updateGL(width, height);
                // A resume marked in onResume is finished here, once the surface has its new size.
                if (isAppResuming()) {
                    // Reset GL
                    NgJNI.resumeGL();
                    NgJNI.resumeGLRendering();
                    onActiveChanged(true);
                    setAppResuming(false); 
                    
                    if (SplashScreen.getSplashVisible()) {
                        SplashScreen.hide();
                    }
                }
            }
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Log.d(TAG, "GL Surface created");
            // Rendering stays paused from here until onDrawFrame's first layout or a resume in
            // onSurfaceChanged calls resumeGLRendering.
            NgJNI.pauseGLRendering();
            
            // Extra precaution to prevent deadlocks between paused GameThread
            // and UI thread during the transition
            useGLThreadQueue(true);

            // Stops GameThread's clock ticks right away, because the queued switch to PAUSING
            // takes effect only when GameThread reaches it.
            mGameThread.skipTicking();

            NgJNI.eglContextStart();
        }
    }

    private enum GameThreadState {
        STOPPED, RUNNING, SKIPPING, IDLING, PAUSING, STOPPING
    }

    /**
     * Runs queued events in order, then calls handleStateTransition once per pass; state and queue
     * are guarded by the thread's own monitor, which the control methods notify to end a wait.
     */
    private class GameThread extends Thread {

        private static final String TAG = "GameThread";

        private GameThreadState mState = GameThreadState.STOPPED;

        private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();

        public synchronized void queueEvent(Runnable r) {
            mEventQueue.add(r);
            notifyAll();
        }

        @Override
        public void run() {
            boolean run_on;

            synchronized (this) {
                mState = GameThreadState.RUNNING;
            }

            setName("GameThread " + getId());

            // Runs before the first pass of the event loop.
            NgEngine.getInstance().processPreQueue();

            run_on = true;

            while (run_on) {

                // Process the queue
                while (true) {
                    Runnable r = null;

                    // Protect access to EventQueue
                    synchronized (this) {

                        if (!mEventQueue.isEmpty()) {
                            // remove(0) keeps the queue first in, first out.
                            r = mEventQueue.remove(0);
                        } else {
                            // Exit the EventQueue processing
                            break;
                        }
                    }

                    // run the event without holding the lock
                    // - else queueEvent causes deadlock
                    r.run();
                }

                enforceFrameRate();

                run_on = handleStateTransition();
            }
        }

        /**
         * Called with the monitor held, so a state change cannot land between reading mState and
         * acting on it; doWait releases the monitor while it blocks.
         */
        private synchronized boolean handleStateTransition() {
            boolean run_on = true;

            switch (mState) {
                case RUNNING:
                    NgJNI.doClockTick();
                    break;
                case SKIPPING:
                    break;
                case IDLING:
                    // IDLING blocks until any notifyAll unless JS asks the engine to keep running,
                    // then ticks once; for example, a queueEvent wakes it, and it ticks and goes
                    // back to waiting on the next pass.
                    if (!NgJNI.jsKeepEngineRunning()) {
                        doWait();
                    }
                    NgJNI.doClockTick();
                    break;
                case STOPPING:
                    run_on = false;
                    break;
                case PAUSING:
                    // PAUSING waits without ticking; a queued event wakes it, runs on the next
                    // pass, and it then waits again.
                    doWait();
                    break;
                default:
                    Log.e(TAG, "GameThread internal state error: invalid state");
                    run_on = false;
                    break;
            }
            return run_on;
        }

        private synchronized void doWait() {
            try {
                Log.d(TAG, "GameThread entering wait state");

                // Wakes on any notifyAll, including the one in queueEvent, not only on a state
                // change.
                wait();
                Log.d(TAG, "GameThread exiting wait state");
            } catch (InterruptedException e) {
                // The interrupt is only logged, and the loop carries on in its current state.
                Log.e(TAG, "Paused GameThread interrupted!");
            }

        }

        /**
         * No notify, so a thread already waiting in PAUSING or IDLING stays blocked.
         */
        public synchronized void skipTicking() {
            mState = GameThreadState.SKIPPING;
        }

        public synchronized void onPause(boolean idle) {
            if (idle) {
                mState = GameThreadState.IDLING;
                // Only the idle case notifies, so a waiting thread re-evaluates as IDLING; PAUSING
                // takes effect on its next pass.
                notifyAll();
            } else {
                mState = GameThreadState.PAUSING;
            }
        }

        public synchronized void onResume() {
            mState = GameThreadState.RUNNING;
            notifyAll();
        }

        public synchronized void onDestroy() {
            mState = GameThreadState.STOPPING;
            // Wakes a waiting thread so its next pass sees STOPPING and leaves run.
            notifyAll();
        }
    }

    public void initialize() {

        setGLThreadActivated(false);

        // Starts the game thread at most once; the isAlive check under its lock keeps repeated
        // calls from starting it again.
        synchronized (mGameThread) {
            if (!mGameThread.isAlive()) {
                mGameThread.start();
            }
        }
    }

    public void activateGLThread(int openGLESVersion,boolean reactivated) {

        // Renderer setup happens only on the first activation; initialize resets the flag and this
        // line sets it again.
        if (!isGLThreadActivated()) {
            initialize();

            super.init(openGLESVersion);
            this.setRenderer(new Renderer(mActivity, openGLESVersion,reactivated));

            setGLThreadActivated(true);
        }
        
        // Need to reset the input listeners
        setOnTouchListener(this);
        setOnKeyListener(this);
        setFocusable(true);
        requestFocus();
    }

    private synchronized boolean isGLThreadActivated() {
        return mGLThreadActivated;
    }

    private synchronized void setGLThreadActivated(boolean val) {
        mGLThreadActivated = val;
    }

    private void enforceFrameRate() {

        // - we will only allow the game loop to run at 60 FPS.

        long delta = System.currentTimeMillis() - mLastStartTime;
        // For example, if 5 ms have passed the caller sleeps 12 ms; if 20 ms have passed it does
        // not sleep.
        if (delta < FRAME_RATE_MS) {
            try {
                Thread.sleep(FRAME_RATE_MS - delta);
            } catch (InterruptedException e) {
                Log.e(TAG,
                        "Interrupted while sleeping for constant frame rate");
            }
        }

        mLastStartTime = System.currentTimeMillis();
    }

    public GameJSView(JSActivity activity) {
        super(activity);
        mActivity = activity;
        // Created here but started only by initialize.
        mGameThread = new GameThread();
    }

    public boolean isUsingGLThreadQueue() {
        synchronized (mGameThread) {
            return mUseGLThreadQueue;
        }
    }

    private void useGLThreadQueue(final boolean val) {

        synchronized (mGameThread) {

            // Does nothing if the requested queue is already in use, so repeated calls queue a
            // single switch.
            if (val != isUsingGLThreadQueue()) {
                // Pause the GameThread until done queueing the event
                mQueuePaused = true;

                // The switch is queued on the current queue, so it runs after events already
                // pending there: switching to GL runs it on GameThread, which then pauses itself,
                // and switching back runs it on the GL side, where it wakes GameThread.
                queueEvent(new Runnable() {
                    public void run() {
                        synchronized (mGameThread) {
                            mUseGLThreadQueue = val;

                            if (val) {
                                mGameThread.onPause(false);
                            } else {
                                // Back on GameThread, a paused app idles, so it sleeps unless JS
                                // keeps it running, while an active app resumes ticking.
                                if (mAppPaused) {
                                    mGameThread.onPause(true);
                                } else {
                                    mGameThread.onResume();
                                }
                            }

                            // Safe to resume other threads queuing events
                            // since this in the GL_THREAD
                            mQueuePaused = false;

                        }
                        NgEngine.getInstance().processPreQueue();
                    }
                });
            }
        }
    }

    public void onActiveChanged(boolean active) {
        final JSGLAdapter adp = JSGLAdapter.getInstance();
        if (adp != null) {
            // Tell the js layer
            adp.triggerCustomEventResponse("activeChanged", "active", active);
        }
    }

    public boolean isReadyToQueueEvents() {
        synchronized (mGameThread) {
            // Ready unless a switch is in flight, or GL is activated but events still go to
            // GameThread.
            return (!mQueuePaused && (!isGLThreadActivated() || isUsingGLThreadQueue()));
        }
    }

    public void queueEvent(Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException(
                    "queueEvent: Runnable object must not be null");
        }

        // Use synchronized so that appPaused state remains consistent
        // while handling the queueing event
        // - use the reference to the GameThread
        // for the lock since the mAppPaused state will change
        // while GL resources unloaded

        synchronized (mGameThread) {
            if (isUsingGLThreadQueue()) {
                super.queueEvent(r);
            } else {
                mGameThread.queueEvent(r);
            }
        }
    }

    @Override
    public void onPause() {
        if (!mAppPaused) {
            mAppPaused = true;
            // Pause the GL View
            if (isGLThreadActivated()) {
                // First finish GL operations
                NgJNI.pauseGLRendering();
                // If GL view is showing, pause it
                super.onPause();
                onActiveChanged(false);
            } else {
                // Check if we're exiting,
                // and if so, will never render again
                if (mActivity.isFinishing()) {
                    // A finishing activity stops GameThread outright rather than idling it.
                    mGameThread.onDestroy();
                } else {
                    mGameThread.onPause(true);
                }
            }

            // Pause the JS engine
            NgJNI.pauseProcedure();
            // Stop GL Thread but do not release resources
            Commands.getInstance().retainCompositor();
        }
    }

    private synchronized void setAppResuming(boolean value) {
        mAppResuming = value;
    }

    private synchronized boolean isAppResuming() {
        return mAppResuming;
    }

    @Override
    public void onResume() {

        if (mAppPaused) {
            mAppPaused = false;

            if (isGLThreadActivated()) {
                setAppResuming(true);
                // Still on the GL queue means the surface was not destroyed during the pause, so
                // the code finishes the context and queues pauseGL and the switch back, just as
                // surfaceDestroyed does.
                if (isUsingGLThreadQueue()) {
                    // This will cause the onSurfaceChanged at some point in the
                    // near future
                    NgJNI.eglContextFinish();
                    queueEvent(new Runnable() {
                        public void run() {
                            NgJNI.pauseGL();
                        }
                    });
                    useGLThreadQueue(false);
                }

                if (!NgJNI.isGamePaused()) {
                    // Show the splash view
                    SplashScreen.setListener(this);
                    SplashScreen.showForGLResume();
                    // Resume JS engine
                    mGameThread.onResume();
                } else {
                    // We can do this immediately since the GLSurfaceView is
                    // already setup
                    super.onResume();
                }
            } else {
                // Resume JS engine
                mGameThread.onResume();
            }

            // Start GL Thread but do not reinitialize resources
            Commands.getInstance().releaseCompositor();
            mActivity.getWindow().addFlags(0);
        }
    }

    private void onResumeGL() {
        // This is skipped when GL was never activated.
        if (isGLThreadActivated()) {
            super.onResume();
        }
    }

    public void onDestroy() {

        if (isGLThreadActivated()) {
            // Pause the GL View
            NgJNI.pauseGLRendering();
            // Pauses the GL view first, so no frame runs after GameThread has been told to stop.
            super.onPause();
        }

        mGameThread.onDestroy();

        // Do not release compositor
        Log.d(TAG, "GameJSView destroyed");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "GL Surface destroyed");

        NgJNI.eglContextFinish();
        if (mAppPaused) {
            // pauseGL is queued before the switch, so while the GL queue is still active it runs
            // ahead of the handover.
            queueEvent(new Runnable() {
                public void run() {
                    NgJNI.pauseGL();
                }
            });
        }
        useGLThreadQueue(false);
        // JS is told it is inactive right away; it becomes active again in onDrawFrame or
        // onSurfaceChanged.
        onActiveChanged(false);
        super.surfaceDestroyed(holder);
    }

    public void setSizeListener(SizeListener listener) {
        mSizeListener = listener;
    }

    @Override
    public void setSize(int w, int h) {

        super.setSize(w, h);

        // Notified after the superclass has applied the new size.
        if (mSizeListener != null) {
            mSizeListener.onSizeChanged(w, h);
        }

    }

    public void setScreenShotter(ScreenShotter screenShotter) {
        mScreenShotter = screenShotter;
    }

    public void onSplashDisplayed() {
        SplashScreen.setListener(null);

        // The resume is queued behind pending events and then posted to the UI thread, because the
        // GL view is resumed from the UI thread only after those events have been processed.
        queueEvent(new Runnable() {
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        onResumeGL();
                    }
                });
            }
        });

    }
}
