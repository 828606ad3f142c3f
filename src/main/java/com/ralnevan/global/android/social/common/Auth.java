/*
 * Static façade for authorization calls, covering token authorization and user upgrade, each
 * forwarded to an IAuthImpl. Loading this class loads AuthImpl by name, and AuthImpl's static
 * block installs its instance through setAuthImpl. If AuthImpl cannot be found the error is only
 * logged and impl stays null. The class also declares callback interfaces for these calls and for
 * related Facebook guest-user calls.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;

import java.util.List;

@PublicAPI
public final class Auth {

    private static final String TAG = Auth.class.getSimpleName();

    private static IAuthImpl impl;

    static {
        loadImpl();
    }

    static void loadImpl(){
        try {
            // Class.forName initializes AuthImpl, and its static block is what sets impl.
            Class.forName("com.ralnevan.global.android.social.common.AuthImpl");
        } catch (ClassNotFoundException e) {
            MLog.e(TAG, "Not implemented", e);
        }
    }

    static void setAuthImpl(IAuthImpl authImpl){
        impl = authImpl;
    }

    public static void authorizeToken(String request, IAuthorizeTokenCallback onComplete){
        impl.authorizeToken(request, onComplete);
    }

    public static void executeUserUpgrade(Activity activity, IExecuteUserUpgradeCallback onComplete){
        impl.executeUserUpgrade(activity, onComplete);
    }

    /**
     * keys and values are parallel lists that AuthImpl pairs by index, so values needs at least as
     * many entries as keys.
     */
    public static void executeUserUpgradeWithParams(Activity activity, List<String> keys, List<String> values, IExecuteUserUpgradeWithParamsCallback onComplete){
        impl.executeUserUpgradeWithParams(activity, keys, values, onComplete);
    }

    @PublicAPI
    public interface IAuthorizeTokenCallback{
        /**
         * verifier is null when AuthImpl fails before the request is sent.
         */
        void onComplete(SimpleAPIStatus status, Error error, String verifier);
    }

    @PublicAPI
    public interface IExecuteUserUpgradeCallback{
        /**
         * status is cancel, with a null error, when the web flow is dismissed.
         */
        void onComplete(CancelableAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface IExecuteUserUpgradeWithParamsCallback{
        void onComplete(CancelableAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface IGetFacebookUserDetailsCallback{
        void onComplete(SimpleAPIStatus status, Error error, org.json.JSONObject details);
    }

    @PrivateAPI
    public interface IGetFacebookUserDetailStatusCallback{
        void onComplete(com.ralnevan.global.android.Ralnevan.__private.RalnevanFacebookGuestUserStatus status, Error error, org.json.JSONObject details);
    }

    @PrivateAPI
    public interface IUpgradeGuestUserWithFacebookCallback{
        void onComplete(SimpleAPIStatus status, Error error);
    }
}
