/*
 * Contract for the dialog builder that the SDK reaches through DialogInstance.getProvider(), with
 * Dialog as the implementation here; replacing the provider changes how confirmations, alerts and
 * progress indicators are built.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.util.MBAlertDialog;
import com.ralnevan.global.android.util.MBProgressDialog;

public interface DialogProvider {
    /**
     * The show methods display their dialog and return nothing; the matching create methods return
     * it unshown so the caller can show and dismiss it.
     */
    public void showTwoButtonsDialog(Context context, String title, String message, 
            String leftButtonText, String rightButtonText, 
            DialogInterface.OnClickListener leftButtonListener, 
            DialogInterface.OnClickListener rightButtonListener);

    public MBAlertDialog createTwoButtonsDialog(Context context, String title, String message, String leftButtonText,
            String rightButtonText, DialogInterface.OnClickListener leftButtonListener, DialogInterface.OnClickListener rightButtonListener);

    public MBAlertDialog createOneButtonDialog(Context context, String title, String message,
            String buttonText, DialogInterface.OnClickListener listener);

    public void showOneButtonDialog(Context context, String title, String message,
            String buttonText, DialogInterface.OnClickListener listener);

    /**
     * In Dialog, the result reaches the caller only through responseHandler, as onError or
     * onDismiss.
     */
    public void showBankUi(Activity listener, IRalnevanHttpResponseHandler.OnDialogResponseHandler responseHandler);

    public MBAlertDialog createDebitConfirmationDialog(Activity activity, BillingItem originalBillingItem, ItemData itemData, int balance,
            DialogInterface.OnClickListener purchaseOnClickListener, DialogInterface.OnClickListener defaultOnClickListener);

    /**
     * Unlike the create methods, this returns a dialog that is already showing.
     */
    public MBProgressDialog makeAndShowProgressDialog(Activity context);

}
