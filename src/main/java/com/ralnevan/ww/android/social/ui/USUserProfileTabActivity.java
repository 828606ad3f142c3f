/*
 * Opens a user's profile in a web view drawer and routes the outcome to the caller's response
 * handler. showWebView picks the start page from the caller's value, or by default from whether
 * the user is the current one and whether their grade is below registered. It then builds JSON
 * experience options and registers a completion callback under a random correlation key. Finally
 * it launches the web view with that same key, so the result broadcast reaches this callback.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;

import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewConfig;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewSitemap;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.us.android.data.MBUUser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class USUserProfileTabActivity {
    public static final String RESULT_EXTRA_BMP = "RESULT_EXTRA_BMP";
    public static final String RESULT_EXTRA_URL = "RESULT_EXTRA_URL";

    private static final String TAG = USUserProfileTabActivity.class.getName();
    private static final String className = TAG;

    public static void showWebView(
            Activity parentActivity,
            MBUUser user,
            boolean isCurrent,
            String pageToLoad,
            final IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler responseHandler)
    {
        // don't load empty string pages, default to UserProfile
        if (pageToLoad != null && pageToLoad.trim().length() < 1) {
            // A blank page such as "   " becomes null so that the defaults below apply. A null
            // page stays null.
            pageToLoad = null;
        }
        // launch generic display view
        Map<String,String> experienceOptions = new HashMap<String, String>();
        // A fresh key is made on each call, and the same string goes to both the listener setup
        // and the launch.
        String correlationKey = UUID.randomUUID().toString();
        if (isCurrent) {
            // default for current user is CurrentUserProfile
            if (user.getGrade() < User.__private.GRADE_REGISTERED_USER) {
                // user is guest
                if (pageToLoad == null) {
                    pageToLoad = RalnevanWebViewSitemap.EXPERIENCE_UPGRADE_GUEST;
                }
                // This option is added for guests even when the caller named a page; only the
                // default page depends on pageToLoad being null.
                experienceOptions.put("UPGRADE_EXPERIENCE", "upgradeChrome");
            }
            else {
                // user is full member
                if (pageToLoad == null) {
                    pageToLoad = RalnevanWebViewSitemap.EXPERIENCE_CURRENT_USER_PROFILE;
                }
            }
        }
        else {
            // default for other user is OtherUserProfile
            if (pageToLoad == null) {
                pageToLoad = RalnevanWebViewSitemap.EXPERIENCE_OTHER_USER_PROFILE;
            }
        }
        // userId is set in every branch, so the options always hold at least this key.
        experienceOptions.put("userId", user.getId());
        JSONObject options = null;
        try {
            options = new JSONObject();
            for (String key : experienceOptions.keySet()) {
                options.put(key, experienceOptions.get(key));
            }
        } catch (JSONException e) {
            // The JSONObject was created before the loop, so on failure the options passed on hold
            // whatever keys were added before the exception.
            MLog.e(className, "Error creating options json", e);
        }
        RalnevanWebViewActivity.setupBroadcastListenerWithCallback(correlationKey, new RalnevanWebViewActivity.IInvokeRalnevanWebViewCallback()
        {
            @Override
            public void onComplete(DismissableAPIStatus dismissableStatus, int errorCode, String errorMessage) {
                // Success and dismiss both reach onDismiss. Error wraps the code and message in a
                // ServerError. Other status values invoke nothing.
                switch (dismissableStatus) {
                    case success:
                        responseHandler.onDismiss();
                        break;
                    case error:
                        responseHandler.onError(new ServerError(errorCode, errorMessage));
                        break;
                    case dismiss:
                        responseHandler.onDismiss();
                        break;
                }
            }
        });

        // The callback was registered above, so it is in place before the web view starts. The
        // view opens as a drawer with an opaque background and closes on an outside touch.
        RalnevanWebViewActivity.invokeRalnevanWebView(
                parentActivity, 
                new RalnevanWebViewConfig()
                    .setStartExperience(pageToLoad)
                    .setPresentationMode(RalnevanWebViewExperience.PresentationMode.Drawer)
                    .setExperienceOptions(options)
                    .setTransparentBackground(false)
                    .setDismissOnTouchOutside(true),
                correlationKey, 
                null);
    }
}
