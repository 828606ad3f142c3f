package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Services
 * 
 */
@PublicAPI
public final class Service {
    /**
     * The gravity of a button widget
     */
    @PublicAPI
    public static enum Gravity {
        /**
         * Top Left position
         */
        TOP_LEFT,
        /**
         * Top Right position
         */
        TOP_RIGHT,
        /**
         * Bottom Left position
         */
        BOTTOM_LEFT,
        /**
         * Bottom Right position
         */
        BOTTOM_RIGHT;
    }

    /**
     * Null until ServiceImpl's static initializer runs; if loading fails, every facade call below
     * throws NullPointerException.
     */
    private static IServiceImpl impl;

    private static final String TAG = Service.class.getSimpleName();

    static {
        loadImpl();
    }

    /**
     * Loading ServiceImpl by name runs its static block, which calls setServiceImpl; only the name
     * string ties the two classes together, so renaming either breaks the lookup.
     */
    static void loadImpl() {
        try {
            Class.forName("com.ralnevan.global.android.social.common.ServiceImpl");
        } catch (ClassNotFoundException e) {
            // A missing class is only logged, leaving impl null rather than failing class
            // initialisation.
            MLog.e(TAG, "Not implemented", e);
        }
    }

    /**
     * Package-private so only the implementation in this package can install itself; a later call
     * replaces the earlier one.
     */
    static void setServiceImpl(IServiceImpl serviceImpl) {
        impl = serviceImpl;
    }

    /**
     * Execute Ralnevan Login
     * 
     * @param activity
     *            Activity where web view is to be showed. This is one argument
     *            where you must pass the current application activity. You may
     *            not pass an anonymous Android context instance in this argument,
     *            it has to be an Android Activity. If the activity passed is currently
     *            in the background, then this API call will fail, so you should only
     *            call this API when your application is the foreground activity.
     * @param callback
     *            Callback function to be executed after the login has completed (or cancelled)
     */
    public static void executeLogin(Activity activity,
            IExecuteLoginCallback callback) {
        impl.executeLogin(activity, callback);
    }

    /**
     * Execute Ralnevan Login. This API is just like {@link Service#executeLogin(Activity, IExecuteLoginCallback)}
     * only with additional parameters allowed to be sent to the login modal to customize some features of the
     * login modal.
     * 
     * @param activity
     *            Activity where web view is to be showed. This is one argument
     *            where you must pass the current application activity. You may
     *            not pass an anonymous Android context instance in this argument,
     *            it has to be an Android Activity. If the activity passed is currently
     *            in the background, then this API call will fail, so you should only
     *            call this API when your application is the foreground activity.
     * @param keys
     *            Defines which keys from the key-value pairs are to be passed to
     *            the login view.
     * @param values
     *            Defines the value for the corresponding keys at the same index with the
     *            keys list.
     * @param callback
     *            Callback function to be executed after the login has completed (or cancelled)
     */
    public static void executeLoginWithParams(Activity activity,
            List<String> keys, List<String> values,
            IExecuteLoginWithParamsCallback callback) {
        impl.executeLoginWithParams(activity, keys, values, callback);
    }

    /**
     * Execute Ralnevan Login. This API is just like {@link Service#executeLogin(Activity, IExecuteLoginCallback)}
     * only with additional parameters allowed to be sent to the login modal to customize some features of the
     * login modal.
     * 
     * @param activity
     *            Activity where web view is to be showed. This is one argument
     *            where you must pass the current application activity. You may
     *            not pass an anonymous Android context instance in this argument,
     *            it has to be an Android Activity. If the activity passed is currently
     *            in the background, then this API call will fail, so you should only
     *            call this API when your application is the foreground activity.
     * @param keyValues
     *            The key-value map (string-string hash map) of parameters to be
     *            passed to the login view.
     * @param callback
     *            Callback function to be executed after the login has completed (or cancelled)
     */
    public static void executeLoginWithParams(Activity activity,
            HashMap<String, String> keyValues,
            IExecuteLoginWithParamsCallback callback) {
        // Flattens the map into two parallel lists in the same iteration order, so keys.get(i)
        // always pairs with values.get(i); HashMap order is unspecified, so the order sent on is
        // arbitrary.
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();

        // A null map throws NullPointerException here; an empty map forwards two empty lists.
        Set<String> keySet = keyValues.keySet();
        Iterator<String> keyIterator = keySet.iterator();

        while (keyIterator.hasNext()) {
            String k = keyIterator.next();
            // Reads the value back through get, so a key mapped to null adds null to the values
            // list.
            String v = keyValues.get(k);
            keys.add(k);
            values.add(v);
        }

        executeLoginWithParams(activity, keys, values, callback);
    }

    /**
     * Execute Ralnevan Logout
     * 
     * @param activity
     *            Activity where web view is to be showed. This is one argument
     *            where you must pass the current application activity. You may
     *            not pass an anonymous Android context instance in this argument,
     *            it has to be an Android Activity. If the activity passed is currently
     *            in the background, then this API call will fail, so you should only
     *            call this API when your application is the foreground activity.
     * @param callback
     *            Callback function to be executed after the logout has completed (or failed)
     */
    public static void executeLogout(Activity activity,
            IExecuteLogoutCallback callback) {
        impl.executeLogout(activity, callback);
    }

    /**
     * Get Balance Button
     * 
     * This method passes a balance button view to the callback.
     * 
     * @param activity
     *            Activity to get the balance button
     * @param width
     *            Width of the button in pixels, limited to the screen width
     * @param height
     *            Height of the button in pixels, limited to the screen height
     * @param callback
     *            Callback function to be called after the balance button is
     *            created
     */
    public static void getBalanceButton(Activity activity, int width,
            int height, IGetBalanceButtonCallback callback) {
        impl.getBalanceButton(activity, width, height, callback);
    }

    /**
     * Get Current Balance Details
     * 
     * Gets the user's current balance and the currency details (name, icons),
     * and passes them over to the callback.
     * 
     * @param decimalPointHint
     *            Hint passed on to the balance details request
     * @param cb
     *            Callback to be executed after the API call completes
     */
    public static void getCurrentBalanceDetails(
            int decimalPointHint,
            IGetCurrentBalanceDetailsCallback cb) {
        impl.getCurrentBalanceDetails(decimalPointHint, cb);
    }

    /**
     * Open Bank Dialog
     * 
     * This method initializes a bank view and displays it immediately to the
     * user. This dialog allows the user to purchase items using Ralnevan Virtual
     * Currency.
     * 
     * @param activity
     *            Activity where web view is to be showed. This is one argument
     *            where you must pass the current application activity. You may
     *            not pass an anonymous Android context instance in this argument,
     *            it has to be an Android Activity. If the activity passed is currently
     *            in the background, then this API call will fail, so you should only
     *            call this API when your application is the foreground activity.
     */
    public static void openBankDialog(Activity activity,
            IOpenBankDialogCallback callback) {
        // Success is reported as soon as the dialog is asked to open, not when the user closes it
        // or completes a purchase.
        impl.openBankDialog(activity);
        // A null callback throws here after the dialog has already been requested.
        callback.onComplete(SimpleAPIStatus.success, null);
    }
    
    /**
     * Open Bank Dialog
     * 
     * This method initializes a bank view and displays it immediately to the
     * user. This dialog allows the user to purchase items using Ralnevan Virtual
     * Currency.
     * 
     * @param activity
     *            Activity where web view is to be showed. This is one argument
     *            where you must pass the current application activity. You may
     *            not pass an anonymous Android context instance in this argument,
     *            it has to be an Android Activity. If the activity passed is currently
     *            in the background, then this API call will fail, so you should only
     *            call this API when your application is the foreground activity.
     */
    public static void openBankDialog(Activity activity) {
        impl.openBankDialog(activity);
    }

    /**
     * Open User Profile Dialog (by Android User object)
     * 
     * This API takes in an Android User object and shows his profile.
     * 
     * @param activity
     *            Activity where web view is to be showed. This is one argument
     *            where you must pass the current application activity. You may
     *            not pass an anonymous Android context instance in this argument,
     *            it has to be an Android Activity. If the activity passed is currently
     *            in the background, then this API call will fail, so you should only
     *            call this API when your application is the foreground activity.
     * @param user
     *            A ralnevan user object
     */
    public static void openUserProfile(Activity activity, User user) {
        impl.openUserProfile(activity, user);
    }

    /**
     * Open User Profile Dialog (by Account ID)
     * 
     * This API takes in the ralnevan account ID and shows the profile of the user
     * with that ID
     * 
     * @param activity
     *            Activity where web view is to be showed. This is one argument
     *            where you must pass the current application activity. You may
     *            not pass an anonymous Android context instance in this argument,
     *            it has to be an Android Activity. If the activity passed is currently
     *            in the background, then this API call will fail, so you should only
     *            call this API when your application is the foreground activity.
     * @param accountId
     *            String ID of the user's account
     * @param cb
     *            Callback function to be executed after this API has been executed
     *            (closed or error)
     */
    public static void openUserProfile(Activity activity, String accountId,
            final IOpenUserProfileCallback cb) {
        // Looks up the user first and opens the profile only on success; any other status is
        // passed back as error with the lookup's Error.
        People.getUser(accountId, new People.IGetUserCallback() {

            @Override
            public void onComplete(SimpleAPIStatus status,
                    Error error, User user) {
                if (SimpleAPIStatus.success == status) {
                    // Refers to the captured activity parameter, which is effectively final.
                    openUserProfile(activity, user);
                    // Reports dismiss straight after requesting the profile, without waiting for
                    // the user to close it.
                    cb.onComplete(
                            IOpenUserProfileCallback.APIStatus.dismiss, null);
                } else {
                    cb.onComplete(IOpenUserProfileCallback.APIStatus.error,
                            error);
                }
            }
        });

    }

    /**
     * Show community UI
     * 
     * This api is used for those developers wishing to implement their own
     * community button/icon.
     * 
     * Calling this API will display a dialog that will allow the users visit
     * their Ralnevan Community account and its features.
     * 
     * @param activity
     *            Activity where web view is to be showed. This is one argument
     *            where you must pass the current application activity. You may
     *            not pass an anonymous Android context instance in this argument,
     *            it has to be an Android Activity. If the activity passed is currently
     *            in the background, then this API call will fail, so you should only
     *            call this API when your application is the foreground activity.
     * @param onComplete
     *            Callback function to be executed after this API has completed
     *            (success or error)
     */
    public static void showCommunityUI(Activity activity,
            IShowCommunityUICallback onComplete) {
        // Like openBankDialog, the callback always receives success right after the request,
        // whatever the UI does later.
        impl.showCommunityUI(activity);
        onComplete.onComplete(DismissableAPIStatus.success, null);
    }
    
    /**
     * Show community UI
     * 
     * This api is used for those developers wishing to implement their own
     * community button/icon.
     * 
     * Calling this API will display a dialog that will allow the users visit
     * their Ralnevan Community account and its features.
     * 
     * @param activity
     *            Activity where web view is to be showed. This is one argument
     *            where you must pass the current application activity. You may
     *            not pass an anonymous Android context instance in this argument,
     *            it has to be an Android Activity. If the activity passed is currently
     *            in the background, then this API call will fail, so you should only
     *            call this API when your application is the foreground activity.
     */
    public static void showCommunityUI(Activity activity) {
        impl.showCommunityUI(activity);
    }

    /**
     * Show Balance Button
     * 
     * Creates, initializes, and displays a balance button widget at (x,y)
     * coordinate of your ralnevan application screen
     * 
     * @param activity
     *            Activity where the button is to be shown
     * @param x
     *            Horizontal position where the balance button will be placed
     * @param y
     *            Vertical position where the balance button will be placed
     * @param width
     *            Width of the balance button in pixels
     * @param height
     *            Height of the balance button in pixels
     * @param callback
     *            Callback function to be executed after this API call has
     *            executed
     */
    public static void showBalanceButton(Activity activity, int x, int y,
            int width, int height, IShowBalanceButtonCallback callback) {
        impl.showBalanceButton(activity, x, y, width, height, callback);
    }

    /**
     * Hide Balance Button
     * 
     * @param activity
     *            This activity determines which Balance Button to hide. Balance
     *            buttons are specific to the instance. Therefore if your
     *            balance button is inside the user profile activity for
     *            example, the activity passed here must also be the user
     *            profile activity.
     */
    public static void hideBalanceButton(Activity activity) {
        impl.hideBalanceButton(activity);
    }

    /**
     * Show Community Button
     * 
     * Creates, initializes, and displays a community button at the specified <code>gravity</code>
     * across your Activity.
     * 
     * @param activity
     *            Activity where the button is to be shown. This is one argument
     *            where you must pass the current application activity. You may
     *            not pass an anonymous Android context instance in this argument,
     *            it has to be an Android Activity. If the activity passed is currently
     *            in the background, then this API call will fail, so you should only
     *            call this API when your application is the foreground activity.
     * @param gravity
     *            The gravity of where the button will be anchored in your screen
     * @param theme
     *            this determines whether you want a black or white button icon (can only take
     *            'white' or 'black' as the value
     */
    public static void showCommunityButton(Activity activity, Gravity gravity,
            String theme) {
        impl.showCommunityButton(activity, gravity, theme);
    }

    /**
     * Hide Community Button
     * 
     * @param activity
     *            This activity determines which Community Button to hide.
     *            Community buttons are specific to the instance. Therefore if
     *            your balance button is inside the user profile activity for
     *            example, the activity passed here must also be the user
     *            profile activity.
     */
    public static void hideCommunityButton(Activity activity) {
        impl.hideCommunityButton(activity);
    }

    /**
     * Show Promotions
     * 
     * API for promotions management within the application.
     * 
     * @param activity
     *            Activity where web view is to be showed. This is one argument
     *            where you must pass the current application activity. You may
     *            not pass an anonymous Android context instance in this argument,
     *            it has to be an Android Activity. If the activity passed is currently
     *            in the background, then this API call will fail, so you should only
     *            call this API when your application is the foreground activity.
     * @param keys
     *            Application defined keys defined for the promocallback for
     *            this promotion to accept (e.g. Showing particular promotion
     *            GUI)
     * @param values
     *            Values for the corresponding defined key above
     * @param onComplete
     *            Callback function to be executed after this API call has
     *            executed
     */
    public static void showPromotions(Activity activity, List<String> keys,
            List<String> values, IShowPromotionsCallback onComplete) {
        impl.showPromotions(activity, keys, values, onComplete);
    }


    /*
     * ---------------------- Callback interfaces ----------------------------
     */

    /**
     * Execute Ralnevan Login Callback
     * 
     */
    @PublicAPI
    public interface IExecuteLoginCallback {
        /**
         * 
         * @param status
         *            Possible values: error, cancel, or success
         * @param error
         *            Only applicable if execution is unsuccessful
         */
        void onComplete(CancelableAPIStatus status, Error error);
    }

    /**
     * Execute Ralnevan Login with Params Callback
     * 
     */
    @PublicAPI
    public interface IExecuteLoginWithParamsCallback {
        /**
         * 
         * @param status
         *            Possible values: error, cancel, or success
         * @param error
         *            Only applicable if execution is unsuccessful
         */
        void onComplete(CancelableAPIStatus status, Error error);
    }

    /**
     * Execute Ralnevan Logout Callback
     * 
     */
    @PublicAPI
    public interface IExecuteLogoutCallback {
        /**
         * 
         * @param status
         *            Possible values: success or error
         * @param error
         *            Only applicable if execution is unsuccessful
         */
        void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Get Current Balance Details Callback
     * 
     */
    @PublicAPI
    public interface IGetCurrentBalanceDetailsCallback {
        /**
         * 
         * @param status
         *            Possible values: success or error
         * @param error
         *            Only applicable if execution is unsuccessful
         */
        void onComplete(SimpleAPIStatus status, Error error, int nCurrency,
                String currencyName, String currencyIconUrl,
                String currencyIconUrl2x);
    }

    /**
     * Get Balance Button Callback
     * 
     */
    @PublicAPI
    public interface IGetBalanceButtonCallback {
        /**
         * 
         * @param status
         *            Possible values: success or error
         * @param error
         *            Only applicable if execution is unsuccessful
         */
        void onComplete(SimpleAPIStatus status, Error error,
                BalanceButton button);
    }

    /**
     * Show Balance Button Callback
     * 
     */
    @PublicAPI
    public interface IShowBalanceButtonCallback {
        /**
         * 
         * @param status
         *            Possible values: success or error
         * @param error
         *            Only applicable if execution is unsuccessful
         */
        void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Open Bank Dialog Callback
     * 
     */
    @PublicAPI
    public interface IOpenBankDialogCallback {
        /**
         * 
         * @param status
         *            Possible values: success or error
         * @param error
         *            Only applicable if execution is unsuccessful
         */
        void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Open User Profile Callback
     * 
     */
    @PublicAPI
    public interface IOpenUserProfileCallback {
        /**
         * Show User Profile statuses enum
         * 
         */
        public static enum APIStatus {
            /**
             * Open User Profile completed dialog
             */
            dismiss,

            /**
             * Open User Profile encountered an error
             */
            error;
        }

        /**
         * 
         * @param status
         *            Possible values: dismiss or error
         * @param error
         *            Only applicable if execution is unsuccessful
         */
        void onComplete(APIStatus status, Error error);
    }

    /**
     * Show Community UI Callback
     * 
     */
    @PublicAPI
    public interface IShowCommunityUICallback {
        /**
         * 
         * @param status
         *            Possible values: dismiss, success or error
         * @param error
         *            Only applicable if execution is unsuccessful
         */
        void onComplete(DismissableAPIStatus status, Error error);
    }

    /**
     * Open Friend Picker Callback
     * 
     */
    @PublicAPI
    public interface IOpenFriendPickerCallback {
        /**
         * 
         * @param status
         *            Possible values: dismiss, success or error
         * @param error
         *            Only applicable if execution is unsuccessful
         * @param selected
         *            The picked users who have the app
         * @param invited
         *            The picked users who were sent an invitation
         */
        void onComplete(DismissableAPIStatus status, Error error, List<User> selected, List<User> invited);
    }

    /**
     * Show Promotions Callback
     * 
     */
    
    @PrivateAPI
    public interface IShowPromotionsCallback {
        /**
         * 
         * @param status
         *            Possible values: dismiss, success or error
         * @param error
         *            Only applicable if execution is unsuccessful
         */
        void onComplete(DismissableAPIStatus status, Error error);
    }
}
