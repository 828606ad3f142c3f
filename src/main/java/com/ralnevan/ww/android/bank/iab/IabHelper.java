package com.ralnevan.ww.android.bank.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.global.android.util.MLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the in-app billing service (API 3, "inapp" items only). Every listener is called once,
 * on the main thread. The service's response codes are passed through unchanged; a purchase screen
 * that ends with RESULT_CANCELED gives 1, and an operation without a working service gives 3.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ERROR = 6;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Set only while the service is connected and supports in-app billing
    private IInAppBillingService service;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Binds the billing service and asks whether it sells in-app items.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            private boolean reported = false;

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = connected.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
                } catch (RemoteException e) {
                    MLog.e(TAG, "isBillingSupported failed", e);
                    response = RESPONSE_BILLING_UNAVAILABLE;
                }
                service = response == RESPONSE_OK ? connected : null;
                // A reconnection after the service went away only restores the service
                if (!reported) {
                    reported = true;
                    listener.onIabSetupFinished(new IabResult(response,
                            response == RESPONSE_OK ? "Setup successful" : "In-app billing not supported"));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            MLog.e(TAG, "bindService failed", e);
            bound = false;
        }
        if (!bound) {
            mainHandler.post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(unavailable());
                }
            });
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(activity, sku, requestCode, listener, "");
    }

    /**
     * Opens the service's buy screen; its result comes back through handleActivityResult with
     * requestCode.
     */
    public void launchPurchaseFlow(final Activity activity, final String sku, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String developerPayload) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (service == null) {
                    listener.onIabPurchaseFinished(unavailable(), null);
                    return;
                }
                try {
                    Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, developerPayload);
                    int response = getResponseCode(buy);
                    PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                    if (response != RESPONSE_OK || buyIntent == null) {
                        listener.onIabPurchaseFinished(new IabResult(response == RESPONSE_OK ? RESPONSE_ERROR : response,
                                "Unable to buy " + sku), null);
                        return;
                    }
                    purchaseRequestCode = requestCode;
                    purchaseListener = listener;
                    activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                } catch (RemoteException | IntentSender.SendIntentException e) {
                    MLog.e(TAG, "launchPurchaseFlow failed", e);
                    purchaseListener = null;
                    listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Unable to buy " + sku + ": " + e), null);
                }
            }
        });
    }

    /**
     * Returns false when the result is not the one of the pending purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        int response = getResponseCode(data == null ? null : data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK && data != null) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Purchase purchase = null;
            if (purchaseData != null && signature != null) {
                try {
                    purchase = new Purchase(ITEM_TYPE, purchaseData, signature);
                } catch (JSONException e) {
                    MLog.e(TAG, "Bad purchase data: " + purchaseData, e);
                }
            }
            if (purchase != null) {
                listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Purchase successful"), purchase);
                return true;
            }
            response = RESPONSE_ERROR;
        } else if (response == RESPONSE_OK) {
            response = resultCode == Activity.RESULT_CANCELED ? RESPONSE_USER_CANCELED : RESPONSE_ERROR;
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed"), null);
        return true;
    }

    /**
     * Reads the owned in-app purchases.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                listener.onQueryInventoryFinished(queryPurchases(inventory), inventory);
            }
        });
    }

    /**
     * The listener may be null.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                IabResult result = consume(purchase);
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                if (listener != null) {
                    listener.onConsumeMultiFinished(purchases, results);
                }
            }
        });
    }

    private IabResult queryPurchases(Inventory inventory) {
        if (service == null) {
            return unavailable();
        }
        String continuationToken = null;
        try {
            do {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, continuationToken);
                int response = getResponseCode(owned);
                if (response != RESPONSE_OK) {
                    return new IabResult(response, "Unable to query purchases");
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; data != null && i < data.size(); i++) {
                    inventory.addPurchase(new Purchase(ITEM_TYPE, data.get(i), signatures.get(i)));
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null && continuationToken.length() > 0);
        } catch (RemoteException | JSONException e) {
            MLog.e(TAG, "queryPurchases failed", e);
            return new IabResult(RESPONSE_ERROR, "Unable to query purchases: " + e);
        }
        return new IabResult(RESPONSE_OK, "Inventory refreshed");
    }

    private IabResult consume(Purchase purchase) {
        if (service == null) {
            return unavailable();
        }
        try {
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            return new IabResult(response, (response == RESPONSE_OK ? "Consumed " : "Unable to consume ") + purchase.getSku());
        } catch (RemoteException e) {
            MLog.e(TAG, "consumePurchase failed", e);
            return new IabResult(RESPONSE_ERROR, "Unable to consume " + purchase.getSku() + ": " + e);
        }
    }

    private static IabResult unavailable() {
        return new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable");
    }

    // The service may leave the code out when all went well; it may come as an int or a long.
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return RESPONSE_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : RESPONSE_ERROR;
    }
}
