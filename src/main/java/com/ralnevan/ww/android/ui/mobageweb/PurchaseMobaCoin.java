/*
 * Runs one in-app purchase of a bank credit item and reports the outcome through the callback. The
 * constructor builds the item from request parameters and creates the billing helper; start() then
 * chains asynchronous steps: billing setup, inventory query, then either the purchase flow or an
 * immediate receipt upload for a purchase already owned. sendReceipt posts the receipt to the bank
 * server, and on acceptance or bank error 121 the purchase is consumed. The flags purchased and
 * receiptError are set before consumption and read by the consume listener to choose the final
 * code, so every finished path ends in one onComplete or onException call.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.network.BankHttpResponseHandler;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.bank.iab.IabHelper;
import com.ralnevan.ww.android.bank.iab.IabResult;
import com.ralnevan.ww.android.bank.iab.Inventory;
import com.ralnevan.ww.android.bank.iab.Purchase;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.JsonEntity;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseMobaCoin {

	// Debug tag, for logging
    private static final String TAG = PurchaseMobaCoin.class.getSimpleName();
    
    /**
     * Each constant is the first argument to callback.onComplete; failure paths also put an
     * "error" string in the JSON data. 205 is reported when the purchase was found in inventory
     * rather than bought in this run, because purchased then stays false.
     */
    private final String RESULT_CODE_PURCHASE_RECOVER = "205";   // The item was already owned and has been recovered
    private final String RESULT_CODE_PURCHASE_SUCCESS = "200";
    private final String RESULT_CODE_SERVER_ERROR = "0";
    private final String RESULT_CODE_RECEIPT_ERROR = "400";
    private final String RESULT_CODE_IAB_PURCHASE_ERROR = "401";
    private final String RESULT_CODE_IAB_CONSUME_ERROR = "403";
    /**
     * 404 covers both a user cancellation and a receipt the bank rejected with error 121 whose
     * purchase was then consumed.
     */
    private final String RESULT_CODE_IAB_PURCHASE_CANCEL = "404";
    private final String RESULT_CODE_IAB_SYSTEM_ERROR = "500";
    
    // Ralnevan Bank Item
    private BankCreditItem  item;
    // The helper object
    IabHelper mHelper;
    // The activity
    private Activity activity;
    // Request code for purchase
    final int INTENT_CODE = 809;
    // Flag for the purchased result
    private boolean purchased = false;
    // Flag for illegal/invalid receipt
    private boolean receiptError = false;
    
    // Callback function
	private NativeAPIImpl.INativeAPIImplCallback callback;
	
	 // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Invoked from queryInventoryAsync in start() once billing setup succeeded.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            MLog.d(TAG, "Query inventory finished.");
            
            JSONObject data = new JSONObject();

            // Is it a failure?
            if (result.isFailure()) {
                // A failed query ends the run with 500; no purchase flow is started.
                String error = "Failed to query inventory: " + result;
                MLog.e(TAG, error);
                try {
                    callback.onComplete(RESULT_CODE_IAB_SYSTEM_ERROR,
                        data.put("error", error));
                } catch (JSONException e) {
                    MLog.e(TAG, e.getMessage(), e);
                    callback.onException(e);
                }
                return;
            }

            MLog.d(TAG, "Query inventory was successful.");
            
            // Do we already own the item?
            Purchase purchase = inventory.getPurchase(item.getSku());
            // A null purchase means no unconsumed purchase of this SKU is owned. The flow's result
            // comes back through the activity result handler registered in the constructor, which
            // hands it to mHelper and so to mPurchaseFinishedListener.
            if ( purchase == null ) {
                // It is not purchased
                // So, let's purchase it
                MLog.d(TAG, "Launching purchase flow for " + item.getSku());
                mHelper.launchPurchaseFlow(activity, item.getSku(), INTENT_CODE, mPurchaseFinishedListener);
            }
            else {
                // It is purchased in client side
                // So, we skip the purchase flow
                // Let's send the receipt to the server directly
                try {
					// An owned but unconsumed purchase, for example one left after bank error 122,
					// is re-sent as a receipt without buying again.
					PurchaseMobaCoin.this.sendReceipt(purchase);
				} catch (UnsupportedEncodingException e) {
					// Checked exceptions while building or sending the request go to onException,
					// so no onComplete follows for this run.
					MLog.e(TAG, e.getMessage(), e);
					callback.onException(e);
				} catch (JSONException e) {
					MLog.e(TAG, e.getMessage(), e);
					callback.onException(e);
				} catch (InvalidCredentialsConfigurationException e) {
					MLog.e(TAG, e.getMessage(), e);
					callback.onException(e);
				}
            }
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            MLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            JSONObject data = new JSONObject();
            
            // check if it's a user cancellation
            if (result.getResponse()  == 1) {
                // Response 1 is checked before isFailure so a user cancellation is reported as 404
                // instead of the generic 401.
                String error = "Purchase is canceled: " + result;
                MLog.e(TAG, error);
                try {
                    callback.onComplete(RESULT_CODE_IAB_PURCHASE_CANCEL,
                        data.put("error", error));
                } catch (JSONException e) {
                    MLog.e(TAG, e.getMessage(), e);
                    callback.onException(e);
                }
            }
            else if (result.isFailure()) {
                String error = "Error purchasing: " + result;
                MLog.e(TAG, error);
                try {
                    callback.onComplete(RESULT_CODE_IAB_PURCHASE_ERROR,
                        data.put("error", error));
                } catch (JSONException e) {
                    MLog.e(TAG, e.getMessage(), e);
                    callback.onException(e);
                }
            }
            else {
                MLog.d(TAG, "Purchase successful.");
                // Set only on a fresh successful purchase; the consume listener reads it to report
                // 200 instead of 205.
                purchased = true;
                // Send the purchase to the server for verification
                try {
					PurchaseMobaCoin.this.sendReceipt(purchase);
				} catch (UnsupportedEncodingException e) {
					MLog.e(TAG, e.getMessage(), e);
					callback.onException(e);
				} catch (JSONException e) {
					MLog.e(TAG, e.getMessage(), e);
					callback.onException(e);
				} catch (InvalidCredentialsConfigurationException e) {
					MLog.e(TAG, e.getMessage(), e);
					callback.onException(e);
				}
            }
        }
    };
    
    /**
     * Reached only after the bank accepted the receipt or answered with error 121, since those are
     * the only places consumeAsync is called.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            MLog.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            JSONObject data = new JSONObject();
            
            if (result.isSuccess()) {
            	// Order matters: receiptError wins over purchased, so a freshly bought item whose
            	// receipt was rejected with 121 still reports 404. Success codes carry an empty
            	// data object.
            	if(receiptError)
            		callback.onComplete(RESULT_CODE_IAB_PURCHASE_CANCEL, data);
            	else if(purchased)
                    callback.onComplete(RESULT_CODE_PURCHASE_SUCCESS, data);
            	else
            		callback.onComplete(RESULT_CODE_PURCHASE_RECOVER, data);
            	
                MLog.d(TAG, "Consumption successful. Provisioning.");
            }
            else {
                // A failed consumption is reported as 403 whatever the bank answered before it.
                String error = "Error while consuming: " + result;
                MLog.e(TAG, error);
                try {
                    callback.onComplete(RESULT_CODE_IAB_CONSUME_ERROR,
                        data.put("error", error));
                } catch (JSONException e) {
                    MLog.e(TAG, e.getMessage(), e);
                    callback.onException(e);
                }
            }
            MLog.d(TAG, "End consumption flow.");
        }
    };
	
	/**
	 * params is read for the keys sku, price, value and currency; an absent key leaves that item
	 * field set to whatever HashMap.get gives, which is null.
	 */
	PurchaseMobaCoin(Activity activity, HashMap<String, String> params, NativeAPIImpl.INativeAPIImplCallback callback) {
		
		this.activity = activity;
		
		this.callback = callback;
		
		// Create Ralnevan Bank Item to purchase
		item = new BankCreditItem( );
		item.setSku(params.get("sku"));
		item.setPrice(params.get("price"));
		item.setValue(params.get("value"));
		item.setCurrency(params.get("currency"));
        
        // Activity result handler for IAB purchase
        RalnevanWebManager.setActivityResultHandler( new RalnevanWebManager.ActivityResultHandler() {
			
	        @Override
	        public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        	
	             // mHelper is assigned after this handler is registered, which works because
	             // results only arrive after start() launches the purchase flow.
	             mHelper.handleActivityResult(requestCode, resultCode, data);
	        }
	   });
        
        MLog.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(activity);
        
	}
	
	/**
	 * Must be called after the constructor; each step completes in a listener, so this returns
	 * before any result is known.
	 */
	void start() {
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                JSONObject data = new JSONObject();
                
                // Setup failure ends the run with 500 before any inventory query.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    String error = "Problem setting up in-app billing: " + result;
                    MLog.e(TAG, error);
                    try {
                        callback.onComplete(RESULT_CODE_IAB_SYSTEM_ERROR,
                            data.put("error", error));
                    } catch (JSONException e) {
                        MLog.e(TAG, e.getMessage(), e);
                        callback.onException(e);
                    }
                    return;
                }

                MLog.d(TAG, "Setup successful. Querying inventory.");
 
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
	}
	
	/**
	 * The visit id is 128 random bits written in base 36, so at most 25 characters; it goes both
	 * into the body and into the client factory for this request.
	 */
	@SuppressLint("TrulyRandom")
	private void sendReceipt(Purchase purchase) throws JSONException, UnsupportedEncodingException, InvalidCredentialsConfigurationException {
		
		// Generate the random storevisitid
		
		String storvisitid = new BigInteger(128, new SecureRandom()).toString(36);
		
		// Build the store receipt for verification
		
		JSONObject object = new JSONObject();
		object.put("data", purchase.getOriginalJson());
		object.put("signature", purchase.getSignature());
		// The receipt is serialised to a string, so the body's "receipt" field holds JSON text
		// rather than a nested object.
		final String receipt = object.toString();
		
		// Create the purchase item
		
		JSONObject itemObject = new JSONObject();
		itemObject.put("sku", item.getSku());
		itemObject.put("quantity", 1);
		
		// POST data return to server
		
	    JSONObject json = new JSONObject();
	    // Human-readable label; for sku "coins100", value "100" and currency "USD" it becomes
	    // "coins100 - 100 USD".
	    json.put("comment", item.getSku() + " - " + item.getValue() + " " + item.getCurrency());
	    json.put("item", itemObject);
	    json.put("receipt", receipt);
	    json.put("os", "Android");
	    json.put("storvisitid", storvisitid);
	    // Each call builds a fresh body with retry 0 and a new visit id, including the re-send of
	    // an owned purchase.
	    json.put("retry", 0);
	    
	    JsonEntity body = new JsonEntity(json.toString());
	    
        // 2 selects the bank client
        RalnevanHttpClient httpClient = RalnevanImpl.getInstance().newClientFactory( storvisitid ).newClient( RalnevanHttpClient.OAUTH_V2 );

        // The base URL is derived from the configured bank server and the app key; the POST then
        // goes to bank/credit under it.
        httpClient.setBaseURL(RalnevanRequestHelper.getBankUrl(RalnevanImpl.getInstance().getAppConfig().getBankServer(), RalnevanImpl.getInstance().getAppKey()));

        HttpRequest request = new HttpRequest();

        request.setMethod("POST");
        request.setPath("bank/credit");
        request.setBody(body);

        // Send the purchase to server
        httpClient.sendRequest(request, new BankHttpResponseHandler(httpClient, request) {

        	// The server can answer with success true or false; only true leads to the balance
        	// refresh, the user notification and consumption.
        	@Override
	        public void onSuccess(JSONObject response) {
        		
        		MLog.d("RalnevanJsonHttpResponseHandler", "sendReceipt onSuccess " + response.toString());
        		
        		JSONObject data = new JSONObject();
        		
        		try {
        			// getBoolean throws JSONException when "success" is missing or not boolean;
        			// that lands in the catch below and reaches onException.
        			Boolean result = response.getBoolean("success");
        			
        			if(result) {
        				
        				// Send the local broadcast Message to fetch coin balance
    		    		NotificationCenter.__private.getInstance().postNotification(Notification.__private.notification("BalanceUpdate"));
    			    		
    					// The broadcast lets other parts of the app refetch the coin balance
    					// before the purchase is consumed.
    					Context context = RalnevanImpl.getInstance().getApplicationContext();
    					NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    		            // Notification Builder and Manager
        			    PackageManager pm = context.getPackageManager();
        			    Intent notificationIntent;
        			    notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        			    // Tapping the notification starts the app's launcher activity.
        			    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        			    
        		            
        		            
        		        android.app.Notification notif = new android.app.Notification.Builder(context)
        		        		.setSmallIcon(RalnevanResource.getResourceDrawable("ralnevan_bank_coin"))
        		        		.setTicker(context.getString(RalnevanResource.getResourceString("ralnevan_bank_notif_ticker")))
        		        		.setWhen(System.currentTimeMillis())
        		        		.setContentTitle(context.getString(RalnevanResource.getResourceString("ralnevan_bank_notif_title")))
        		        		.setContentText(context.getString(RalnevanResource.getResourceString("ralnevan_bank_notif_message")) + item.getValue())
        		        		.setContentIntent(contentIntent)
        		        		.setAutoCancel(true)
        		        		.build();
        		        // The id comes from a string resource parsed as an integer, so every
        		        // completed purchase uses the same id and a newer notification replaces an
        		        // earlier one still shown.
        		        mNotificationManager.notify(Integer.parseInt(context.getString(RalnevanResource.getResourceString("ralnevan_notification_id_purchase_complete"))), notif);
        		        
						
						// Consume the purchase item
				        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        			}
        			else {
            			// 121 marks the receipt invalid and consumes the purchase; 122 reports 400
            			// without consuming, so the purchase stays owned and a later start() finds
            			// it in inventory; any other code reports 500.
            			int error = response.getInt("error");
            			if(error == 121) {
                			// Invalid receipt in Bank's server
            				receiptError = true;
            				// Consume the purchase item
            				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            			}
            			else if(error == 122) {
            				// Failed for verifying the user's receipt
            				callback.onComplete(RESULT_CODE_RECEIPT_ERROR,
            	                    data.put("error", "Receipt verification is fail." ));
            			}
            			else {
            				// System error
            				callback.onComplete(RESULT_CODE_IAB_SYSTEM_ERROR,
        	                    data.put("error", "System error of bank." ));
            			}
        			}
        		} catch (JSONException e) {
        			MLog.e("RalnevanJsonHttpResponseHandler", e.getMessage(), e);
        			callback.onException(e);
        		}
	        }
        	
        	// Mirrors the handling of codes 121 and 122 in onSuccess, but other errors here are
        	// reported as 0 rather than 500.
        	@Override
        	public void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
        		JSONObject data = new JSONObject();
        		
        		try {
	        		// The code is read from the error object, not from the response JSON, which is
	        		// not consulted here.
	        		if(error.getCode() == 121) {
	        			receiptError = true;
	        			// Bank Error 121 - Invalid receipt
	        			// Consume the purchase item
	        			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	        		}
	        		else if(error.getCode() == 122) {
	        			// Failed for verifying the user's receipt
	        			callback.onComplete(RESULT_CODE_RECEIPT_ERROR,
                    		data.put("error", "Receipt verification is fail." ));
	        			
	        		}
	        		else {
		            	// Failed for checking the user's receipt
	    				callback.onComplete(RESULT_CODE_SERVER_ERROR,
	                    	data.put("error", "Bank server error in receipt verification"));
	    	        }
        		} catch (JSONException e) {
        			MLog.e("RalnevanJsonHttpResponseHandler", e.getMessage(), e);
        			callback.onException(e);
        		}
            }
        	
        });
	}
}
