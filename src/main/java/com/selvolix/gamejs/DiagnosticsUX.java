/*
 * Shows connection-status dialogs on a host GameJSActivity. While connecting it shows a cancelable
 * progress dialog, which is dismissed on success. On failure it shows one dialog with continue and
 * cancel choices, and cancel exits the process. All state is static, so initialize must be called
 * before any other method, and each dialog operation is posted to the UI thread.
 */
package com.selvolix.gamejs;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.ui.widgets.UIAlertDialogBuilder;

public class DiagnosticsUX {
    final static String TAG = DiagnosticsUX.class.getCanonicalName();

    // UX objects
    static ProgressDialog sConDiag;
    static UIAlertDialogBuilder sConFailedDiag;

    // Activity that hosts the diagnostic dialogs
    static GameJSActivity sAct;

    /**
     * Must run first, because the other methods use sAct without a null check.
     */
    static public void initialize( final GameJSActivity act ) {
        sAct = act;
    }

    static public void createConnectingDialog() {
        sAct.runOnUiThread( new Runnable() {
            public void run() {
                // Show message while try to reconnect
                sConDiag = ProgressDialog.show( sAct, sAct.getString( R.string.con_to_builder ), sAct.getString( R.string.con_to_builder_msg ), true, true, new DialogInterface.OnCancelListener() {
                    public void onCancel( DialogInterface dialog ) {
                        showFailureDialog( R.string.user_canceled );
                    }
                } );

                sConDiag.setOnKeyListener( new DialogInterface.OnKeyListener() {
                    public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
                        Log.e( TAG, "received key " + keyCode + " from ProgressDialog!" );
                        // Returning true consumes the first press of the search key. Repeated
                        // presses and all other keys return false and get default handling.
                        if ( keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 ) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                } );
            }
        } );
    }

    static public void connectionSuccess() {
        sAct.runOnUiThread( new Runnable() {
            public void run() {
                // Null if createConnectingDialog has not run yet, so there is nothing to dismiss.
                if ( sConDiag != null ) {
                    sConDiag.dismiss();
                }
            }
        } );
    }

    static public void showFailureDialog( final int reasonStringID ) {
        // Checked on the UI thread, so calls are serialized and only one dialog is built.
        // Once a failure dialog exists, no further one is shown.
        sAct.runOnUiThread( new Runnable() {
            public void run() {
                if ( sConFailedDiag != null ) { return; }

                // Relies on createConnectingDialog having already set sConDiag. hide() only hides
                // the progress dialog and does not dismiss it.
                if ( sConDiag.isShowing() ) {
                    sConDiag.hide();
                }

                String[ ] choices = { sAct.getString( R.string.cont ), sAct.getString( R.string.cancel ) };
                sConFailedDiag = new UIAlertDialogBuilder( sAct );
                // The reason string is inserted into the unable_con_msg template.
                sConFailedDiag.setTitle( R.string.con_failed ).setMessage( sAct.getString( R.string.unable_con_msg, sAct.getString( reasonStringID ) ) );
                sConFailedDiag.setChoices( choices, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        switch ( which ) {
                            // Only BUTTON_NEGATIVE is handled, and it ends the whole process;
                            // other choices get no action from this listener.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Log.w( TAG, "Exiting system from diagnostics error!" );
                                System.exit( 0 );
                                break;
                        }
                    }
                } );
                sConFailedDiag.showDialog();
            }
        } );
    }
}
