/*
 * Fetches bank inventory items from the server and hands them to callers as ItemData through
 * callbacks. A static initializer registers one instance with Inventory when the class loads. Each
 * lookup first validates its input. It then builds an OAuth v2 client whose base URL comes from
 * the app config's bank server and the app key. It sends a GET to bank/inventory/@app/ followed by
 * the URL-encoded id or ids, asking for a fixed list of fields. Bad input, parse failures and
 * server errors all reach the same callback with an error status.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.network.BankHttpResponseHandler;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;
import com.ralnevan.ww.android.network.util.RequestUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InventoryImpl implements IInventoryImpl {
    /**
     * Path prefix shared by both lookups; the encoded id or ids are appended to it.
     */
    private static final String apiBaseMethod = "bank/inventory/@app/";
    private static final String TAG = "InventoryImpl";

    static {
        // Runs once, when the class is loaded, so Inventory gets this implementation only after
        // something loads this class.
        Inventory.setInventoryImpl(new InventoryImpl());
    }

    @Override
    public void getItemForId(String itemId, final Inventory.IGetItemForIdCallback onComplete) {
        // Null or empty ids are rejected through the callback, with a null item, before any client
        // is built.
        if (itemId == null || "".equals(itemId)) {
            onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
            return;
        }

        String apiName = apiBaseMethod;
        try {
            // Encoding keeps reserved characters from changing the path; for example an id of "a
            // b/c" becomes "a+b%2Fc".
            String encodedItemId = URLEncoder.encode(itemId, "utf-8");
            apiName = apiBaseMethod + encodedItemId;
        } catch (UnsupportedEncodingException e) {
            onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
            return;
        }

        RalnevanHttpClient client;
        try {
            // Credential problems are not reported through the callback: they surface as an
            // unchecked exception thrown straight to the caller.
            client = RalnevanImpl.getInstance().newClientFactory().newClient(RalnevanHttpClient.OAUTH_V2);
        } catch (InvalidCredentialsConfigurationException e) {
            MLog.v(TAG, "getItem exception:", e);
            throw new RuntimeException("Credentials are invalid");
        }

        client.setBaseURL(
                RalnevanRequestHelper.getBankUrl(RalnevanImpl.getInstance().getAppConfig().getBankServer(),
                        Ralnevan.getInstance().getAppKey())
        );
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath(apiName);
        // getItemsForIds requests the same field list; ItemData.setFromJson reads id, name,
        // description, imageUrl and value from each entry.
        String[] fieldArray = new String[]{"id", "name", "value", "description", "imageUrl", "iapEnabled"};
        request.addQueryParam("fields", RequestUtil.concatKeysWithCommas(Arrays.asList(fieldArray)));
        BankHttpResponseHandler handler = new BankHttpResponseHandler(client, request) {
            public void onSuccess(JSONObject response) {
                MLog.d("RalnevanJsonHttpResponseHandler", "getItem onSuccess " + (response != null ? response.toString() : "with a null response value"));
                try {
                    // Only the first element of entry is used; an empty array makes getJSONObject
                    // throw, which is reported below as an unexpected server response.
                    JSONArray entry = response.getJSONArray("entry");
                    JSONObject item = entry.getJSONObject(0);
                    ItemData result = new ItemData();
                    // setFromJson throws JSONException when id, or both value and price, are
                    // missing, which lands in the same catch.
                    result.setFromJson(item);
                    onComplete.onComplete(SimpleAPIStatus.success, null, result);
                } catch (JSONException e) {
                    MLog.e("RalnevanJsonHttpResponseHandler", "getItem onSuccess with exception:", e);
                    onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), null);
                }
            }

            @Override
            public void onError(Error error, JSONObject response) {
                MLog.v("RalnevanJsonHttpResponseHandler", "onError " + error.getCode());
                // Server-side errors are passed on unchanged, with a null item.
                onComplete.onComplete(SimpleAPIStatus.error, error, null);
            }
        };

        client.sendRequest(request, handler);
    }

    @Override
    public void getItemsForIds(List<String> itemIds, final Inventory.IGetItemsForIdsCallback onComplete) {
        // Null or empty input gets an error status and, unlike getItemForId, an empty list rather
        // than null.
        if (itemIds == null || itemIds.isEmpty()) {
            onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, null), new ArrayList<ItemData>());
            return;
        }

        RalnevanHttpClient client;
        try {
            client = RalnevanImpl.getInstance().newClientFactory().newClient(RalnevanHttpClient.OAUTH_V2);
        } catch (InvalidCredentialsConfigurationException e) {
            MLog.e(TAG, "getItemsForIds exception:", e);
            throw new RuntimeException("Credentials are invalid");
        }

        // Builds a comma-separated id list; each id is encoded first, so a comma inside an id
        // becomes %2C and cannot be mistaken for a separator.
        StringBuilder strIds = new StringBuilder();
        for (String id : itemIds) {
            try {
                strIds.append(URLEncoder.encode(id, "utf-8") + ",");
            } catch (UnsupportedEncodingException e) {
                onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, null), new ArrayList<ItemData>());
                return;
            }
        }
        // Drops the trailing comma; the list is non-empty here, so the builder holds at least one
        // character. For ids "a" and "b c" the path becomes bank/inventory/@app/a,b+c.
        String apiName = apiBaseMethod + strIds.substring(0, strIds.length() - 1);

        client.setBaseURL(RalnevanRequestHelper.getBankUrl(RalnevanImpl.getInstance().getAppConfig().getBankServer(), Ralnevan.getInstance().getAppKey()));
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath(apiName);

        String[] fieldArray = new String[]{"id", "name", "value", "description", "imageUrl", "iapEnabled"};
        List<String> fields = Arrays.asList(fieldArray);
        request.addQueryParam("fields", RequestUtil.concatKeysWithCommas(fields));

        BankHttpResponseHandler handler = new BankHttpResponseHandler(client, request) {
            public void onSuccess(JSONObject response) {
                MLog.d("RalnevanJsonHttpResponseHandler", "getItemsForIds onSuccess " + (response != null ? response.toString() : "with a null response value"));
                // Created before parsing so that, if a later entry fails, the callback still
                // receives the items parsed before it.
                ArrayList<ItemData> itemDatas = new ArrayList<>();

                try {
                    JSONArray entry = response.getJSONArray("entry");

                    ItemData itemData;
                    JSONObject item;
                    // No matching against the requested ids is done: the list holds whatever
                    // entries the server returned, in that order.
                    for (int i = 0; i < entry.length(); i++) {
                        item = entry.getJSONObject(i);
                        itemData = new ItemData();
                        itemData.setFromJson(item);
                        itemDatas.add(itemData);
                    }
                    onComplete.onComplete(SimpleAPIStatus.success, null, itemDatas);
                } catch (JSONException e) {
                    MLog.v("RalnevanJsonHttpResponseHandler", "getItemsForIds success response with parsing error ", e);
                    // Partial result: with three entries where the second is malformed, the list
                    // holds only the first item alongside the error.
                    onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), itemDatas);
                }
            }

            @Override
            public void onError(Error error, JSONObject response) {
                MLog.v("RalnevanJsonHttpResponseHandler", "onError " + error.getCode());
                // Server errors also get an empty list rather than null.
                onComplete.onComplete(SimpleAPIStatus.error, error, new ArrayList<ItemData>());
            }
        };

        client.sendRequest(request, handler);
    }
}
