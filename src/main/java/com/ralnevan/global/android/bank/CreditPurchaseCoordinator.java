/*
 * Runs in-app credit purchases. The user confirms in a dialog, a developer payload is built, the
 * purchase flow is launched through IabHelper, and each receipt that comes back is saved as a
 * failed transaction. The receipt then goes to PurchaseProcessor for provisioning and is consumed
 * once provisioning succeeds. Billing setup starts asynchronously from the constructor; its result
 * is kept in setupStatus and announced by a local broadcast, so checkBillingSupported can answer
 * callers who ask before setup finishes. A successful setup also passes stored orphaned receipts
 * to PurchaseProcessor. Purchase results arrive only through onActivityResult, which the host
 * activity forwards.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralnevan.global.android.DialogInstance;
import com.ralnevan.global.android.RalnevanAlarm;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.iab.IInAppBillingServiceFactory;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.bank.iab.IabHelper;
import com.ralnevan.ww.android.bank.iab.IabResult;
import com.ralnevan.ww.android.bank.iab.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hands itself to PurchaseProcessor twice: as the IAcker at construction and again as the argument
 * of processOrphanedReceipts.
 */
public class CreditPurchaseCoordinator implements ICreditPurchaseCoordinator, PurchaseProcessor.IAcker {
  /**
   * Used for local broadcasts, alarm cancelling and string lookups, and cast to Activity when a
   * purchase flow is launched. Launching a purchase therefore needs an Activity here; a plain
   * Context raises ClassCastException at that cast.
   */
  private transient Context context = null;
  protected FailedTransactionManager orphanedDataManager;
  protected PurchaseProcessor purchaseProcessor;
  protected RetryTransactionService retryTransactionService;
  private IBankAnalyticsManager analytics;
  /**
   * Holds the callback from the latest invokeIAB call; each call replaces the previous one.
   */
  private OnInvokeIABComplete onIABComplete;
  private PayloadTranscoder payloadTranscoder;
  /**
   * Created anew on every initIabHelper call, including restarts, so any earlier helper is
   * dropped.
   */
  private IabHelper mHelper;
  /**
   * Set only after a purchase has been provisioned, and replaced on each such purchase.
   * consumePurchase reuses whichever listener was set last, and the field is null before the first
   * one.
   */
  OnConsumeFinishedListener mConsumeFinishedListener;
  /**
   * Net count of bind calls minus unbind calls, changed only while holding bindLock.
   */
  private int bindCount = 0;
  private Object bindLock = new Object();
  // -1 marks a setup that has not finished yet
  private IabResult setupStatus = new IabResult(-1, "");

  /**
   * The sender in broadcastBillingSetup and the receiver in checkBillingSupported must use this
   * same action string.
   */
  private static final String ACTION_BROADCAST_SETUP = "ACTION_BROADCAST_SETUP";
  // (arbitrary) request code for the purchase flow
  final static int RC_REQUEST = 10001;

  private static final long serialVersionUID = -2527319134651997967L;
  private static String TAG = "CreditPurchaseCoordinator";
  private RalnevanAlarm bankDelayedMessager;
  private RalnevanMessageManager messageManager;

  /**
   * Members are set before setup starts because the setup callback reads context and
   * purchaseProcessor. Neither constructor uses the billing service factory argument.
   */
  public CreditPurchaseCoordinator(Activity activity, IBankAnalyticsManager analyticsManager,
                                   IInAppBillingServiceFactory iInAppBillingServiceFactory) {
    MLog.i(TAG, "CreditPurchaseCoordinator storeVistsID=" + analyticsManager.getStorVisitId());
    initializeMembers(activity, analyticsManager);
    initIabHelper(activity);
  }

  /**
   * Accepts any Context; createFromUIThread uses it.
   */
  protected CreditPurchaseCoordinator(Context context, IBankAnalyticsManager analyticsManager,
                                      IInAppBillingServiceFactory iInAppBillingServiceFactory) {
    MLog.i(TAG, "CreditPurchaseCoordinator storeVistsID=" + analyticsManager.getStorVisitId());
    initializeMembers(context, analyticsManager);
    initIabHelper(context);
  }

  /**
   * Sets up a fresh helper. The listener records the result and broadcasts it whether setup
   * succeeded or failed, then processes orphaned receipts only on success, with a completion
   * callback that does nothing.
   */
  private void initIabHelper(Context context) {
    // Create the helper, passing it our context
    MLog.d(TAG, "Creating IAB helper.");
    mHelper = new IabHelper(context);

    // Start setup. This is asynchronous and the specified listener
    // will be called once setup completes.
    MLog.d(TAG, "Starting setup.");
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      @Override
      public void onIabSetupFinished(IabResult result) {
        MLog.d(TAG, "Setup finished.");

        // Must run before the broadcast, because the receiver in checkBillingSupported reads
        // setupStatus when the broadcast arrives rather than reading the intent.
        setupStatus = result;
        // Sent on failure too, so callers waiting in checkBillingSupported still receive the
        // failed result instead of waiting forever.
        broadcastBillingSetup();

        if (!result.isSuccess()) {
          // Oh noes, there was a problem.
          MLog.e(TAG, "Problem setting up in-app billing: " + result);
          return;
        }

        checkAndProcessOrphanedReceipt(new PurchaseProcessor.IOnProgressOrphanedReceiptsComplete() {
          @Override
          public void onComplete() {
          }
        });
      }
    });
  }

  /**
   * The parameter may be any Context despite its name.
   */
  private void initializeMembers(Context activity, IBankAnalyticsManager analyticsManager) {
    this.context = activity;
    this.analytics = analyticsManager;

    // This one FailedTransactionManager goes to PurchaseProcessor, is read by consumeAll and is
    // written by the purchase listener, so all three work on the same stored transactions.
    orphanedDataManager = new FailedTransactionManager(activity);
    purchaseProcessor = new PurchaseProcessor(orphanedDataManager, analyticsManager, this);
    payloadTranscoder = new PayloadTranscoder();
  }

  @Override
  public void checkBillingSupported(final ICheckBillingSupported onComplete) {
    // Example: a call made just after construction still sees the -1 placeholder, so it registers
    // a one-shot receiver and waits; a call made after setup has finished is answered at once.
    // Each waiting call registers its own receiver.
    if (setupStatus.getResponse() == -1) {
      // setup still running, answer once it has finished
      LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Unregistering first keeps the receiver one-shot, so a later setup broadcast, such as
          // one after restartIabHelper, does not call onComplete a second time.
          LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

          onComplete.onComplete(setupStatus);
        }
      }, new IntentFilter(ACTION_BROADCAST_SETUP));
    } else {
      onComplete.onComplete(setupStatus);
    }
  }

  /**
   * Any time setup encounters an error we set `setupStatus` to that error. This re-initializes the iab helper
   * when the last setup failed.
   */
  @Override
  public void restartIabHelper() {
    // setupStatus is not reset here, so checkBillingSupported keeps answering with the old failure
    // until the new setup finishes and overwrites it.
    if (setupStatus.isFailure()) {
      initIabHelper(context);
    }
  }

  private void broadcastBillingSetup() {
    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_BROADCAST_SETUP));
  }

  /**
   * Passes a null factory, which the constructor ignores. The context should be an Activity if
   * purchases will be launched from this instance.
   */
  public static CreditPurchaseCoordinator createFromUIThread(Context context, IBankAnalyticsManager analyticsManager) {
    return new CreditPurchaseCoordinator(context, analyticsManager, null);
  }

  /**
   * Only increments bindCount under bindLock; the factory overload below does the same and ignores
   * its factory argument.
   */
  @Override
  public void bindToBillingService() {
    synchronized (bindLock) {
      ++bindCount;
      if (bindCount == 1) {
      }
    }
  }

  @Override
  public void bindToBillingService(IInAppBillingServiceFactory iInAppBillingServiceFactory) {
    synchronized (bindLock) {
      ++bindCount;
      if (bindCount == 1) {
      }
    }
  }

  /**
   * Decrements bindCount under bindLock; nothing stops the count from going below zero.
   */
  @Override
  public void unbindFromBillingService() {
    synchronized (bindLock) {
      --bindCount;
      if (bindCount == 0) {
      }
    }
  }

  @Override
  public void purchaseItem(Context context, final BankCreditItem item, final OnPurchaseComplete onComplete) {
    // Both strings come from resource names resolved at runtime through RalnevanResource.
    String buttonString = context.getString(RalnevanResource.getResourceString("ralnevan_purchase_coin_confirm"));
    String msgString = context.getString(RalnevanResource.getResourceString("ralnevan_purchase_coin_message"));
    // String.replace swaps every occurrence. Example: item value "100" and price "0.99" turn a
    // message holding __quantity__ and __price__ into one holding 100 and 0.99.
    msgString = msgString.replace("__quantity__", item.getValue());
    msgString = msgString.replace("__price__", item.getPrice());

    DialogInterface.OnClickListener positiveButton = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        MLog.i(TAG, "onClick");
        onPurchaseItem(item, onComplete);
      }
    };

    // Cancelling reports onCancel directly without touching billing or analytics, unlike a cancel
    // inside the purchase flow.
    DialogInterface.OnClickListener negativeButton = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        onComplete.onCancel();
      }
    };

    // Ask for confirmation before launching the purchase flow
    DialogInstance.getProvider().showTwoButtonsDialog(context, buttonString, msgString,
        context.getString(RalnevanResource.getResourceString("ralnevan_ok")),
        context.getString(RalnevanResource.getResourceString("ralnevan_cancel")), positiveButton, negativeButton);
  }

  /**
   * Maps each purchase-flow outcome onto OnPurchaseComplete. Every terminal outcome first cancels
   * the delayed-message alarm if one is set. Error maps to BANK_ERROR_PURCHASE_FAIL and credit
   * failure to BANK_ERROR_CREDIT_FAIL. Cancel also reports the cancelled intent to analytics.
   * onRetry forwards nothing.
   */
  private void onPurchaseItem(final BankCreditItem item, final OnPurchaseComplete onComplete) {
    MLog.i(TAG, "onPurchaseItem storVisitId=" + this.analytics.getStorVisitId());
    // The payload ties the purchase to the current store visit and item; its JSON text is sent as
    // the developer payload.
    JSONObject payload = payloadTranscoder.makePayload(analytics.getStorVisitId(), item);

    invokeIAB(item.getSku(), payload.toString(), new OnInvokeIABComplete() {
      @Override
      public void onSuccess() {
        MLog.d(TAG, "invokeIAB called onSuccess");
        if (bankDelayedMessager != null) {
          bankDelayedMessager.cancelAlarm(context);
        }
        onComplete.onSuccess();
      }

      @Override
      public void onError() {
        MLog.e(TAG, "invokeIAB called onError");
        if (bankDelayedMessager != null) {
          bankDelayedMessager.cancelAlarm(context);
        }
        onComplete.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.BANK_ERROR_PURCHASE_FAIL));
      }

      @Override
      public void onCreditFail() {
        MLog.e(TAG, "invokeIAB called onCreditFail");
        if (bankDelayedMessager != null) {
          bankDelayedMessager.cancelAlarm(context);
        }
        onComplete.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.BANK_ERROR_CREDIT_FAIL));
      }

      @Override
      public void onCancel() {
        MLog.d(TAG, "invokeIAB called onCancel");
        if (bankDelayedMessager != null) {
          bankDelayedMessager.cancelAlarm(context);
        }
        analytics.reportIapIntentCncl(item);
        onComplete.onCancel();
      }

      @Override
      public void onRetry() {
        MLog.d(TAG, "invokeIAB called onRetry");
      }
    });
  }

  boolean verifyDeveloperPayload(Purchase p) {
    return true;
  }

  public void consumePurchase(Purchase purchase) {
    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
  }

  /**
   * Stores the callback in onIABComplete, reports the purchase dialog as shown, then launches the
   * flow. The result comes back later through onActivityResult, not from this call.
   */
  public void invokeIAB(String inAppProductId, String developerPayload, final OnInvokeIABComplete onComplete) {
    String purchase = inAppProductId;
    OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    onIABComplete = onComplete;

    MLog.i(TAG, "request purchase = " + purchase + " developerPayload=" + developerPayload + " onComplete=" + onComplete);

    analytics.reportIapIntentShow();

    // Launch the purchase flow
    mPurchaseFinishedListener = new OnIabPurchaseFinishedListener(onIABComplete);
    // RC_REQUEST is reused both here and for the relaunch after an already-owned result.
    mHelper.launchPurchaseFlow((Activity) context, purchase, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
  }

  /**
   * Returns the latest invokeIAB callback. If none exists, it returns a fallback that only logs
   * and cancels the alarm for every outcome.
   */
  private OnInvokeIABComplete getOnComplete() {
    OnInvokeIABComplete complete = null;

    if (null == onIABComplete) {
      MLog.i(TAG, "Making empty onComplete");

      complete = new OnInvokeIABComplete() {
        @Override
        public void onSuccess() {
          MLog.d(TAG, "OninvokeIABComplete called onSuccess");
          if (bankDelayedMessager != null) {
            bankDelayedMessager.cancelAlarm(context);
          }
        }

        @Override
        public void onError() {
          MLog.e(TAG, "invokeIABComplete called onError");
          if (bankDelayedMessager != null) {
            bankDelayedMessager.cancelAlarm(context);
          }
        }

        @Override
        public void onCreditFail() {
          MLog.e(TAG, "invokeIABComplete called onCreditFail");
          if (bankDelayedMessager != null) {
            bankDelayedMessager.cancelAlarm(context);
          }
        }

        @Override
        public void onCancel() {
          MLog.d(TAG, "invokeIABComplete called onCancel");
          if (bankDelayedMessager != null) {
            bankDelayedMessager.cancelAlarm(context);
          }
        }

        @Override
        public void onRetry() {
          MLog.d(TAG, "invokeIABComplete called onRetry");
          if (bankDelayedMessager != null) {
            bankDelayedMessager.cancelAlarm(context);
          }
        }

      };
    } else {
      complete = onIABComplete;
    }

    return complete;
  }

  /**
   * The host activity must forward its onActivityResult here; the purchase listeners are reached
   * only through this path.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Pass on the activity result to the helper for handling
    mHelper.handleActivityResult(requestCode, resultCode, data);
  }

  public void processOrphanedReceipts(PurchaseProcessor.IOnProgressOrphanedReceiptsComplete iOnProgressOrphanedReceiptsComplete) {
    MLog.i(TAG, "Processing orphaned receipts!");
    purchaseProcessor.processOrphanedReceipts(this, iOnProgressOrphanedReceiptsComplete);
  }

  /**
   * Delegates straight to processOrphanedReceipts with no check of its own.
   */
  public void checkAndProcessOrphanedReceipt(PurchaseProcessor.IOnProgressOrphanedReceiptsComplete iOnProgressOrphanedReceiptsComplete) {
    processOrphanedReceipts(iOnProgressOrphanedReceiptsComplete);
  }

  @Override
  public void ackPurchases(String signedData, boolean isRetry, boolean sendAckValids) {

  }

  /**
   * If any failed transaction is stored, it reports false without querying. Otherwise it queries
   * the inventory, fetches the credit item list, collects owned purchases whose SKU matches an
   * item and consumes them in one batch. Example: items A, B and C with only B owned gives a batch
   * of [B] and then onComplete(true). A failed inventory query returns without calling onComplete.
   */
  private void consumeAll(final IOnConsumeAllComplete onComplete) {
    if (orphanedDataManager.loadFailedTransactionList().size() != 0) {
      // failed transaction list is not empty, so nothing is consumed here
      onComplete.onComplete(false);
    } else {
      // query the whole inventory and consume what is found there
      mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, com.ralnevan.ww.android.bank.iab.Inventory inventory) {
          MLog.d(TAG, "consumeAll - Query inventory finished.");

          if (result.isFailure()) {
            MLog.d(TAG, "consumeAll - Failed to query inventory: " + result);
            // TODO proper error handling
            return;
          }

          CreditInventory creditInventory = new CreditInventory();
          creditInventory.getItems(analytics, new ICreditPurchaseCoordinator.OnGetCreditItemsComplete() {
            @Override
            public void onSuccess(ArrayList<BankCreditItem> result) {
              MLog.d(TAG, "consumeAll - Got credit inventory");

              // go one by one through the credit items and collect the purchases of their sku ids
              ArrayList<Purchase> purchases = new ArrayList<Purchase>();

              for (BankCreditItem item : result) {
                // Only SKUs from the credit item list are checked, so owned purchases of other
                // SKUs stay unconsumed.
                Purchase itemPurchase = inventory.getPurchase(item.getSku());
                if (itemPurchase != null && verifyDeveloperPayload(itemPurchase)) {
                  MLog.d(TAG, "We have " + item.getSku() + ". Consuming it.");
                  purchases.add(itemPurchase);
                }
              }

              if (purchases.size() == 0) {
                // No purchases found that didn't fail. We're all good. Return.
                onComplete.onComplete(false);
              } else {
                // there were purchases in the inventory, but they were not previously consumed
                MLog.e(TAG, "Found " + purchases.size() + " purchases that hadn't failed, but weren't consumed");
                mHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
                  @Override
                  public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                    MLog.d(TAG, "consumeAll - finished. Status:" + results);
                    // Reports true once the batch finishes, whatever the individual results in the
                    // results list are.
                    onComplete.onComplete(true);
                  }
                });
              }
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error e) {
              MLog.e(TAG, "consumeAll - error getting credit items", e);
              // some error, it's ok, continuing
              // TODO this is not elegant, need to find something better
              onComplete.onComplete(false);
            }
          });
        }
      });
    }
  }

  /**
   * The flag is true only after a batch consume has run; every other path passes false.
   */
  interface IOnConsumeAllComplete {
    void onComplete(boolean shouldRetry);
  }

  /**
   * productId and developerPayload are used only to relaunch the flow after an already-owned
   * result, and only the three-argument constructor sets them.
   */
  protected class OnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
    private OnInvokeIABComplete onComplete;
    private String productId = null;
    private String developerPayload = null;


    public OnIabPurchaseFinishedListener(OnInvokeIABComplete onComplete) {
      this.onComplete = onComplete;
    }

    public OnIabPurchaseFinishedListener(OnInvokeIABComplete onComplete, String productId, String developerPayload) {
      this.onComplete = onComplete;
      this.productId = productId;
      this.developerPayload = developerPayload;
    }


    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      MLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
      if (result.isFailure()) {
        MLog.e(TAG, "Error purchasing: " + result);
        // 7: item already owned
        if (result.getResponse() == 7) {
          // item already owned, consume them all and try again
          MLog.e(TAG, "Item already owned, consuming items and trying again");
          consumeAll(new IOnConsumeAllComplete() {
            @Override
            public void onComplete(boolean shouldRetryPurchase) {
              // Relaunches only when both values are set, and passes this same listener, so a
              // repeated already-owned result goes through consumeAll again.
              if (productId != null && developerPayload != null) {
                mHelper.launchPurchaseFlow((Activity) context, productId, RC_REQUEST, OnIabPurchaseFinishedListener.this, developerPayload);
              }
            }
          });
        // 1: user canceled
        } else if (result.getResponse() == 1) {
          onComplete.onCancel();
        } else {
          analytics.reportIapIntentShowFail("EXCEPTION: " + result);
          onComplete.onError();
        }
      } else if (!verifyDeveloperPayload(purchase)) {
        MLog.e(TAG, "Error purchasing. Authenticity verification failed.");
        onComplete.onError();
      } else {
        // store the transaction as failed until it has been provisioned
        orphanedDataManager.storeFailedTransaction(purchase.getOriginalJson(), purchase.getSignature(), analytics);
        // report we've received receipt
        analytics.reportReceiptReceived();

        MLog.v(TAG, "Purchase successful.");
        // try to provision immediately
        purchaseProcessor.tryToProcess(purchase.getOriginalJson(), purchase.getSignature(), false, new OnInvokeIABComplete() {
          @Override
          public void onSuccess() {
            MLog.d(TAG, "TryToProcess onSuccess");
            // try to consume purchase, as we've successfully provisioned
            // report start of consumption
            analytics.reportIabConsumeStart(purchase.getOriginalJson());
            // Wraps the caller's callback, so the caller hears onSuccess only after the purchase
            // is both provisioned and consumed. The field assignment also makes this listener the
            // one consumePurchase uses.
            mConsumeFinishedListener = new OnConsumeFinishedListener(onComplete);
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
          }

          @Override
          public void onRetry() {
            MLog.d(TAG, "TryToProcess onRetry");
            // TODO add proper failed transaction handling
          }

          @Override
          public void onError() {
            MLog.d(TAG, "TryToProcess onError");
            // TODO add proper failed transaction handling
          }

          @Override
          public void onCreditFail() {
            MLog.d(TAG, "TryToProcess onCreditFail");
            // TODO add proper failed transaction handling
          }

          @Override
          public void onCancel() {
            MLog.d(TAG, "TryToProcess onCancel");
            // TODO add proper failed transaction handling
          }
        });
      }
    }

  }

  /**
   * Five outcomes of a purchase attempt; onPurchaseItem maps them onto OnPurchaseComplete, and
   * PurchaseProcessor also reports through this interface.
   */
  public interface OnInvokeIABComplete {
    void onSuccess();

    void onCreditFail();

    void onError();

    void onRetry();

    void onCancel();
  }

  /**
   * Reports the consume result to analytics, then forwards it to the wrapped callback. A failed
   * consume arrives as onError, which onPurchaseItem turns into BANK_ERROR_PURCHASE_FAIL even
   * though provisioning already succeeded.
   */
  protected class OnConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
    private OnInvokeIABComplete onComplete;

    public OnConsumeFinishedListener(OnInvokeIABComplete onComplete) {
      this.onComplete = onComplete;
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
      // Logs through android.util.Log rather than MLog, unlike the rest of the class.
      Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

      if (result.isSuccess()) {
        // successfully consumed, so we unlock
        MLog.d(TAG, "Consumption successful. Provisioning.");
        analytics.reportIabConsumeSuccess(purchase.getOriginalJson());

        onComplete.onSuccess();
      } else {
        MLog.e(TAG, "Error while consuming: " + result);
        analytics.reportIabConsumeFail(purchase.getOriginalJson());

        // report failure
        onComplete.onError();
      }

      MLog.d(TAG, "End consumption flow.");
    }
  }
}
