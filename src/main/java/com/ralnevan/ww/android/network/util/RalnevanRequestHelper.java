package com.ralnevan.ww.android.network.util;

/** Ralnevan request paths helper.  */
public class RalnevanRequestHelper {
    /**
     * Passed as the secure flag by getBankUrl; nothing in this class reassigns it.
     */
    private static Boolean bankIsSecure = true;
    //URL PATHS
    private static final String LOGIN_PATH = "session";
    private static final String AUTH_PATH = "oauth/authorize";
    private static final String APP_DATA_PATH = "opensocial/appdata/@me/@self/@app";

    private static final String GET_CURRENTUSER_PATH = "opensocial/people/@me/@self";
    private static final String BLACKLIST_CHECKBLACKLIST_PATH = "opensocial/blacklist/@userId/@all";
    private static final String BLACKLIST_ISBLOCKEDUSER_PATH = "opensocial/blacklist/@userId/@all/@targetUserId";
    private static final String GET_FRIENDS_SCORES_LIST_PATH = "opensocial/leaderboards/@app/@leaderboardId/@me/@friends";
    private static final String SEND_FRIEND_INVITE_TO_EMAIL_PATH = "invitations";
    private static final String GET_TOP_SCORES_LIST_PATH = "opensocial/leaderboards/@app/@leaderboardId/@me/@all";
    private static final String CHECK_PROFANITY_PATH ="opensocial/ngword";
    private static final String REMOTE_NOTIFICATION_PATH = "opensocial/remote_notification";
    private static final String UPDATE_CURRENT_USER_SCORE_PATH = "opensocial/leaderboards/@app/@leaderboardId/@me/@self";
    private static final String DELETE_CURRENT_USE_SCORE_PATH = "opensocial/leaderboards/@app/@leaderboardId/@me/@self";
    private static final String FORGOT_PASSWORD = "users/reset_password";
    private static final String GET_ALL_LEADERBOARDS_PATH ="opensocial/leaderboards/@app";
    private static final String GET_LEADERBOARDS_PATH = "opensocial/leaderboards/@app/@leaderboardIds";
    private static final String AVATARS = "badges";
    private static final String GET_USER_PATH = "opensocial/people/@userId/@self";
    private static final String GET_LEADERBOARD_PATH = "opensocial/leaderboards/@app/@leaderboardId";
    private static final String GET_FRIEND_PATH = "opensocial/people/@userId/@friends";
    private static final String GET_SCORE_PATH = "opensocial/leaderboards/@app/@leaderboardId/@userId/@self";
    /**
     * Scheme placed at the start of every URL built here.
     */
    public static final String m_https="https";
    private static final String GAMES = "games";
    private static final String USERS = "users";
    private static final String AB_APPLICATION_VARIANTS_PATH = "ab/application_variants";
    private static final String AB_SERVICE_VARIANTS_PATH = "ab/service_variants";
    private static final String DEVICE_ACCOUNTS_PATH = "users/device_accounts/@deviceId";

    //URL
    private static String replaceUserIdParameters(String requestUrl, String userId){
        // Literal, not regex, replacement of every @userId in the whole URL, host and app key
        // included; a null userId makes String.replace throw NullPointerException.
        return requestUrl.replace("@userId",userId);
    }

    public static String getForgotPassword(String bootServer, String appKey){
        return generateBootServerUrl(false,bootServer,appKey,FORGOT_PASSWORD);
        }

    public static String getLoginRequestUrl(String bootServer, String appKey) {
        return generateBootServerUrl(false,bootServer,appKey,LOGIN_PATH);
    }

    public static String getUpdateUserUrl(String bootServer, String appKey){
        // The literal "users" equals USERS, so this yields the same URL as getRegistrationUrl.
        return generateBootServerUrl(true, bootServer, appKey, "users");
    }

    public static String getUserUpdatesUrl(String bootServer, String appKey){
        return generateBootServerUrl(true, bootServer, appKey, "user_updates");
    }

    public static String getCPIUrl(String bootServer, String appKey){
        return generateBootServerUrl(true, bootServer, appKey, "cpi");
    }
    public static String getCPIProductsUrl(String bootServer, String appKey){
        return generateBootServerUrl(true, bootServer, appKey, "cpi/products");
    }
    public static String getCPIClickUrl(String bootServer, String appKey){
        return generateBootServerUrl(true, bootServer, appKey, "cpi/click");
    }

    public static String getSecureUrl(String bootServer, String appKey){
        return generateBootServerUrl(true, bootServer, appKey, "");
        }
    public static String getUrl(String bootServer, String appKey){
        return generateBootServerUrl(false, bootServer, appKey, "");
        }
    public static String getRegistrationUrl(String bootServer, String appKey) {
        return generateBootServerUrl(false,bootServer,appKey,USERS);
    }

    public static String getGetCurrentUserRequestUrl(String bootServer, String appKey){
        return generateBootServerUrl(false,bootServer,appKey,GET_CURRENTUSER_PATH);
    }
    public static String getGetUserRequestUrl(String bootServer, String appKey, String userId){
        return replaceUserIdParameters(generateBootServerUrl(false,bootServer,appKey,GET_USER_PATH),userId);
    }

    public static String getGetFriendsRequestUrl(String bootServer, String appKey, String userId){
        return replaceUserIdParameters(generateBootServerUrl(false,bootServer,appKey,GET_FRIEND_PATH),userId);
    }
    public static String getSendFriendInviteToEmailRequestUrl(String bootServer, String appKey){
        return generateBootServerUrl(false,bootServer,appKey,SEND_FRIEND_INVITE_TO_EMAIL_PATH);
    }

    public static String getAuthRequestUrl(String bootServer, String appKey) {
        return generateBootServerUrl(false,bootServer,appKey,AUTH_PATH);
    }

    public static String getCheckBlacklistRequestUrl(String bootServer, String appKey, String userId){
        return replaceUserIdParameters(generateBootServerUrl(false,bootServer,appKey,BLACKLIST_CHECKBLACKLIST_PATH),userId);
    }

    public static String getIsBlockedUserRequestUrl(String bootServer, String appKey, String userId){
        // Only @userId is filled in; the @targetUserId segment contains no "@userId" text and is
        // left as it is.
        return replaceUserIdParameters(generateBootServerUrl(false,bootServer,appKey,BLACKLIST_ISBLOCKEDUSER_PATH),userId);
    }

    public static String getCheckProfanityRequestUrl(String bootServer, String appKey){
        return generateBootServerUrl(false, bootServer, appKey, CHECK_PROFANITY_PATH);
    }

    public static String getAppDataRequestUrl(String bootServer, String appKey) {
        return generateBootServerUrl(false, bootServer, appKey, APP_DATA_PATH);
    }

    public static String getValidateGamerTagRequestUrl(String bootServer, String appKey) {
            return generateBootServerUrl(true, bootServer, appKey, USERS +"/validate");
    }

    public static String getAvatarsRequestUrl(String bootServer, String appKey) {
        return generateBootServerUrl(false, bootServer, appKey, AVATARS);
    }

    public static String getBankUrl(String bootServer, String appKey){
        // The Boolean field is unboxed into the boolean parameter.
        return generateBootServerUrl(bankIsSecure, bootServer, appKey, "");
    }

    public static String getGamesUrl(String bootServer, String appKey){
        return generateBootServerUrl(false, bootServer, appKey, GAMES);
    }

    public static String getRemoteNotificationUrl(String bootServer, String appKey) {
        return generateBootServerUrl(false,bootServer,appKey,REMOTE_NOTIFICATION_PATH);
    }

    public static String getRemoteNotificationDeviceTokenUrl(String bootServer, String appKey) {
        // Yields the path opensocial/remote_notification/@me/@self/@app, with those segments left
        // literal.
        return generateBootServerUrl(false,bootServer,appKey,REMOTE_NOTIFICATION_PATH + "/@me/@self/@app");
    }

    private static String replaceLeaderboardIdParameters(String requestUrl, String leaderboardId){
        // Replaces every occurrence in the whole URL; on a path holding @leaderboardIds it would
        // leave the trailing s, so id 7 would give .../7s.
        return requestUrl.replace("@leaderboardId", leaderboardId);
    }
    private static String replaceLeaderboardIdsParameters(String requestUrl, String leaderboardIds){
        // Needed for GET_LEADERBOARDS_PATH, where the plural placeholder must be replaced whole;
        // ids "1,2" give .../leaderboards/@app/1,2.
        return requestUrl.replace("@leaderboardIds", leaderboardIds);
    }

    public static String getLeaderboardRequestUrl(String bootServer, String appKey, String leaderboardId) {
        return replaceLeaderboardIdParameters(generateBootServerUrl(true, bootServer, appKey, GET_LEADERBOARD_PATH), leaderboardId);
    }

    public static String getLeaderboardsRequestUrl(String bootServer, String appKey, String leaderboardIds) {
        return replaceLeaderboardIdsParameters(generateBootServerUrl(true, bootServer, appKey, GET_LEADERBOARDS_PATH), leaderboardIds);
    }

    public static String getAllLeaderboardsRequestUrl(String bootServer, String appKey) {
        return generateBootServerUrl(true, bootServer, appKey, GET_ALL_LEADERBOARDS_PATH);
    }

    public static String getABApplicationVariantsRequestUrl(String bootServer, String appKey) {
        return generateBootServerUrl(true, bootServer, appKey, AB_APPLICATION_VARIANTS_PATH);
    }

    public static String getABServiceVariantsRequestUrl(String bootServer, String appKey) {
        return generateBootServerUrl(true, bootServer, appKey, AB_SERVICE_VARIANTS_PATH);
    }

    public static String getDeviceAccountsRequestUrl(String bootServer, String appKey, String deviceId) {
        // Unlike the other getters, the substitution runs on the path before the URL is built, so
        // the host and app key are not searched for @deviceId.
        return generateBootServerUrl(true, bootServer, appKey, DEVICE_ACCOUNTS_PATH.replace("@deviceId",deviceId));
    }

    public static String getTopScoresListRequestUrl(String bootServer, String appKey, String leaderboardId) {
        return replaceLeaderboardIdParameters(generateBootServerUrl(true,bootServer,appKey,GET_TOP_SCORES_LIST_PATH),leaderboardId);
    }

    public static String getFriendsScoresListRequestUrl(String bootServer, String appKey, String leaderboardId) {
        return replaceLeaderboardIdParameters(generateBootServerUrl(true,bootServer,appKey,GET_FRIENDS_SCORES_LIST_PATH),leaderboardId);
    }

    public static String getScoreRequestUrl(String bootServer, String appKey, String leaderboardId, String userId) {
        // The leaderboard id is replaced first, then the user id; ids 7 and 42 give
        // .../opensocial/leaderboards/@app/7/42/@self.
        return replaceUserIdParameters(replaceLeaderboardIdParameters(generateBootServerUrl(true,bootServer,appKey,GET_SCORE_PATH),leaderboardId),userId);
    }

    public static String getUpdateCurrentUserScoreRequestUrl(String bootServer, String appKey, String leaderboardId) {
        // Resolves to the same URL as getDeleteCurrentUserScoreRequestUrl, since both paths are
        // identical.
        return replaceLeaderboardIdParameters(generateBootServerUrl(true,bootServer,appKey,UPDATE_CURRENT_USER_SCORE_PATH),leaderboardId);
    }

    public static String getDeleteCurrentUserScoreRequestUrl(String bootServer, String appKey, String leaderboardId) {
        return replaceLeaderboardIdParameters(generateBootServerUrl(true, bootServer, appKey, DELETE_CURRENT_USE_SCORE_PATH), leaderboardId);
    }

    public static String getSessionRequestUrl(String bootServer, String appKey) {
        // Same URL as getLoginRequestUrl, since LOGIN_PATH is also session.
        return generateBootServerUrl(true,bootServer,appKey,"session");
    }

    private static String getAppKeyPath(String appKey) {
        // The version segment /1/ is fixed; a null appKey becomes the text null through string
        // concatenation.
        return "/1/" + appKey + "/";
    }

    private static String generateBootServerUrl(boolean secure, String bootServer, String appKey, String path) {
        // The host is used as given, so one passed with a trailing slash produces a double slash
        // before 1.
        return m_https + "://" + bootServer + getAppKeyPath(appKey) + path;
    }
}
