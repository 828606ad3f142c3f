package com.ralnevan.global.android;

import com.ralnevan.global.android.util.MLog;

/**
 * @exclude
 */
public class DialogInstance
{
    private static final String TAG = "DialogInstance"; 
    private static com.ralnevan.global.android.ui.DialogProvider provider = new com.ralnevan.global.android.ui.Dialog();
    
    /**
     * Static holder: each call replaces the previous provider; until then getProvider returns the
     * default one (ui.Dialog).
     */
    static public void setProvider(com.ralnevan.global.android.ui.DialogProvider p) {
        MLog.d(TAG, "setProvider: " + p);
        provider = p;
    }
    
    static public com.ralnevan.global.android.ui.DialogProvider getProvider() {
        return provider;
    }
}
