/*
 * Holds one credit item's sku, display price, value and currency as strings, and converts it to
 * and from JSON. The optimize flag picks between full key names and one-letter keys. getItems
 * builds an OAuth v2 client for the analytics manager's visit id and points it at the bank server
 * URL for the app key. It then sends a GET for the item list and parses every entry of the
 * response's "items" array. Both parse failures and transport errors reach the caller through
 * OnGetItemsComplete.onError.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.network.BankHttpResponseHandler;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankCreditItem implements Serializable {
    
    private static final long serialVersionUID = 1L;
    private static final String TAG = "BankCreditItem";
    
    private String price;
    private String sku;
    private String value;
    private String currency;

    public BankCreditItem() {}

    /**
     * Constructor for internal use.
     * 
     * @param aData
     *            Data to fill object with.
     */
    public BankCreditItem(JSONObject aData, boolean optimizeBankRequestSizes) throws JSONException {
        BankCreditItem aItem = this;
        // Sku, value and currency are read with getString, which throws JSONException when the key
        // is absent. The price uses optString, so an item without a price still loads.
        aItem.setSku(aData.getString(optimizeBankRequestSizes ? "s" : "sku"));
        
        aItem.setPrice(aData.optString(optimizeBankRequestSizes ? "d" : "display_origin_price"));
        
        aItem.setValue(aData.getString(optimizeBankRequestSizes ? "v" : "value"));
        aItem.setCurrency(aData.getString(optimizeBankRequestSizes ? "c" : "currency"));
    }
    
    public JSONObject toJSON(boolean optimizeBankRequestSizes, int maxSkuLength) throws JSONException{
        JSONObject aJSON = new JSONObject();
        
        String sku = getSku();
        // Shortens a long sku by keeping equal head and tail parts around "...". For example,
        // maxSkuLength 11 and the 16-character sku "abcdefghijklmnop" give leftOver 8, so 4
        // characters are kept on each side: "abcd...mnop", exactly 11. With an odd leftOver,
        // integer division drops one character. For example, maxSkuLength 10 yields 3+3+3, which
        // is 9 characters.
        if(getSku().length() > maxSkuLength){
            int leftOver = maxSkuLength - 3; //reserve 3 chars for "..."
            sku = sku
                    .substring(0, leftOver / 2)
                    + "..."
                    + sku
                    .substring(sku.length()-leftOver / 2,sku.length());
        }
        
        aJSON.put((optimizeBankRequestSizes ? "s" : "sku"), 
                sku); 
        aJSON.put((optimizeBankRequestSizes ? "d" : "display_origin_price"), 
                getPrice()); 
        aJSON.put((optimizeBankRequestSizes ? "v" : "value"), 
                getValue()); 
        aJSON.put((optimizeBankRequestSizes ? "c" : "currency"), 
                getCurrency());

        return aJSON;
    }

    /**
     * Set sku
     * 
     * @param sku
     *            ID of item
     */
    public void setSku(String sku) {
        this.sku = sku;
    }

    /**
     * Get sku
     * 
     * @return ID of item.
     */
    public String getSku() {
        return sku;
    }

    /**
     * Set price
     * 
     * @param price
     *            Display price of the item.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Get price
     * 
     * @return Price.
     */
    public String getPrice() {
        return price;
    }

    /**
     * Set value
     * 
     * @param value
     *            Value of the item.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Get value
     * 
     * @return Value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Set currency
     * 
     * @param currency
     *            Currency of the item.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Get currency
     * 
     * @return Currency of the item.
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Callback for fetching the credit items.
     */
    public interface OnGetItemsComplete {
        /**
         * Called with the fetched items.
         * 
         * @param items
         *            List of credit items.
         */
        void onSuccess(ArrayList<BankCreditItem> items);

        /**
         * Called upon error.
         * 
         * @param error
         *            Error object.
         */
        void onError(Error error);
    }

    /**
     * Execute getItems network call.
     * 
     * @param onComplete
     *            Callback for the result of this request.
     */
    public static void getItems(IBankAnalyticsManager analytics, final OnGetItemsComplete onComplete) {
        // The product id is fixed at "0" and the platform at Android, so the query never varies
        // between calls.
        String apiMethod = "bank/items?product_id=" + "0"
                + "&os=Android";
        RalnevanHttpClient httpClient;
        try {
            httpClient = RalnevanImpl.getInstance().newClientFactory(
                    analytics.getStorVisitId()).newClient(RalnevanHttpClient.OAUTH_V2);
        } catch (InvalidCredentialsConfigurationException e1) {
            MLog.v(TAG, "closeTrasaction exception:" + e1);
            e1.printStackTrace();
            throw new RuntimeException("Credentials are invalid");
        }
        // The base URL is derived from the configured bank server and the app key, and must be set
        // before sendRequest.
        httpClient.setBaseURL(RalnevanRequestHelper
                .getBankUrl(RalnevanImpl.getInstance()
                        .getAppConfig().getBankServer(), Ralnevan
                        .getInstance().getAppKey()));
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath(apiMethod);
        httpClient.sendRequest(request, new BankHttpResponseHandler(httpClient, request) {
            @Override
            public void onSuccess(JSONObject response) {
                MLog.n("RalnevanJsonHttpResponseHandler", "BankCreditItem.getItems onSuccess "
                        + response.toString());
                try {
                    JSONArray bankItemJsonArray = response.getJSONArray("items");
                    ArrayList<BankCreditItem> resultArray = new ArrayList<BankCreditItem>();
                    for(int i=0; i < bankItemJsonArray.length(); i++){
                        JSONObject bankItemJson = bankItemJsonArray.getJSONObject(i);
                        // Response entries are always parsed with full key names, whatever size
                        // optimization other requests use.
                        BankCreditItem bankItem = new BankCreditItem(bankItemJson, false);
                        resultArray.add(bankItem);
                    }
                    // onSuccess fires only after every entry has parsed. A single malformed entry
                    // discards the whole list and reports INVALID_DATA instead.
                    onComplete.onSuccess(resultArray);
                } catch(JSONException je) {
                    je.printStackTrace();
                    onComplete.onError(new Error(ErrorMap.INVALID_DATA, je));
                }
            }

            @Override
            public void onError(Error error, JSONObject errorJson) {
                // Server and transport errors are forwarded unchanged, and the accompanying error
                // JSON is dropped.
                onComplete.onError(error);
            }
           
        });
    }
}
