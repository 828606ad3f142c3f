/*
 * Gathers the device's OpenGL ES 1 and 2 limits and strings, preferring a per-version
 * SharedPreferences cache and otherwise probing a temporary GLSurfaceView. start() returns a
 * future whose task runs one Collector per version, in order, on a single-thread executor and
 * merges their maps, or yields null if both have not finished within ten seconds. A Collector that
 * misses its cache posts creation of the probe view to the UI thread and blocks in wait(). It
 * stays blocked until the renderer's onSurfaceCreated calls onFinished, which caches a non-empty
 * result and notifies it. The probe view removes itself from the root layout after querying.
 */
package com.selvolix.gamejs.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.selvolix.gamejs.Log;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Holds only static members; the key constants name the entries of the map returned through
 * start().
 */
public class GLCapability {

    /**
     * Keys of the capability map and of the cached preference entries; keys ending in ES2 come
     * from the version 2 probe, all others from version 1.
     */
    public static final String CAPKEY_EXTENSIONS = "oglExtensions";
    public static final String CAPKEY_EXTENSIONS_ES2 = "oglExtensionsES2";
    public static final String CAPKEY_MAX_TEXTURE_SIZE_ES2 = "oglMaxTextureSizeES2";
    public static final String CAPKEY_MAX_TEXTURE_SIZE = "oglMaxTextureSize";
    public static final String CAPKEY_MAX_TEXTURE_UNITS = "oglMaxTextureUnits";
    public static final String CAPKEY_MAX_COMBINED_TEXTURE_IMAGE_UNITS_ES2 =
            "oglMaxCombinedTextureImageUnitsES2";
    public static final String CAPKEY_MAX_TEXTURE_IMAGE_UNITS_ES2 =
            "oglMaxTextureImageUnitsES2";
    public static final String CAPKEY_MAX_VERTEX_TEXTURE_IMAGE_UNITS_ES2 =
            "oglMaxVertexTextureImageUnitsES2";
    public static final String CAPKEY_VENDOR = "oglVendor";
    public static final String CAPKEY_VERSION = "oglVersion";
    public static final String CAPKEY_VERSION_ES2 = "oglVersionES2";
    public static final String CAPKEY_RENDERER = "oglRenderer";
    public static final String CAPKEY_RENDERER_ES2 = "oglRendererES2";
    public static final String CAPKEY_MAX_VERT_ATTRS_ES2 = "oglMaxVertexAttributesES2";
    public static final String CAPKEY_MAX_VERT_UNIFORMS_ES2 = "oglMaxVertexUniformsES2";
    public static final String CAPKEY_MAX_FRAG_UNIFORMS_ES2 = "oglMaxFragmentUniformsES2";
    public static final String CAPKEY_MAX_VARYINGS_ES2 = "oglMaxVaryingsES2";
    public static final String CAPKEY_MAX_RENDERBUF_SIZE_ES2 = "oglMaxRenderBufferSizeES2";
    public static final String CAPKEY_SHADER_COMPILER_ES2 = "oglShaderCompilerES2";

    private static final String TAG = "GLCapability";

    /**
     * Begins collecting the device's OpenGL ES 1 and 2 capabilities in a background thread.
     *
     * @return  Map of which the keys are listed above. The values may be integer or string.
     *          The result is null if the collectors did not finish in time.
     */
    public static Future<Map<String, Object>> start(JSActivity activity) {

        // Runs on its own thread, so the caller of start() only blocks when it calls get() on the
        // returned future.
        Callable<Map<String,Object>> callable = new Callable<Map<String,Object>>() {
            public Map<String, Object> call() throws Exception {
                Collector glesCollector1 = new Collector(activity, 1);
                Collector glesCollector2 = new Collector(activity, 2);

                // Both collectors run one after the other on a single worker thread.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // Collector 1 runs to completion, including any wait for its probe view, before
                // collector 2 starts, so only one probe view is created at a time.
                executor.execute(glesCollector1);
                executor.execute(glesCollector2);

                // Wait for the results or until the timeout is reached.
                Map<String,Object> capabilities = null;
                // shutdown() lets the queued collectors finish but accepts no more tasks, which
                // awaitTermination needs before it can return true.
                executor.shutdown();
                // The ten-second limit covers both collectors together; if it passes, the result
                // stays null rather than a partial map.
                if (executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    // get() yields an empty map for a collector that recorded nothing, so putAll
                    // has a target; the collector 1 map is returned and receives the version 2
                    // entries.
                    capabilities = glesCollector1.get();
                    capabilities.putAll(glesCollector2.get());
                } else {
                    Log.e(TAG, "GL capabilities collectors did not terminate");
                    // shutdownNow interrupts the worker, which ends a collector blocked in wait()
                    // through its InterruptedException handler.
                    executor.shutdownNow();
                }
                return capabilities;
            }
        };

        // The FutureTask runs the callable on a new plain thread and is also the handle returned
        // to the caller.
        FutureTask<Map<String,Object>> future = new FutureTask<Map<String,Object>>(callable);
        (new Thread(future)).start();
        return future;
    }

    /**
     * Fills mCapabilities for one GLES version, from the cache or from a probe surface view, and
     * uses its own monitor to hand the result from the GL thread to the worker thread blocked in
     * run().
     */
    private static class Collector implements Runnable {
        /**
         * Stays null until run() reads the cache or onFinished supplies a probe result.
         */
        private Map<String, Object>  mCapabilities;
        private JSActivity           mActivity;
        private int                  mVersion;
        private Cache                mCache;

        /**
         * Call with an OpenGL ES version to query (1 or 2)
         */
        public Collector(final JSActivity activity, int version) {
            mActivity = activity;
            mVersion = version;
            // mVersion is set first because the Cache error path logs it; a version other than 1
            // or 2 makes the Cache constructor throw InvalidParameterException.
            mCache = new Cache(version);
        }

        // Get results. An empty map if nothing has been collected.
        public Map<String, Object> get() {
            return (mCapabilities != null) ?  mCapabilities : new HashMap<String, Object>();
        }

        public void run() {

            // Get capabilities from cache or by creating a surface view and using it

            mCapabilities = mCache.read();
            if (mCapabilities != null) {
                Log.d(TAG, "Got GL capabilities (version=" + mVersion +
                        ") from Shared Preferences");
            } else {
                // Clearing drops entries stored under an earlier build's flag key, which would
                // otherwise show up in a later read() since it returns every entry in the file.
                mCache.clear();
                // The view is created and attached on the UI thread; its renderer later runs
                // onSurfaceCreated on the GL thread, and that calls onFinished.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        new GLCapabilitySurfaceView();
                    }
                });
                // wait() releases this monitor, letting onFinished, which synchronizes on the same
                // Collector, store the result and notify.
                synchronized(this) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException e) {
                        // After an interruption, such as shutdownNow after the timeout,
                        // mCapabilities may still be null, which get() turns into an empty map.
                        Log.e(TAG, "Interrupted getting GL capabilities (version=" +
                                mVersion + ") from surface view");
                    }
                }
            }

            Log.d(TAG, "Finished collecting capabilities for OpenGL ES " + mVersion);
        }

        /**
         * Called once done collecting with the resulting capabilities (or empty on error)
         */
        synchronized private void onFinished(Map<String, Object> capabilities) {

            // A null or empty result is not cached, so the next run probes again; it is still
            // recorded and the waiting worker is still woken.
            if (capabilities == null || capabilities.size() <= 0) {
                Log.e(TAG, "Got EMPTY set of GL capabilities (version=" + mVersion +
                    ") from surface view");
            } else {
                mCache.write(capabilities);
                Log.d(TAG, "Stored GL capabilities (version=" + mVersion + ") in Shared Preferences");
            }

            mCapabilities = capabilities;
            // Wakes the worker blocked in run(); mCapabilities is set just before, because run()
            // returns right after waking.
            this.notify();
        }

        /**
         * Surface view added to the activity's root layout that queries the capabilities of the
         * collector's GLES version once its surface is created, then removes itself.
         */

        @SuppressWarnings("deprecation")
        private class GLCapabilitySurfaceView extends GLSurfaceView {

            public GLCapabilitySurfaceView() {
                super(mActivity);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    setEGLContextClientVersion(mVersion);
                } else {
                    // setEGLContextClientVersion() is not available before API level 8
                    setEGLContextFactory(new CustomEGLContextFactory());
                }

                setZOrderOnTop(true);
                // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and
                // no stencil buffer.
                setEGLConfigChooser(8, 8, 8, 8, 16, 0);
                // Comes after the context and config setters, which GLSurfaceView rejects once a
                // renderer is set; setting the renderer also starts the GL thread that calls
                // onSurfaceCreated.
                setRenderer(new GLCapabilityRenderer(this));
                getHolder().setFormat(PixelFormat.TRANSLUCENT);

                // Attaching the view to the root layout gets its surface created and so triggers
                // the probe; this is why the constructor runs on the UI thread.
                mActivity.getRootLayout().addView(this);
            }

            /**
             * Does no drawing; it only reads the limits once, when the surface is created.
             */
            private class GLCapabilityRenderer implements GLSurfaceView.Renderer {
                private GLCapabilitySurfaceView    mSurfaceView;

                public GLCapabilityRenderer(GLCapabilitySurfaceView view) {
                    mSurfaceView = view;
                }

                @Override
                public void onDrawFrame(GL10 gl) {}

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {}

                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    Log.d(TAG, "GLSurfaceView created for retrieving OpenGL capabilities (version=" +
                            mVersion + ")");

                    Map<String, Object> glCapabilities = new HashMap<String, Object>();

                    // Version 1 reads fixed-function limits such as texture units; version 2 reads
                    // shader-stage limits, using GLES20 constants on the same GL10 object.
                    if (mVersion == 1) {

                        glCapabilities.put(CAPKEY_EXTENSIONS,
                                gl.glGetString(GL10.GL_EXTENSIONS));

                        // glGetIntegerv writes into element 0 of a one-element array, which is
                        // then boxed to Integer so Cache.write can store it.
                        int[] arGlMaxTextureSize = new int[1];
                        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, arGlMaxTextureSize, 0);
                        glCapabilities.put(CAPKEY_MAX_TEXTURE_SIZE,
                                arGlMaxTextureSize[0]);

                        int[] arGlMaxTextureUnits = new int[1];
                        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_UNITS, arGlMaxTextureUnits, 0);
                        glCapabilities.put(CAPKEY_MAX_TEXTURE_UNITS,
                                arGlMaxTextureUnits[0]);

                        glCapabilities.put(CAPKEY_VENDOR,
                                gl.glGetString(GL10.GL_VENDOR));
                        glCapabilities.put(CAPKEY_VERSION,
                                gl.glGetString(GL10.GL_VERSION));
                        glCapabilities.put(CAPKEY_RENDERER,
                                gl.glGetString(GL10.GL_RENDERER));

                    } else if (mVersion == 2) {

                        // The version 2 set has no vendor entry; only version 1 stores
                        // CAPKEY_VENDOR.
                        glCapabilities.put(CAPKEY_EXTENSIONS_ES2,
                                gl.glGetString(GL10.GL_EXTENSIONS));

                        int[] arGlMaxTextureSize = new int[1];
                        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, arGlMaxTextureSize, 0);
                        glCapabilities.put(CAPKEY_MAX_TEXTURE_SIZE_ES2,
                                arGlMaxTextureSize[0]);

                        int[] arGlMaxCombTextUnits = new int[1];
                        gl.glGetIntegerv(
                              GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS,
                              arGlMaxCombTextUnits, 0);
                        glCapabilities.put(CAPKEY_MAX_COMBINED_TEXTURE_IMAGE_UNITS_ES2,
                                arGlMaxCombTextUnits[0]);

                        int[] arGlMaxTextUnits = new int[1];
                        gl.glGetIntegerv(
                              GLES20.GL_MAX_TEXTURE_IMAGE_UNITS,
                              arGlMaxTextUnits, 0);
                        glCapabilities.put(CAPKEY_MAX_TEXTURE_IMAGE_UNITS_ES2,
                                arGlMaxTextUnits[0]);

                        int[] arGlMaxVertTextUnits = new int[1];
                        gl.glGetIntegerv(
                              GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS,
                              arGlMaxVertTextUnits, 0);
                        glCapabilities.put(CAPKEY_MAX_VERTEX_TEXTURE_IMAGE_UNITS_ES2,
                                arGlMaxVertTextUnits[0]);

                        glCapabilities.put(CAPKEY_VERSION_ES2,
                                gl.glGetString(GL10.GL_VERSION));
                        glCapabilities.put(CAPKEY_RENDERER_ES2,
                                gl.glGetString(GL10.GL_RENDERER));

                        int[] arva = new int[1];
                        gl.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS, arva, 0);
                        glCapabilities.put(CAPKEY_MAX_VERT_ATTRS_ES2, arva[0]);

                        int[] arvuv = new int[1];
                        gl.glGetIntegerv(GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS, arvuv, 0);
                        glCapabilities.put(CAPKEY_MAX_VERT_UNIFORMS_ES2, arvuv[0]);

                        int[] arfuv = new int[1];
                        gl.glGetIntegerv(GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS, arfuv, 0);
                        glCapabilities.put(CAPKEY_MAX_FRAG_UNIFORMS_ES2, arfuv[0]);

                        int[] arvv = new int[1];
                        gl.glGetIntegerv(GLES20.GL_MAX_VARYING_VECTORS, arvv, 0);
                        glCapabilities.put(CAPKEY_MAX_VARYINGS_ES2, arvv[0]);

                        int[] arrs = new int[1];
                        gl.glGetIntegerv(GLES20.GL_MAX_RENDERBUFFER_SIZE, arrs, 0);
                        glCapabilities.put(CAPKEY_MAX_RENDERBUF_SIZE_ES2, arrs[0]);

                        int[] arsc = new int[1];
                        // GL_SHADER_COMPILER is a boolean, so it is stored as the int 0 or 1.
                        gl.glGetIntegerv(GLES20.GL_SHADER_COMPILER, arsc, 0);
                        glCapabilities.put(CAPKEY_SHADER_COMPILER_ES2, arsc[0]);
                    }

                    // Removal is posted to the UI thread because view hierarchy changes cannot be
                    // made from this GL thread.
                    Collector.this.mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Collector.this.mActivity.getRootLayout().removeView(mSurfaceView);
                        }
                    });

                    // The result is delivered without waiting for the posted removal, so the
                    // worker may resume while the view is still attached.
                    Collector.this.onFinished(glCapabilities);
                }

            }

            /**
             * Creates an EGL context for the collector's GLES version on older platforms.
             */
            private class CustomEGLContextFactory implements EGLContextFactory {
                private static final String TAG = "CustomEGLContextFactory";
                /**
                 * Value of EGL_CONTEXT_CLIENT_VERSION, which EGL10 does not define.
                 */
                private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

                @Override
                public EGLContext createContext(EGL10 egl, EGLDisplay display,
                        EGLConfig config) {
                    Log.d(TAG,
                            "Creating EGL context with GLES version " + mVersion);
                    // The attribute list holds name/value pairs ended by EGL_NONE; for version 2
                    // it reads {0x3098, 2, EGL_NONE}.
                    int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, mVersion,
                            EGL10.EGL_NONE };

                    EGLContext context = egl.eglCreateContext(display, config,
                            EGL10.EGL_NO_CONTEXT,
                            attrib_list);

                    // eglGetError reports on the last EGL call, so it is read right after
                    // eglCreateContext; a failure is only logged, and the context is returned
                    // anyway.
                    int error = egl.eglGetError();

                    if (error != EGL10.EGL_SUCCESS) {
                        Log.e(TAG, "createContext EGL error=" + error);
                    }

                    return context;
                }

                @Override
                public void destroyContext(EGL10 egl, EGLDisplay display,
                        EGLContext context) {

                    // A failed destroy is logged with the display, the context and the EGL error
                    // code, and is otherwise ignored.
                    if (!egl.eglDestroyContext(display, context)) {
                        Log.e(TAG,"display:" + display + " context: " + context);
                        Log.e(TAG, "eglDestroyContext failed: error code="
                                + egl.eglGetError());
                    }
                }
            }
        }

        /**
         * Stores one version's capabilities in its own SharedPreferences file, with a flag entry
         * marking that a set was written for the current build.
         */
        private class Cache {
            /**
             * The flag key includes Build.VERSION.INCREMENTAL, so a system update changes the key
             * and read() sees no stored set until a new probe writes one.
             */
            private final String PREFKEY_GLCAPS = Build.VERSION.INCREMENTAL + "_GLCAPS";
            SharedPreferences mPrefs;

            /**
             * Find or create a Shared Preferences file unique to the opengl ES version needed.
             */
            public Cache(int version) {
                String defType;

                switch (version) {
                case 1:
                    defType="com.ralnevan.gl1";
                    break;
                case 2:
                    defType="com.ralnevan.gl2";
                    break;
                default:
                    Log.e(TAG,
                        "Invalid GLES version specified for retrieving capabilities: " + mVersion);
                    throw new InvalidParameterException("Invalid GL ES version specified: " +
                        mVersion);
                }

                mPrefs = mActivity.getApplicationContext().getSharedPreferences(defType,
                    Context.MODE_PRIVATE);
            }

            /**
             * Return OpenGL capabilities from preferences if previously stored
             */
            synchronized public Map<String, Object> read() {
                Map<String, Object> capabilities = null;
                // Without the flag for this build, read() returns null even if the file holds
                // entries, and run() then probes again.
                boolean isStoredGLCaps = mPrefs.getBoolean(PREFKEY_GLCAPS, false);

                if (isStoredGLCaps) {
                    // getAll returns every entry in the file, so the flag is removed to leave only
                    // capability keys.
                    capabilities = (Map<String, Object>)mPrefs.getAll();
                    capabilities.remove(PREFKEY_GLCAPS);
                }

                return capabilities;
            }

            // Store OpenGL capabilities to preferences
            // NOTE: Only supports value types Integer and String
            synchronized public void write(Map<String, Object> capabilities) {
                // All entries go through one editor, so the flag is written in the same commit as
                // the values.
                SharedPreferences.Editor editor = mPrefs.edit();

                for (String key: capabilities.keySet())
                {
                    Object value = capabilities.get(key);

                    // Only String and Integer values are kept; any other type is logged and
                    // skipped, and the flag is still set afterward.
                    if (value instanceof String)
                        editor.putString(key, (String)value);
                    else if (value instanceof Integer)
                        editor.putInt(key, (Integer)value);
                    else
                        Log.e(TAG, "Invalid GL capability type for: " + key);
                }

                editor.putBoolean(PREFKEY_GLCAPS, true);
                editor.commit();
            }

            /**
             * Remove previously written OpenGL capabilities from preferences.
             */
            synchronized public void clear() {
                SharedPreferences.Editor editor = mPrefs.edit();
                // Empties the whole file, including the flags and entries written under earlier
                // build keys.
                editor.clear();
                editor.commit();
            }
        }
    }
}
