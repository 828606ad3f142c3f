/*
 * Relays a WebView's navigation, loading, error and HTTP-auth callbacks to the host adapter as
 * named custom events for the JS side. shouldOverrideUrlLoading decides for each URL whether the
 * WebView navigates itself, an event is raised instead, or an external ACTION_VIEW activity is
 * launched. The URL given to setLoadableURL is exempt from the "shouldload" event, and
 * setEnterStopLoading suppresses the next "pageload" event. onLoadResource blanks the page when a
 * file: resource falls outside the manifest root.
 */
package com.selvolix.gamejs.ui.widgets;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvolix.gamejs.Log;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.ui.JSWebViewAdapter;

import java.util.StringTokenizer;

public class UIWebViewClient extends WebViewClient {
    public static final String URL_COMMAND_PREFIX = "ngcore://";

    JSWebViewAdapter mHostAdapter;

    private String mLoadableURL = null;
    private boolean mEnterStopLoading = false;

    public UIWebViewClient(JSWebViewAdapter hostAdapter) {
        mHostAdapter = hostAdapter;
    }

    /**
     * Override so we can grab "url commands" and generate events that the JS library will grab
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
        Log.d("UIWebViewClient", "shouldOverrideUrlLoading: " + urlStr);

        // Returning true tells the WebView not to load the URL itself; only the sandbox branch and
        // the http(s) early return let it navigate.
        boolean retVal = true;
        if (urlStr.startsWith(URL_COMMAND_PREFIX)) {
            // strip off the prefix
            mHostAdapter.triggerCustomEventResponse("pageevent", "eventStream", urlStr
                    .substring(URL_COMMAND_PREFIX.length()));
        } else if (!urlStr.equalsIgnoreCase(mLoadableURL)
                && mHostAdapter.isEventResponseEnabled("shouldload")) {
            // Raised only when the URL differs, ignoring case, from mLoadableURL and the JS side
            // has enabled "shouldload"; the WebView itself does not load the URL in this branch.
            mHostAdapter.triggerCustomEventResponse("shouldload", "url", urlStr, "navigation",
                    "click");
        } else if (urlStr.startsWith("file://" + GameJSActivity.getSandboxRoot())){
            // resource is inside the sandbox, navigate in the webview
            retVal = false;
        } else {
            Uri urlURI = Uri.parse(urlStr); 
            String scheme = urlURI.getScheme();
            String host = urlURI.getHost();
            // Web links load inside the WebView unless their host is market.android.com; those and
            // any other scheme fall through to an external activity.
            if ((scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) &&
                    !host.equalsIgnoreCase("market.android.com")) {
                return false;
            }

            // If starting the activity throws, the stack trace is printed, no "externalLink" event
            // is sent, and the URL still counts as handled.
            try {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, urlURI);
                mHostAdapter.getContext().getActivity().startActivity(viewIntent);
                mHostAdapter.triggerCustomEventResponse("externalLink", "url", urlStr);
            }
            catch(Exception e) {
                e.printStackTrace();
            }           
        }
        return retVal;
    }

    /**
     * @param mLoadableURL the mLoadableURL to set
     */
    public void setLoadableURL(String mLoadableURL) {
        this.mLoadableURL = mLoadableURL;
    }

    /**
     * @param mEnterStopLoading the mEnterStopLoading to set
     */
    public void setEnterStopLoading(boolean mEnterStopLoading) {
        this.mEnterStopLoading = mEnterStopLoading;
    }

    /**
     * Joins the tokens split on the space character, so "a b  c" becomes "abc"; only spaces are
     * removed, not tabs or newlines.
     */
    public String removeSpaces(String strIn) {
        StringTokenizer st = new StringTokenizer(strIn, " ", false);
        String returnStr = "";
        while (st.hasMoreElements()) {
            returnStr += st.nextElement();
        }
        return returnStr;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("UIWebViewClient", "onPageFinished: " + url);
        super.onPageFinished(view, url);

        // One-shot flag: after setEnterStopLoading(true), the next page finish raises no
        // "pageload" event and clears the flag.
        if (mEnterStopLoading) {
            mEnterStopLoading = false;
        } else {
            mHostAdapter.triggerCustomEventResponse("pageload", "url", url, "canGoBack",
                    view.canGoBack() ? "true" : "false", "canGoForward",
                    view.canGoForward() ? "true" : "false", "width", view.getWidth());
        }

        // flush cookies
        CookieSyncManager.getInstance().sync();

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d("UIWebViewClient", "onPageStarted: " + url);
        mHostAdapter.triggerCustomEventResponse("startload", "url", url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        sendErrorEvent(errorCode, description);
    }

    public void sendErrorEvent(int errorCode, String description) {
        Log.d("UIWebViewClient", "onReceivedError" + errorCode + ":" + description);

        mHostAdapter.triggerCustomEventResponse("error", "code", errorCode, "description",
                description);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, final String host,
            final String realm) {
        Log.d("UIWebViewClient", "onReceivedHttpAuthRequest: " + host + ":" + realm);

        // Credentials stored for this host and realm answer the challenge directly; without them
        // the request is cancelled and JS receives "authchallenge" instead.
        String[] dbEntry = view.getHttpAuthUsernamePassword(host, realm);
        if (dbEntry == null) {
            Log.i("UIWebViewClient", "Http Auth is required");
            mHostAdapter
                    .triggerCustomEventResponse("authchallenge", "host", host, "realm", realm);
            // don't load the page
            handler.cancel();
        } else {
            String username = dbEntry[0];
            String password = dbEntry[1];
            handler.proceed(username, password);
        }
    }
    
    @Override
    public void onLoadResource(WebView view, String url) {
        // Checked for each resource the page loads; loadData replaces the whole page, not just the
        // rejected resource.
        if(!isSafePath(url)){
            Log.e("UIWebViewClient", "Attempt to load local resource outside of Sandbox. Reset content blank. url=" + url);
            view.loadData("<html></html>", "text/html", null);
        }
    }
    
    private boolean isSafePath(String url) {
        // uri won't care if url == ""
        Uri uri = Uri.parse(url);
        if(uri != null){
           if("file".equalsIgnoreCase(uri.getScheme())){
                for (String segment : uri.getPathSegments()) {
                    if (segment.equals(".") || segment.equals("..")) {
                        return false;                    
                    }
                }

                // This uses the manifest root, while shouldOverrideUrlLoading compares against
                // GameJSActivity.getSandboxRoot().
                String sandboxRoot = mHostAdapter.getContext().getManifestRoot();
                boolean isSafe = uri.getPath().startsWith(sandboxRoot);
                return isSafe;
            }
        }
        
        // URLs whose scheme is not file, including http(s), pass this check.
        return true;
    }
}
