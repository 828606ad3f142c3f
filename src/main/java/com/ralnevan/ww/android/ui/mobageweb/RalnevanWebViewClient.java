/*
 * Intercepts page navigation to the "ngcore" scheme and turns it into native calls: the host names
 * the method, the first path segment is a callback id, and the query string is decoded into a map.
 * Each dispatched call gets a callback that answers the page by loading
 * javascript:respondToWeb(id, status, result). The init flag is set when a page finishes loading.
 * It decides whether the back key is passed to script and whether a load error shows an alert and
 * closes the dialog.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.util.MLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanWebViewClient extends WebViewClient {

    private static final String TAG = RalnevanWebViewClient.class.getSimpleName();

    private Activity activity;

    private RalnevanWebDialog ralnevanWebDialog;

    // for determining when callback is ready
    private boolean init = false;

    public RalnevanWebViewClient(Activity activity, RalnevanWebDialog webDialog) {
        super();
        this.activity = activity;
        this.ralnevanWebDialog = webDialog;

    }

    /**
     * Synchronized so that parsing and dispatch for one URL finish before another call on this
     * client starts.
     */
    @Override
    public synchronized boolean shouldOverrideUrlLoading(final WebView webView, String url) {

        MLog.d(TAG, "url: " + url);

        Uri uriObject = Uri.parse(url);
        String scheme = uriObject.getScheme();

        MLog.d(TAG, "scheme: " + scheme);

        // Any other scheme gets the default WebViewClient handling, so the WebView loads the URL
        // itself.
        if (!"ngcore".equals(scheme)) {
            return super.shouldOverrideUrlLoading(webView, url);
        } else {
            // 1.method
            String method = uriObject.getHost();
            MLog.d(TAG, "method: " + method);

            // 2.id
            String id = null;
            // The path "/42" splits into ["", "42"], giving id "42". A bare path such as "" gives
            // a single element and leaves the id null.
            String[] paths = uriObject.getPath().split("/");
            if (paths.length >= 2) {
                id = paths[1];
            }
            MLog.d(TAG, "method: " + method);
            MLog.d(TAG, "id: " + id);

            // 3.parameters
            MLog.d(TAG, "parameters: " + uriObject.getQuery());
            final HashMap<String, String> queryData = new HashMap<String, String>();
            String query = uriObject.getEncodedQuery();
            if (query != null && !"".equals(query)) {
                // The raw encoded query is split on '&' and '=' before decoding, so an encoded %26
                // or %3D inside a value does not break it apart.
                String[] parameters = query.split("&");
                for (String parameter : parameters) {
                    String[] kv = parameter.split("=");

                    String k = kv[0];
                    String v = "";
                    // This rejoins every piece after the first '=': "a=b=c" gives key "a" and
                    // value "b=c". Java's split drops trailing empty pieces, so "a=" gives value
                    // "".
                    for (int i = 1; i < kv.length; i++) {
                        if (i != 1) {
                            v += "=";
                        }
                        v += kv[i];
                    }

                    MLog.d(TAG, k + " : " + v);
                    try {
                        // A repeated key keeps its last value. If decoding fails, error markers
                        // are added and the remaining parameters are skipped, but entries already
                        // added stay in the map.
                        queryData.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        queryData.put("error", "20003");
                        queryData.put("status", "error");
                        break;
                    }
                }
            }

            // A final copy, so the anonymous callback can capture it.
            final String callbackId = id;

            // NativeAPI callback
            NativeAPIImpl.INativeAPIImplCallback callback = new NativeAPIImpl.INativeAPIImplCallback() {
                @Override
                public void onComplete(String statusCode, JSONObject resultData) {
                    // The id and status are quoted as JSON strings, and a null id becomes the
                    // string "null". resultData goes in as a raw JSON object literal, for example
                    // respondToWeb("42", "200", {"ok":true}).
                    String url = "javascript:respondToWeb(" + JSONObject.quote(String.valueOf(callbackId)) + ", " + JSONObject.quote(String.valueOf(statusCode)) + ", " + resultData.toString() + ");";
                    MLog.d(TAG, "url: " + url);
                    webView.loadUrl(url);
                }

                @Override
                public void onException(Exception exception) {
                    JSONObject resultData = new JSONObject();
                    try {
                        // A null exception message is stored as the string "null".
                        resultData.put("error", String.valueOf(exception.getMessage()));
                    } catch (JSONException e) {
                        MLog.e(TAG, "Failed to create result data for 'JSON format error'");
                    }
                    // Every exception is reported to the page with status "500".
                    onComplete("500", resultData);
                }
            };

            try {
                // closeWebView sends no callback. It resets the manager with the parsed parameters
                // and closes the dialog. A method name that matches none of these branches is
                // consumed with no response at all.
                if ("closeWebView".equals(method)) {
                    // close RalnevanWeb dialog
                    RalnevanWebManager.resetRalnevanWeb(queryData);
                    ralnevanWebDialog.dismiss();
                    return true;
                } else if ("getCapabilities".equals(method)) {
                    NativeAPIImpl.getCapabilities(callback);
                } else if ("launchApp".equals(method)) {
                    NativeAPIImpl.launchApp(activity, queryData, callback);
                } else if ("canLaunchApp".equals(method)) {
                    NativeAPIImpl.canLaunchApp(activity, queryData, callback);
                } else if ("sendNotification".equals(method)) {
                    NativeAPIImpl.sendNotification(queryData, callback);
                } else if ("takePicture".equals(method)) {
                    NativeAPIImpl.takePicture(activity, callback);
                } else if ("openImagePicker".equals(method)) {
                    NativeAPIImpl.openImagePicker(activity, callback);
                } else if ("saveAuthCredential".equals(method)) {
                    NativeAPIImpl.saveAuthCredential(queryData, callback);
                } else if ("getFacebookUser".equals(method)) {
                    NativeAPIImpl.getFacebookUser(activity, callback);
                } else if ("purchaseCoin".equals(method)) {
                    PurchaseMobaCoin purchaseMobaCoin = new PurchaseMobaCoin(activity, queryData, callback);
                    purchaseMobaCoin.start();
                }

            } catch (JSONException e) {
                // Only these two checked exceptions are turned into a "500" response; any runtime
                // exception propagates to the WebView.
                callback.onException(e);

            } catch (PackageManager.NameNotFoundException e) {
                callback.onException(e);
            }
            // Returning true stops the WebView from trying to load the ngcore URL itself.
            return true;
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);

        // web view setting is finished
        init = true;
    }

    public void onBackKeyDown(WebView webView) {

        // Before the first page finishes, the back key is ignored here.
        if (init) {
            String url = "javascript:onBackKeyDown()";
            MLog.d(TAG, "url: " + url);
            webView.loadUrl(url);
            MLog.d(TAG, "onBackKeyDown: close and dismiss webDialog");
        }
    }

    @Override
    public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        MLog.i(TAG, "status code: " + errorCode);
        MLog.i(TAG, "error url: " + failingUrl);

        // Once a page has finished loading, errors are only logged.
        if (!init) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

            // codes below 100 are client-side (network) errors
            if (errorCode < 100) {
                alertDialog.setMessage(RalnevanResource.getResourceString("ralnevan_error_10002"));
            } else {
                alertDialog.setMessage(RalnevanResource.getResourceString("ralnevan_error_10001"));
            }
            alertDialog.setTitle("Error");
            // Cancelling the alert resets the manager with an empty map. The OK button instead
            // passes error "100005" with status "error".
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    HashMap<String, String> queryData = new HashMap<String, String>();
                    RalnevanWebManager.resetRalnevanWeb(queryData);
                    ralnevanWebDialog.dismiss();
                }
            });

            alertDialog.setNeutralButton(RalnevanResource.getResourceString("ralnevan_ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    HashMap<String, String> queryData = new HashMap<String, String>();
                    queryData.put("error", "100005");
                    queryData.put("status", "error");
                    RalnevanWebManager.resetRalnevanWeb(queryData);
                }
            });

            alertDialog.show();
            // The web dialog is closed right after the alert is shown. The alert is built on the
            // activity, so it stays on screen.
            ralnevanWebDialog.dismiss();
        }
    }

}
