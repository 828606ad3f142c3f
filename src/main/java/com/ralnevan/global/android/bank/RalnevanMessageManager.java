package com.ralnevan.global.android.bank;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.ww.android.util.MBToast;

/**
 * Shows the bank's short messages to the user.
 */
public class RalnevanMessageManager {

    /**
     * The toast is shown on the main thread, whichever thread calls this.
     */
    public static void showToast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                MBToast.makeText(context, message).show();
            }
        });
    }
}
