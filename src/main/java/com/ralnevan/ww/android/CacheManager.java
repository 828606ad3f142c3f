/*
 * Stores one Credentials object on disk under a fixed cache name, using CacheDisk, and offers
 * save, load and clear operations. All three methods are static synchronized on the class, so a
 * save, load or clear never overlaps another in the same process. Failures are logged, not thrown:
 * save drops the write, load returns null, and clear falls back to deleting the file.
 */
package com.ralnevan.ww.android;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.CacheDisk;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.util.Credentials;

import java.io.IOException;

@PrivateAPI
public class CacheManager {
    private static final String TAG = "CacheManager";

    private static final String CACHE_NAME = "__MBG_CREDENTIALS";

    /**
     * Overwrites whatever is stored under CACHE_NAME. An IOException is only logged, so the method
     * returns normally either way.
     */
    public synchronized static void saveCache(Context context, Credentials data) {
        try {
            CacheDisk.saveObject(context, CACHE_NAME, data);
        } catch (IOException e) {
            MLog.e(TAG, "CacheManager.saveCache failed", e);
        }
    }

    public synchronized static void ensureCacheEmpty(Context context) {
        try {
            // Reads the object first and deletes it when something is stored; a file that cannot
            // be read is deleted in the catch below.
            if (CacheDisk.getObject(context, CACHE_NAME) != null) {
                CacheDisk.deleteFile(context, CACHE_NAME);
            }
        } catch (Exception e) {
            MLog.v(TAG, "CacheManager.ensureCacheEmpty failed", e);
            CacheDisk.deleteFile(context, CACHE_NAME);
        }
    }

    /**
     * Returns null when nothing is stored or reading fails. It also returns null when the stored
     * object is not a Credentials, because the ClassCastException from the cast is caught as an
     * Exception.
     */
    public synchronized static Credentials loadCache(Context context) {
        Credentials cacheData = null;
        try {
            Object obj = CacheDisk.getObject(context, CACHE_NAME);
            if (obj != null) {
                cacheData = (Credentials) obj;
            }
        } catch (Exception e) {
            MLog.v(TAG, "CacheManager.loadCache failed", e);
        }
        return cacheData;
    }
}
