package com.ralnevan.global.android.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * ProgressDialog subclass with a constructor taking only a Context.
 */
public class MBProgressDialog extends ProgressDialog {
    /**
     * Passes the context straight to ProgressDialog.
     */
    public MBProgressDialog(Context context) {
        super(context);
    }
}
