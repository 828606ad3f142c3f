package com.selvolix.gamejs.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An alert whose choices become its buttons: the first is the positive button, the second the
 * negative one, a third the neutral one.
 */
public class UIAlertDialogBuilder extends AlertDialog.Builder {

    public UIAlertDialogBuilder(Context context) {
        super(context);
    }

    public UIAlertDialogBuilder setChoices(String[] choices, DialogInterface.OnClickListener listener) {
        if (choices.length > 0) {
            setPositiveButton(choices[0], listener);
        }
        if (choices.length > 1) {
            setNegativeButton(choices[1], listener);
        }
        if (choices.length > 2) {
            setNeutralButton(choices[2], listener);
        }
        return this;
    }

    public AlertDialog showDialog() {
        return show();
    }
}
