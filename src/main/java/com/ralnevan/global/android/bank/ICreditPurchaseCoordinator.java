package com.ralnevan.global.android.bank;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.global.android.bank.iab.IInAppBillingServiceFactory;
import com.ralnevan.ww.android.bank.iab.IabResult;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Provides credit purchasing capabilities for the SDK.
 */
public interface ICreditPurchaseCoordinator extends Serializable {
    /**
     * Receives the result of checkBillingSupported.
     */
    interface ICheckBillingSupported {
        void onComplete(IabResult iabResult);
    }

    /**
     * Completion callback for ICreditInventory.getItems. Success delivers the credit item list and
     * failure an Error.
     */
    interface OnGetCreditItemsComplete {
        public void onSuccess(ArrayList<BankCreditItem> items);

        public void onError(com.ralnevan.global.android.lang.Error error);
    }

    /**
     * Result of a purchase.
     */
    interface OnPurchaseComplete {
        /**
         * The purchase was successfully processed.
         */
        public void onSuccess();

        /**
         * The purchase has failed.
         *
         * @param error The error that caused the purchase to fail.
         */
        public void onError(com.ralnevan.global.android.lang.Error error);

        /**
         * The purchase has been cancelled
         */
        public void onCancel();

    }

    /**
     * Check that the processor we're using indicates that billing is supported
     * @param callback Called on completion
     */
    void checkBillingSupported(ICheckBillingSupported callback);

    /**
     * Purchases the given item
     * @param activity
     * @param item
     * @param callback
     */
    void purchaseItem(Context activity, BankCreditItem item, OnPurchaseComplete callback);

    /**
     * Call this on each activity's onActivityResult
     * @param requestCode
     * @param resultCode
     * @param data
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Unbind the broadcast receivers and associated services.
     */
    public void unbindFromBillingService();

    /**
     * Bind the broadcast receivers and associated services.
     */
    void bindToBillingService();

    /**
     * Bind the broadcast receivers and associated services, using the given
     * in-app billing service factory.
     *
     * @param iInAppBillingServiceFactory
     */
    void bindToBillingService(IInAppBillingServiceFactory iInAppBillingServiceFactory);

    /**
     * Restart the IABHelper.
     */
    void restartIabHelper();
}
