/*
 * Implements the operations behind the Service facade. Most of them open a web view through
 * RalnevanWebManager with an Action and a string parameter map, then translate the web callback's
 * DismissableAPIStatus into the status type each Service callback expects. The static initializer
 * hands a new instance to Service.setServiceImpl, and Service loads this class by name to trigger
 * that. Balance and community buttons are shown and hidden on the activity's UI thread through
 * controller singletons that are created on the first show. The nested __private class chains a
 * reward-campaign lookup with a current-game lookup.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.common.Service.Gravity;
import com.ralnevan.global.android.social.common.Service.IExecuteLoginCallback;
import com.ralnevan.global.android.social.common.Service.IExecuteLoginWithParamsCallback;
import com.ralnevan.global.android.social.common.Service.IExecuteLogoutCallback;
import com.ralnevan.global.android.social.common.Service.IGetBalanceButtonCallback;
import com.ralnevan.global.android.social.common.Service.IGetCurrentBalanceDetailsCallback;
import com.ralnevan.global.android.social.common.Service.IShowBalanceButtonCallback;
import com.ralnevan.global.android.social.common.Service.IShowPromotionsCallback;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.us.android.data.RewardCampaignCode;
import com.ralnevan.ww.android.bank.ui.BalanceButtonController;
import com.ralnevan.ww.android.bank.ui.USBankActivity;
import com.ralnevan.ww.android.bank.ui.USBalanceButton;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.Reward;
import com.ralnevan.ww.android.social.ui.CommunityButtonController;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager.Action;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager.IOpenRalnevanWebCallback;

import java.util.HashMap;
import java.util.List;

@PrivateAPI
public final class ServiceImpl extends CommonAPIBase implements IServiceImpl {
    public static final int RESULT_CODE_SHOW_BANK_UI = 11000;
    final static int ON_FRIEND_PICKER_RESPONSE = 12000;

    static {
        // This registration is the only link between Service and this class, so Service's static
        // impl stays null until this class has been loaded.
        Service.setServiceImpl(new ServiceImpl());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnevan.global.android.social.common.IServiceImpl#executeLogin(android
     * .app.Activity,
     * com.ralnevan.global.android.social.common.Service.IExecuteLoginCallback)
     */
    @Override
    public void executeLogin(final Activity activity,
            final IExecuteLoginCallback onComplete) {

        // If Ralnevan is not initialized, the callback runs synchronously on the caller's thread
        // with RALNEVAN_NOT_INITIALIZED, and no web view is opened.
        if (!Ralnevan.isInitialized()) {
            onComplete.onComplete(CancelableAPIStatus.error, new Error(
                    ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }

        RalnevanWebManager.openRalnevanWeb(activity, Action.LOGIN, null,
                new IOpenRalnevanWebCallback() {

                    @Override
                    public void onComplete(DismissableAPIStatus status,
                            Error error, HashMap<String, String> returnValues) {

                        // Maps web statuses to login statuses. Dismiss means the view was closed
                        // and becomes cancel, error passes the web error along, and success
                        // carries no error. A status other than these three produces no callback.
                        if (status == DismissableAPIStatus.dismiss) {
                            onComplete.onComplete(CancelableAPIStatus.cancel,
                                    null);
                        } else if (status == DismissableAPIStatus.error) {
                            onComplete.onComplete(CancelableAPIStatus.error,
                                    error);
                        } else if (status == DismissableAPIStatus.success) {
                            onComplete
                                    .onComplete(CancelableAPIStatus.success, null);
                        }
                    }
                });
    }

    @Override
    public void executeLoginWithParams(Activity activity, List<String> keys,
            List<String> value, final IExecuteLoginWithParamsCallback onComplete) {

        if (!Ralnevan.isInitialized()) {
            onComplete.onComplete(CancelableAPIStatus.error, new Error(
                    ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }

        // The spinner stays on unless a LOGIN_TYPE key is present. For example, keys [LOGIN_TYPE,
        // x] set showSpinner to false.
        boolean showSpinner = true;
        HashMap<String, String> keyValues = new HashMap<String, String>();
        // Keys and values are paired by index, so the values list must be at least as long as
        // keys, or get throws IndexOutOfBoundsException. Extra values are ignored, and a repeated
        // key keeps the value from its last index.
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            if ("LOGIN_TYPE".equals(key)) {
                showSpinner = false;
            }
            keyValues.put(key, value.get(i));
        }

        RalnevanWebManager.openRalnevanWeb(activity, Action.LOGIN, keyValues,
                showSpinner, new IOpenRalnevanWebCallback() {

                    @Override
                    public void onComplete(DismissableAPIStatus status,
                            Error error, HashMap<String, String> returnValues) {

                        if (status == DismissableAPIStatus.dismiss) {
                            onComplete.onComplete(CancelableAPIStatus.cancel,
                                    null);
                        } else if (status == DismissableAPIStatus.error) {
                            onComplete.onComplete(CancelableAPIStatus.error,
                                    error);
                        } else if (status == DismissableAPIStatus.success) {
                            onComplete
                                    .onComplete(CancelableAPIStatus.success, null);
                        }
                    }
                });
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnevan.global.android.social.common.IServiceImpl#executeLogout(android
     * .app.Activity,
     * com.ralnevan.global.android.social.common.Service.IExecuteLogoutCallback)
     */
    @Override
    public void executeLogout(final Activity activity,
            final IExecuteLogoutCallback onComplete) {

        if (!Ralnevan.isInitialized()) {
            onComplete.onComplete(SimpleAPIStatus.error, new Error(
                    ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }

        RalnevanWebManager.openRalnevanWeb(activity, Action.LOGOUT, null,
                new IOpenRalnevanWebCallback() {

                    @Override
                    public void onComplete(DismissableAPIStatus status,
                            Error error, HashMap<String, String> returnValues) {

                        // Only error and success are mapped here. Unlike in login, a dismiss
                        // status reaches no callback when the logout view closes.
                        if (status == DismissableAPIStatus.error) {
                            onComplete.onComplete(SimpleAPIStatus.error, error);
                        } else if (status == DismissableAPIStatus.success) {
                            onComplete
                                    .onComplete(SimpleAPIStatus.success, null);
                        }
                    }
                });
    }

    @Override
    public void getCurrentBalanceDetails(int decimalPointHint,
            final IGetCurrentBalanceDetailsCallback callback) {

        // Adapts the Balance-layer callback to the Service-layer interface and passes every
        // argument through unchanged.
        Balance.IGetCurrentBalanceDetailsCallback realCallback = 
                new Balance.IGetCurrentBalanceDetailsCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, int nCurrency,
                    String currencyName, String currencyIconUrl, String currencyIconUrl2x) {
                callback.onComplete(status, error, nCurrency, currencyName, currencyIconUrl,
                        currencyIconUrl2x);
                
            }
        };
        Balance.getCurrentBalanceDetails(decimalPointHint, realCallback);
    }

    @Override
    public void showCommunityUI(Activity activity) {

        // The web result is ignored. Service's overload that takes a callback reports success as
        // soon as this call returns, not when the view closes.
        RalnevanWebManager.openRalnevanWeb(activity, Action.COMMUNITY, null,
                new IOpenRalnevanWebCallback() {

                    @Override
                    public void onComplete(DismissableAPIStatus status,
                            Error error, HashMap<String, String> returnValues) {
                        // DO nothing
                    }
                });
    }

    @Override
    public void openUserProfile(Activity activity, User user) {

        // Without a user, the map stays empty and PROFILE opens with no userId. With a user, its
        // id is sent under the key userId.
        HashMap<String, String> param = new HashMap<String, String>();
        if (user != null) {
            param.put("userId", user.getId());
        }

        RalnevanWebManager.openRalnevanWeb(activity, Action.PROFILE, param,
                new IOpenRalnevanWebCallback() {

                    @Override
                    public void onComplete(DismissableAPIStatus status,
                            Error error, HashMap<String, String> returnValues) {
                        // DO nothing

                    }
                });

    }

    @Override
    public void openBankDialog(Activity activity) {

        // The handler ignores both dismiss and error. The only outcome callers see comes from
        // Service, which reports success once this method returns.
        USBankActivity.startActivity(activity, null,
                new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {

                    @Override
                    public void onDismiss() {
                        // DO nothing
                    }

                    @Override
                    public void onError(Error reason) {
                    }
                });

    }
    
    @Override
    public void hideBalanceButton(final Activity activity) {

        // The controller is touched only on the UI thread. If no controller was ever created, this
        // has no effect, so calling hide before any show does nothing.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (BalanceButtonController.isInitialized()) {
                    BalanceButtonController.getInstance().hideButton();
                }
            };
        });
    }

    @Override
    public void showBalanceButton(final Activity activity, final int x,
            final int y, final int width, final int height,
            IShowBalanceButtonCallback onComplete) {

        // getBalanceButton calls back synchronously. Only a successful build posts the show to the
        // UI thread.
        getBalanceButton(activity, width, height, new IGetBalanceButtonCallback() {

            @Override
            public void onComplete(SimpleAPIStatus status, Error error,
                    final BalanceButton button) {
                if (status == SimpleAPIStatus.success) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The controller is created from the first activity that shows a
                            // balance button, and later shows reuse that same instance.
                            if (!BalanceButtonController.isInitialized()) {
                                BalanceButtonController
                                        .createInstance(activity);
                            }
                            BalanceButtonController.getInstance().showButton(
                                    activity, x, y, button);
                        };
                    });
                }
                // The caller hears the build status right away, which can be before the posted
                // runnable has put the button on screen.
                onComplete.onComplete(status, error);
            }
        });

    }

    @Override
    public void hideCommunityButton(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (CommunityButtonController.isInitialized()) {
                    CommunityButtonController.getInstance().hideButton();
                }

            };
        });

    }

    @Override
    public void showCommunityButton(final Activity activity,
            final Gravity gravity, String theme) {
        // Same lazy-controller pattern as the balance button. Unlike showBalanceButton, there is
        // no token check and no callback.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!CommunityButtonController.isInitialized()) {
                    CommunityButtonController.createInstance(activity);
                }

                CommunityButtonController.getInstance().showButton(activity,
                        gravity, theme);
            };
        });
    }

    @Override
    public void getBalanceButton(Activity activity, int width,
            int height, IGetBalanceButtonCallback onComplete) {

        // Reads the current display size in pixels, which bounds the requested button size.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Clamp the requested size to the screen
        int validWidth = Math.min(metrics.widthPixels, Math.max(0, width));

        // For example, a height of -5 becomes 0, and a height of 5000 on a 1920-pixel-tall screen
        // becomes 1920.
        int validHeight = Math.min(metrics.heightPixels, Math.max(0, height));

        Credentials credentials = Credentials.getInstance(RalnevanImpl
                .getInstance().getApplicationContext());
        String token = credentials.getOAuth2Token();
        // A null or empty OAuth2 token yields UNAUTHORIZED and a null button, and no view is
        // created.
        if (token == null || "".equals(token)) {
            onComplete.onComplete(SimpleAPIStatus.error, new Error(
                    ErrorMap.UNAUTHORIZED), null);

        } else {
            // The button is built on the calling thread and handed back synchronously. Callers
            // that attach it must do so on the UI thread.
            USBalanceButton button = new USBalanceButton(activity);
            button.initialize(validWidth, validHeight);
            onComplete.onComplete(SimpleAPIStatus.success, null, button);
        }
    }

    @Override
    public void showPromotions(Activity activity, List<String> names,
            List<String> values, final IShowPromotionsCallback onComplete) {


        // If Ralnevan is not initialized, the callback runs synchronously with error status, and
        // no web view is opened.
        if (!Ralnevan.isInitialized()) {
            onComplete.onComplete(DismissableAPIStatus.error, new Error(
                    ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        // Uses the same index pairing as login parameters: a values list shorter than names
        // throws, and a repeated name keeps its last value.
        for (int i = 0; i < names.size(); i++) {
            String key = names.get(i);
            params.put(key, values.get(i));
        }

        // The false argument keeps the spinner off for promotions, whatever the parameters are.
        RalnevanWebManager.openRalnevanWeb(activity, Action.PROMOTIONS, params,
                false, new IOpenRalnevanWebCallback() {
                    @Override
                    public void onComplete(DismissableAPIStatus status,
                            Error error, HashMap<String, String> returnValues) {
                        // Non-error statuses such as dismiss or success are passed on unchanged,
                        // but always with a null error.
                        if (status == DismissableAPIStatus.error) {
                            onComplete.onComplete(status, error);
                        } else {
                            onComplete.onComplete(status, null);
                        }
                    }
                });
    }

    @PrivateAPI
    public static class __private extends CommonAPIBase.__private {
        @PrivateAPI
        public interface IGetCampaignCodeAndGameForChannelCallback {
            /**
             * When a matching code is found, campaignId and campaignCode are always set, even if
             * the game lookup fails. In the other failure paths, all three are null.
             */
            void onComplete(SimpleAPIStatus status, Error error, String campaignId, RewardCampaignCode campaignCode, Game game);
        }

        /**
         * Finds the first active reward campaign holding a code for the channel (e.g. "facebook"),
         * then reads the current game; the callback gets the campaign id, that code and the game.
         */
        public static void getCampaignCodeAndGameForChannel(final String channel, final IGetCampaignCodeAndGameForChannelCallback callback) {
            Reward.getActiveCampaigns(new Reward.IGetActiveCampaignsCallback() {
                @Override
                public void onComplete(SimpleAPIStatus status, Error error, List<RewardCampaign> campaigns) {
                    // If the campaign lookup fails, its error is forwarded with status error and
                    // no data.
                    if (status != SimpleAPIStatus.success) {
                        callback.onComplete(SimpleAPIStatus.error, error, null, null, null);
                        return;
                    }
                    // Campaigns and their codes are scanned in list order, and the first code
                    // whose channel equals the argument wins. Because the argument is the receiver
                    // of equals, a null channel throws, while a null code channel simply does not
                    // match.
                    for (final RewardCampaign campaign : campaigns) {
                        for (final RewardCampaignCode code : campaign.getCodes()) {
                            if (channel.equals(code.getChannel())) {
                                Games.getCurrentGame(new Games.IGetCurrentGameCallback() {
                                    @Override
                                    public void onComplete(SimpleAPIStatus status, Error error, Game game) {
                                        // The status and error come from the game lookup, so
                                        // success here means both lookups succeeded.
                                        callback.onComplete(status, error, campaign.getId(), code, game);
                                    }
                                });
                                // Returning stops the scan, so at most one game lookup and one
                                // callback happen.
                                return;
                            }
                        }
                    }
                    // This is reached when no campaign has a code for the channel, which includes
                    // an empty campaign list.
                    callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.NO_ACTIVE_CAMPAIGNS), null, null, null);
                }
            });
        }
    }
}
