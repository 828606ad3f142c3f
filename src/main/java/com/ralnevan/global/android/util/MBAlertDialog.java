package com.ralnevan.global.android.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * AlertDialog subclass with a public constructor taking only a Context.
 */
public class MBAlertDialog extends AlertDialog {
    /**
     * Passes the context straight to AlertDialog.
     */
    public MBAlertDialog(Context context) {
        super(context);
    }
}
