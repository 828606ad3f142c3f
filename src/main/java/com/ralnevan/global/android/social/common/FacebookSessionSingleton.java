package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.RalnevanImpl;

@PrivateAPI
public class FacebookSessionSingleton {
    private static FacebookSession mInstance = null;

    /**
     * Synchronized so concurrent first calls create only one session.
     */
    public static synchronized FacebookSession getInstance()
    { 
        if (mInstance == null) {
            // Built from the Ralnevan context at first use, so that context must be set before any
            // Facebook call.
            mInstance = new FacebookSessionImpl(RalnevanImpl.__private.getContext(), null);
        }

        return mInstance;
    }

    private FacebookSessionSingleton() {}
}
