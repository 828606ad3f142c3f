/*
 * Default DialogProvider that builds the SDK's alert and progress dialogs. Every alert and the
 * progress dialog are made non-cancelable and share a key listener that swallows the search key.
 * The show methods build through their matching create method and display the result at once; the
 * create methods return an unshown dialog. The purchase confirmation fills localized templates and
 * builds through whichever provider DialogInstance.getProvider() returns, and the bank UI
 * translates a Service callback into an OnDialogResponseHandler.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.global.android.DialogInstance;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.util.MBAlertDialog;
import com.ralnevan.global.android.util.MBProgressDialog;

public class Dialog implements DialogProvider{
    
    /* Prevent use of search key */
    private static final DialogInterface.OnKeyListener searchKeyListener = new DialogInterface.OnKeyListener() {
        
        // Returning true consumes KEYCODE_SEARCH so the dialog does nothing with it; returning
        // false for every other key leaves those keys to the dialog's normal handling.
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_SEARCH)
                return true;
            return false;
        }
    };

    @Override
    public void showTwoButtonsDialog(Context context, String title, String message,
            String leftButtonText, String rightButtonText, 
            DialogInterface.OnClickListener leftButtonListener, 
            DialogInterface.OnClickListener rightButtonListener) {
        // The built dialog is shown but not returned, so a caller that must dismiss it later
        // should use createTwoButtonsDialog instead.
        createTwoButtonsDialog(context, title, message, leftButtonText,
                rightButtonText, leftButtonListener, 
                rightButtonListener).show();
    }
    
    @Override
    public MBAlertDialog createTwoButtonsDialog(Context context, String title, String message,
            String leftButtonText, String rightButtonText,
            DialogInterface.OnClickListener leftButtonListener,
            DialogInterface.OnClickListener rightButtonListener) {

        MBAlertDialog dialog = new MBAlertDialog(context);
        // A null title is skipped rather than set, leaving the title unset.
        if (title != null)
            dialog.setTitle(title);
        dialog.setMessage(message);
        // Marked non-cancelable, so the two buttons are the way to close it.
        dialog.setCancelable(false);
        // setButton takes the left listener and setButton2 the right one, matching the order of
        // the parameters.
        dialog.setButton(leftButtonText, leftButtonListener);
        dialog.setButton2(rightButtonText, rightButtonListener);
        dialog.setOnKeyListener(searchKeyListener);

        return dialog;
    }

    @Override
    public MBAlertDialog createOneButtonDialog(Context context, String title, String message,
            String buttonText, DialogInterface.OnClickListener listener) {
    
        MBAlertDialog dialog = new MBAlertDialog(context);
        if (title != null)
            dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(buttonText, listener);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(searchKeyListener);
    
        return dialog;
    }

    @Override
    public void showOneButtonDialog(Context context, String title, String message,
            String buttonText, DialogInterface.OnClickListener listener) {
        createOneButtonDialog(context, title, message, buttonText, listener).show();
    }

    @Override
    public void showBankUi(Activity listener, final IRalnevanHttpResponseHandler.OnDialogResponseHandler responseHandler) {
        // Service reports through its own callback type; an error goes to onError, anything else
        // ends the dialog with onDismiss.
        Service.openBankDialog(listener, new Service.IOpenBankDialogCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                if (status == SimpleAPIStatus.error)
                    responseHandler.onError(error);
                else
                    responseHandler.onDismiss();
            }
        });
    }

    @Override
    public MBAlertDialog createDebitConfirmationDialog(Activity activity, BillingItem originalBillingItem, ItemData itemData, int balance,
            DialogInterface.OnClickListener purchaseOnClickListener, DialogInterface.OnClickListener defaultOnClickListener) {
        // Total cost is unit price times quantity; for example, a price of 25 and a quantity of 4
        // give 100, which replaces __price__ below.
        int requestedAmt = itemData.getPrice() * originalBillingItem.getQuantity();
    	String message = RalnevanResource.getString(RalnevanResource.getResourceString("ralnevan_purchase_item_title")).
                replace("__item__", itemData.getName());
        // For a quantity above 1, __quantity__ becomes the count plus a space, such as "4 " before
        // the item name; for a quantity of 1 it becomes empty, so the text names the item alone.
        // __balance__ takes the balance argument unchanged.
        String text = RalnevanResource.getString(RalnevanResource.getResourceString("ralnevan_purchase_item_message")).
                replace("__quantity__", (originalBillingItem.getQuantity() > 1)
                        ? originalBillingItem.getQuantity() + " " : "").replace("__item__", itemData.getName()).
                replace("__price__", String.valueOf(requestedAmt)).
                replace("__balance__", String.valueOf(balance));
        // Purchase goes on the left button and cancel on the right; building through
        // DialogInstance.getProvider() rather than this object lets another installed provider
        // style the confirmation.
        return DialogInstance.getProvider().createTwoButtonsDialog(activity, message, text,
                RalnevanResource.getString(RalnevanResource.getResourceString("ralnevan_purchase")),
                RalnevanResource.getString(RalnevanResource.getResourceString("ralnevan_cancel")),
                purchaseOnClickListener, defaultOnClickListener);
    }


    @Override
    public MBProgressDialog makeAndShowProgressDialog(Activity context) {
        MBProgressDialog progressDialog = new MBProgressDialog(context);
        // The title is given the resource id itself, while the message is resolved to text through
        // the context.
        progressDialog.setTitle(RalnevanResource.getResourceString("ralnevan_please_wait"));
        progressDialog.setMessage(context.getString(RalnevanResource.getResourceString("ralnevan_please_wait")));
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(searchKeyListener);
        // The dialog is shown before it is returned, so the caller holds an already visible dialog
        // and must dismiss it.
        progressDialog.show();
        return progressDialog;
    }

 
}
