/*
 * Forwards signed in-app purchase receipts to the bank server, then acknowledges, notifies and
 * reports analytics according to the server's answer. tryToProcess decodes the signed data, uses
 * the shared static VerifiedPurchase cache to decide whether the receipt still needs work, and
 * hands it to processPurchaseOnServer. That method's callback clears the stored failed transaction
 * on success or invalid payment, and leaves it stored on other errors. processOrphanedReceipts
 * replays each stored failed transaction through the same path with isRetry set.
 * handleVerifiedPurchaseCache is synchronized so that cache reads and writes from the first pass
 * and from server callbacks do not interleave.
 */
package com.ralnevan.global.android.bank;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.CreditPurchaseCoordinator.OnInvokeIABComplete;
import com.ralnevan.global.android.bank.FailedTransactionManager.TransactionData;
import com.ralnevan.global.android.bank.iab.Consts;
import com.ralnevan.global.android.bank.iab.PurchaseVerifier;
import com.ralnevan.global.android.bank.iab.PurchaseVerifier.DecodedPurchase;
import com.ralnevan.global.android.bank.iab.PurchaseVerifier.VerifiedPurchase;
import com.ralnevan.global.android.bank.iab.PurchaseVerifier.VerifiedPurchaseState;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.util.Ref;
import com.ralnevan.ww.android.bank.credit.USBankCredit;
import com.ralnevan.ww.android.bank.iab.Purchase;
import com.ralnevan.ww.android.bank.ui.USBankActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes purchases after a successful purchase response
 */
public class PurchaseProcessor implements Serializable {

    /**
     * Store of signed data whose processing has not finished; entries are cleared once a receipt
     * succeeds, is undecodable or is rejected as an invalid payment.
     */
    private final FailedTransactionManager orphanedDataManager;
    private final IBankAnalyticsManager analytics;
    private static final long serialVersionUID = 1L;

    private static final String TAG = "PurchaseProcessor";
    
    /**
     * Receives acknowledgements, with ok true after a successful server transaction and false
     * after an invalid-payment rejection.
     */
    private final IAcker acker;

    public PurchaseProcessor(FailedTransactionManager orphanedDataManager, IBankAnalyticsManager analytics, IAcker acker) {
        this.orphanedDataManager = orphanedDataManager;
        this.analytics = analytics;
        this.acker = acker;
    }

    /**
     * Entry point for one signed receipt; onComplete gets exactly one outcome on the paths below,
     * except when a JSONException is thrown while building the receipt, which is only logged.
     */
    protected void tryToProcess(final String signedData, final String signature, final boolean isRetry, final OnInvokeIABComplete onComplete) {
        try {
            JSONObject receiptObj = new JSONObject();
            receiptObj.put("data", signedData);
            receiptObj.put("signature", signature);
            // The receipt sent to the server is a JSON object with "data" and "signature" keys
            // wrapping the raw inputs.
            String receipt = receiptObj.toString();
            MLog.i(TAG, "tryToProcess - process " + (isRetry ? "(retry)" : "(first time)") + receipt);
            Ref<String> productIdRef = Ref.to(null);
            // A TreeSet removes duplicate store visit ids so each id gets at most one nil-receipt
            // event.
            Set<String> storeVisitIds = new TreeSet<String>();
            List<DecodedPurchase> purchases = PurchaseVerifier.getDecodedPurchases(signedData);
            
            boolean processPurchase = false;
            for (DecodedPurchase purchase : purchases) {
                storeVisitIds.add(purchase.getStoreVisitId());
                PurchaseVerifier.VerifiedPurchase vp = purchase.getVerifiedPurchase();
                if (vp.purchaseState == Consts.PurchaseState.CANCELED) {
                    analytics.reportIapFail(purchase.getItem());
                }
                // With several decoded purchases, productId ends up as that of the last purchase
                // carrying an order id.
                if (vp.orderId != null) {
                    productIdRef.setValue(purchase.getVerifiedPurchase().productId);
                }
                // Once one purchase qualifies, the cache is not consulted for the rest. A null
                // current state means nothing is written to the cache here; this call only reads
                // it.
                if (!processPurchase) {
                    processPurchase = handleVerifiedPurchaseCache(vp, null);
                }
            }
                
            final String productId = productIdRef.getValue();
            
            // No purchase had an order id, so there is nothing to credit and the stored data is
            // dropped instead of being retried.
            if (productId == null) {
                //failed to decode
                MLog.i(TAG, "productId is missing in the signed data");
                reportNullAnalytics(storeVisitIds, isRetry);
                orphanedDataManager.clearFailedTransaction(signedData); //remove - no need to process again
                if (onComplete != null) {
                    onComplete.onError();
                }
            } else {

                MLog.d(TAG, "PURCHASE STATE CHANGED!!!! PRODUCT ID: '" + productId + "' - RECEIPT: '" + receipt + "'");

                if (processPurchase) {
                    reportForwarded(purchases, isRetry);

                    processPurchaseOnServer(signedData, receipt, purchases, productId, isRetry, onComplete);
                }
                else {
                    // Every decoded purchase is already cached as SUCCESS or FAIL, or as
                    // INVALID_PAYMENT while currentState is also INVALID_PAYMENT, so nothing is
                    // sent to the server.
                    onComplete.onRetry();
                }
            }
            
        } catch (JSONException e) {
            //should not be possible
            MLog.e(TAG, "process credit exception", e);
        }
    }
    
    /**
     * Decides from the cached state whether a purchase should be processed, and records
     * currentState when non-null. With no entry it returns true. With SUCCESS or FAIL it returns
     * false. With INVALID_PAYMENT it returns false only when currentState is also INVALID_PAYMENT.
     * With ERROR it returns true. Example: the first invalid-payment callback for a purchase finds
     * no entry, caches INVALID_PAYMENT and returns true; a second one finds INVALID_PAYMENT equal
     * to currentState and returns false.
     */
    private synchronized boolean handleVerifiedPurchaseCache(VerifiedPurchase vp, VerifiedPurchaseState currentState) {
        VerifiedPurchaseState cachedState = VerifiedPurchase.cachedVerifiedPurchases.get(vp);
        boolean processPurchase = false;
                    
        if (cachedState == null) {
            if (currentState != null)
                VerifiedPurchase.cachedVerifiedPurchases.put(vp, currentState); //cache for next time
            processPurchase = true;
        }
        else {
            switch (cachedState) {
            case SUCCESS:
                //previously processed
                processPurchase = false; 
                break;
            case FAIL:
                processPurchase = false; //just essentially silently abort this trancation
                break;
            case INVALID_PAYMENT:
                //if the state has changed, process the new state
                if(cachedState == currentState) {
                    processPurchase = false;
                    break;
                }
                if (currentState != null)
                    VerifiedPurchase.cachedVerifiedPurchases.put(vp, currentState); //cache for next time
                processPurchase = true; 
                break;
            case ERROR:
                processPurchase = true; 
                if (currentState != null)
                    VerifiedPurchase.cachedVerifiedPurchases.put(vp, currentState); //cache for next time
                break;
            }
            //always update
            if (currentState == VerifiedPurchaseState.SUCCESS) {
                VerifiedPurchase.cachedVerifiedPurchases.put(vp, currentState);
                processPurchase = true; 
            }
        }
        return processPurchase;
    }

    /**
     * Sends the receipt to the bank server and handles its three outcomes. Success, and failure
     * with the invalid-payment message, both end the stored transaction. Any other error keeps it
     * stored for a later retry.
     */
    private void processPurchaseOnServer(final String signedData, final String receipt, final List<DecodedPurchase> purchases, final String productId, final boolean isRetry, final OnInvokeIABComplete onComplete) {
        // No store visit id available
        USBankCredit.createTransaction("", productId, 1, receipt, analytics, isRetry, new USBankCredit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(String txnid) {

                MLog.i(TAG, "tryToProcess - data stored - acking");
                // Acknowledgement happens before the stored data is cleared, so a crash in between
                // leaves the receipt stored and it will be sent again.
                acker.ackPurchases(signedData, isRetry, true);
                MLog.i(TAG, "credit createTransaction successfully processed, txnId: " + txnid);
                analytics.reportReceiptSent();
                orphanedDataManager.clearFailedTransaction(signedData);
                if (onComplete != null) {
                    onComplete.onSuccess();
                }
                // The purchases are decoded again from signedData, and each one is marked SUCCESS
                // so later copies of the same receipt are skipped by the cache check.
                for (DecodedPurchase purchase : PurchaseVerifier.getDecodedPurchases(signedData)) {
                    VerifiedPurchase.cachedVerifiedPurchases.put(purchase.getVerifiedPurchase(), VerifiedPurchaseState.SUCCESS);
                    notifyPurchaseComplete(purchase.getItem());
                }
                Balance.broadcastBalanceChange(analytics);
                reportProcessedOk(purchases, isRetry);
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error e) {
                handleErrorOrFailure(e.getMessage(), "error");
            }

            @Override
            public void onFailure(JSONObject obj) {
                try {
                    // getString throws when "error_msg" is absent, so such a failure is treated as
                    // an ordinary error and the data stays stored.
                    String error = obj.getString("error_msg");
                    handleErrorOrFailure(error, "failure");
                } catch (JSONException e) {
                    MLog.e(TAG, "JSONError: " + e);
                    handleError(signedData, e.getMessage());
                }
            }

            public void handleErrorOrFailure(String errorMsg, String type) {
                MLog.e(TAG, "credit createTransaction resulted in " + type + " : " + errorMsg + " - data: " + signedData);
                
                // Only this message, compared case-insensitively, is treated as a permanent
                // rejection; every other message is treated as retryable.
                if(errorMsg.equalsIgnoreCase("bank.errors.invalid_payment")) {
                    MLog.e(TAG, "credit createTransaction failed with invalid_payment error : " + errorMsg);
                    handleInvalidPayment(signedData, errorMsg);
                }
                else {
                    MLog.e(TAG, "credit createTransaction resulted in error : " + errorMsg);
                    handleError(signedData, errorMsg);
                }
            }
            
            private void handleError(String signedData, String error) {
                reportProcessingFailed(purchases, isRetry, error);
                if (onComplete != null) {
                    onComplete.onCreditFail();
                }
                //keep in orphan list - will retry later
            }

            private void handleInvalidPayment(String signedData, String error) {
                MLog.e(TAG, "credit createTransaction resulted in invalid_payment error : " + error + " - data: " + signedData);

                boolean ackDone = false;
                for (DecodedPurchase purchase : purchases) {
                    // The cache check prevents a repeated invalid-payment answer for the same
                    // purchase from acknowledging again. Within one call, ackDone limits the
                    // acknowledgement to one per signed data even when several purchases qualify.
                    if (handleVerifiedPurchaseCache(purchase.getVerifiedPurchase(), VerifiedPurchaseState.INVALID_PAYMENT)) {
                        if (!ackDone) {
                            // ack only once
                            acker.ackPurchases(signedData, isRetry, false);
                            ackDone = true;
                        }
                    }
                    // Analytics for the rejection are sent for every purchase, whether or not it
                    // was acknowledged.
                    if (signedData != null && signedData.length() != 0) {
                        makeAnalytics(purchase, isRetry).reportMobaIabAckInvalid(purchase.getVerifiedPurchase().orderId, new Date(purchase.getVerifiedPurchase().purchaseTime));
                    }
                }
                orphanedDataManager.clearFailedTransaction(signedData); 

                if (onComplete != null) {
                    onComplete.onError();
                }
            }
        });
    }

    /**
     * Posts a purchase-complete notification that opens USBankActivity and cancels itself when
     * tapped. The text is the message resource followed by the item value.
     */
    private void notifyPurchaseComplete(BankCreditItem item) {
        Context context = RalnevanImpl.__private.getContext();
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent notificationIntent = new Intent(context, USBankActivity.class);
        // Request code 0 with the same intent returns the same PendingIntent for every
        // notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        
        Notification notif = new Notification.Builder(context)
                .setSmallIcon(RalnevanResource.getResourceDrawable("ralnevan_bank_coin"))
                .setTicker(context.getString(RalnevanResource.getResourceString("ralnevan_bank_notif_ticker")))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(RalnevanResource.getResourceString("ralnevan_bank_notif_title")))
                .setContentText(context.getString(RalnevanResource.getResourceString("ralnevan_bank_notif_message")) + item.getValue())
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        // The id is parsed from a string resource, so it must hold an integer or parseInt throws.
        // Because the id is fixed, each new purchase notification replaces the previous one.
        mNotificationManager.notify(Integer.parseInt(context
                .getString(RalnevanResource
                        .getResourceString("ralnevan_notification_id_purchase_complete"))),
                                    notif);
    }

    /**
     * Each reporting method builds a separate analytics manager per purchase so every event
     * carries that purchase's store visit id; isRetry selects the retry-specific event.
     */
    private void reportProcessedOk(final List<DecodedPurchase> purchases, final boolean isRetry) {
        for (DecodedPurchase purchase : purchases) {
            IBankAnalyticsManager analytics = makeAnalytics(purchase, isRetry);
            if (isRetry) {
                analytics.reportMobaIap2Ok();
            }
            else {
                analytics.reportMobaForwardedTxnOk();
            }
        }
    }
    
    private void reportForwarded(final List<DecodedPurchase> purchases, final boolean isRetry) {
        for (DecodedPurchase purchase : purchases) {
            IBankAnalyticsManager analytics = makeAnalytics(purchase, isRetry);
            if (isRetry) {
                analytics.reportMobaForwardedTxn2();
            }
            else {
                analytics.reportMobaForwardedTxn();
            }
        }
    }

    private void reportNullAnalytics(final Set<String> storeVisitIds, final boolean isRetry) {
        // An empty set gets one empty id so that a single event is still reported. This adds to
        // the caller's set.
        if (storeVisitIds.size() == 0) {
            storeVisitIds.add("");
        }
        for (String storeVisitId : storeVisitIds) {
            IBankAnalyticsManager analytics = makeAnalytics(storeVisitId, isRetry);
            if (isRetry) {
                analytics.reportMobaNilReceipt3("productId is missing in the signed data");
            }
            else {
                analytics.reportMobaNilReceipt2("productId is missing in the signed data");
            }
        }
    }

    private void reportProcessingFailed(final List<DecodedPurchase> purchases, final boolean isRetry, String error) {
        for (DecodedPurchase purchase : purchases) {
            IBankAnalyticsManager analytics = makeAnalytics(purchase, isRetry);
            if (isRetry) {
                analytics.reportMobaIap2Failed(error);
            }
            else {
                analytics.reportMobaCreditFailed(error);
            }
        }
    }

    private IBankAnalyticsManager makeAnalytics(final DecodedPurchase purchase, final boolean isRetry) {
        return makeAnalytics(purchase.getStoreVisitId(), isRetry);
    }

    /**
     * All per-purchase managers come from the default factory with the first flag true.
     */
    private IBankAnalyticsManager makeAnalytics(final String storeVisitId, final boolean isRetry) {
        return BankAnalyticsManagerFactory.getDefaultFactory().newManager(true, storeVisitId, isRetry);
    }

    public interface IOnProgressOrphanedReceiptsComplete {
        public void onComplete();
    }

    /**
     * Replays each stored failed transaction as a retry. onComplete runs once per orphan whatever
     * the outcome, so a list of N items calls it N times, and once for an empty list.
     */
    public void processOrphanedReceipts(final CreditPurchaseCoordinator coordinator, final IOnProgressOrphanedReceiptsComplete onComplete) {
        MLog.i(TAG, "retry credit check");
        ArrayList<TransactionData> items = orphanedDataManager.loadFailedTransactionList();
        MLog.i(TAG, "retry credit check - num items:" + items.size());
        if (items.isEmpty()) {
            onComplete.onComplete();
        }
        for (final TransactionData orphan : items) {
            // Reports one retry event per decoded purchase under its own store visit id. When
            // forEachPurchase returns false, one retry event goes to the shared analytics manager
            // instead.
            boolean processed = PurchaseVerifier.forEachPurchase(orphan.signedData, new PurchaseVerifier.IPurchaseOperator() {

                @Override
                public void process(VerifiedPurchase vp, String storeVisitId, BankCreditItem item) {
                    IBankAnalyticsManager analytics = BankAnalyticsManagerFactory.getDefaultFactory().newManager(true, storeVisitId, true);
                    analytics.reportMobaRetryTxn2();
                }
            });

            if (!processed) {
                analytics.reportMobaRetryTxn2();
            }
            // Every orphan is replayed through tryToProcess with isRetry true; when processing is
            // skipped as already done, onRetry still reports completion.
            tryToProcess(orphan.signedData, orphan.signature, true, new OnInvokeIABComplete() {

                @Override
                public void onSuccess() {
                    MLog.d(TAG, "OninvokeIABComplete called onSuccess");
                    // consume the processed purchase
                    try {
                        // On success the purchase is rebuilt from the stored data as an "inapp"
                        // purchase and consumed through the coordinator; a parse failure is logged
                        // and completion is still reported.
                        Purchase purchase = new Purchase("inapp", orphan.signedData, orphan.signature);
                        coordinator.consumePurchase(purchase);
                    } catch (JSONException e) {
                        MLog.e(TAG, "Unable to consume purchase", e);
                    }
                    onComplete.onComplete();

                }

                @Override
                public void onError() {
                    MLog.e(TAG, "invokeIABComplete called onError");
                    onComplete.onComplete();
                }

                @Override
                public void onCreditFail() {
                    MLog.e(TAG, "invokeIABComplete called onCreditFail");
                    onComplete.onComplete();
                }

                @Override
                public void onCancel() {
                    MLog.d(TAG, "invokeIABComplete called onCancel");
                    onComplete.onComplete();
                }

                @Override
                public void onRetry() {
                    onComplete.onComplete();
                }
            });
        }
    }
    
    /**
     * Implemented by the caller to acknowledge purchases to the store; ok distinguishes credited
     * receipts from invalid-payment rejections.
     */
    public interface IAcker {
        void ackPurchases(String signedData, boolean isRetry, boolean ok);
    }
}
