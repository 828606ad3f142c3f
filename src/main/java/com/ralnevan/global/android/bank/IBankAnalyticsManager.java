/*
 * Declares the analytics reporting surface for the bank flows. It has start and stop lifecycle
 * calls, a replay flag, and one report method per event in the inventory, in-app purchase,
 * receipt, service and transaction flows. Some events carry ids, order data or error messages. The
 * interface extends Serializable, so implementations must be serializable. DebitImpl starts one
 * manager and reports close-transaction outcomes through it. The nested MobaIabAckValid turns an
 * order id and order time into a revenue event payload.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.android.analytics.internal.RevenueEvent;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.MLog;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@PrivateAPI
public interface IBankAnalyticsManager extends Serializable {

    /**
     * DebitImpl.getAnalytics calls this once, right after the factory creates the manager.
     */
    void start();

    void stop();

    /**
     * Managers are built through IBankAnalyticsManagerFactory, whose overloads take a _replay
     * flag.
     */
    boolean isReplay();

    // inventory
    public void reportBankBalanceButtonClick();

    // inventory error dialog
    public void reportBankRalnevanHomeBankClick();

    // IAP
    public void reportIapIntentOk(BankCreditItem item);

    public void reportIapIntentCncl(BankCreditItem item);

    public void reportIapShow();

    public void reportIapShowFail(String message);

    public void reportIapClose();

    public void reportIapSuccess(BankCreditItem creditItem);

    public void reportIapFail(BankCreditItem creditItem);

    public void reportIapInterest(BankCreditItem creditItem);

    public void reportIapIntentShow();

    public void reportIapIntentShowFail(String message);

    public void reportIapReqPurch(String sku);

    /**
     * The nonce here is a long, while reportIapNotifyBlgSvc takes its nonce as a String.
     */
    public void reportIapRespCode(long nonce, int respCode);

    public void reportIapReqPurchGooglOk(long nonce);

    public void reportIapReqPurchGooglFail(String message);

    public void reportIapPurchState(String orderId, String sku, String state);

    public void reportIapRestoreTrans(long nonce);

    public void reportIapConfReq(long nonce);

    public void reportIapPurchInfo(long nonce);

    public void reportIapNotify(String msg);

    public void reportIapRespCodeBlgSvc();

    public void reportIapPurchStateBlgSvc(String orderId);

    public void reportIapNotifyBlgSvc(String nonce);

    public void reportIapCheckBlg();

    // IAP2 analytics
    public void reportReceiptSent();

    public void reportReceiptReceived();

    // IAP2 request/response handlers
    public void reportIapReqPurchRspHndlrOk();

    public void reportIapReqPurchRspHndlrFail(String error);

    public void reportIapCheckBlgRspHndlrOk();

    public void reportIapCheckBlgRspHndlrFail(String error);

    public void reportIapRespCodeRspHndlrOk();

    public void reportIapRespCodeRspHndlrFail(String error);

    public void reportIapPurchStateRspHndlrOk(String from);

    public void reportIapPurchStateRspHndlrFail(String error);

    public void reportIapReqPurchAnd2PostOk();

    public void reportIapReqPurchAnd2PostFail(String error);

    public void reportIapReqPurchAnd2PreOk();

    public void reportIapReqPurchAnd2PreFail(String error);

    // NG analytics announcing an IAB receipt and we are constructing request
    public void reportNgIabReceived(String orderId, Date purchaseTime);

    public void reportNgNilReceipt(String orderId);

    public void reportNgNilReceipt2(String orderId);

    // MobaService analytics to send to MOBA
    public void reportMobaReceivedTxn();

    public void reportMobaForwardedTxn();

    public void reportMobaForwardedTxn2();

    public void reportMobaRetryTxn2();

    public void reportMobaForwardedTxnOk();

    public void reportMobaIap2Ok();

    public void reportMobaIap2Failed(String s);

    public void reportMobaNilReceipt(String orderId);

    public void reportMobaNilReceipt2(String orderId);

    public void reportMobaNilReceipt3(String authTok);

    // MobaService analytics announcing an IAB issue and we are sending ack to google
    public void reportMobaIabAckValid(String orderId, Date purchaseTime);

    public void reportMobaIabAckInvalid(String orderId, Date purchaseTime);

    // MobaService analytics to indicate credit request to NG
    public void reportMobaCreditFailed(String s);

    // MobaService analytics of what user did
    public void reportMobaIapIntentOk(String orderId, String productId, String data, String signature);

    public void reportMobaIapIntentCncl(String orderId, String productId, String data, String signature);

    // IAB consume analytics
    public void reportIabConsumeStart(String iabPurchaseToken);

    public void reportIabConsumeSuccess(String iabPurchaseToken);

    public void reportIabConsumeFail(String iabPurchaseToken);

    // NG Transaction analytics
    public void reportCreateTransactionOk(String itemId, String comment);

    /**
     * Unlike the other create reports, this one takes the sku, the whole BillingItem and a user id
     * instead of an item id and a comment.
     */
    public void reportCreateTransactionLocked(String sku, BillingItem item, String userId);

    public void reportCreateTransactionCancel(String itemId, String comment);

    public void reportCreateTransactionFail(String itemId, String comment, String message);

    public void reportAuthorizeTransactionOk(String transactionId, String comment);

    public void reportAuthorizeTransactionFail(String transactionId, String comment, String message);

    public void reportContinueTransactionOk(String transactionId, String comment);

    public void reportContinueTransactionLocked(String transactionId);

    public void reportContinueTransactionCancel(String transactionId, String comment);

    public void reportContinueTransactionFail(String transactionId, String comment, String errorMessage);

    /**
     * DebitImpl.updateTransaction calls this after a successful close, passing the id and comment
     * parsed from the server reply.
     */
    public void reportCloseTransactionOk(String transactionId, String comment);

    /**
     * DebitImpl.updateTransaction calls this when the close request fails, passing the caller's
     * transaction id and comment plus the error message.
     */
    public void reportCloseTransactionFail(String transactionId, String comment, String errorMessage);

    public void reportCancelTransactionOk(String transactionId, String comment);

    public void reportCancelTransactionFail(String transactionId, String comment, String errorMessage);

    public void reportOpenTransactionOk(String transactionId, String comment);

    public void reportOpenTransactionFail(String transactionId, String comment, String errorMessage);

    public void reportBankNeedMobaDlgShow();

    public void reportBankNeedMobaSentToBank();

    public void startVisit();

    public String getStorVisitId();

    void setPayloadJson(JSONObject jsonObject);


    // for RevenueEvent IAP
    @PrivateAPI
    class MobaIabAckValid extends RevenueEvent {
        private static final String TAG = "MobaIabAckValid";

        /**
         * Locale.US keeps the formatted digits and separators independent of the device locale.
         * The pattern gives year-month-day followed by a 24-hour time to the second.
         */
        private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        /**
         * Names the event "MOBAIABACKVALID" through the RevenueEvent constructor and stores the
         * order id and formatted order time in the inherited evpl. If building the JSON throws,
         * only a log entry is written and evpl is not assigned here.
         */
        public MobaIabAckValid(final String orderid, final Date orderts) {
            super("MOBAIABACKVALID");
            try {
                evpl = new JSONObject().put("orderid", orderid).put("orderts", dateFormat.format(orderts));
            } catch (JSONException e) {
                MLog.e(TAG, "Error creating JSONObject");
                e.printStackTrace();
            }
        }
    }

}
