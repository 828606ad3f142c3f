/*
 * Assembles the customer support page link. The signed-in user's id, nickname and email go into it
 * as query parameters, along with device, app and SDK details. Every value comes from
 * RalnevanImpl's shared state, and the user values fall back to empty strings when the session has
 * no user.
 */
package com.ralnevan.global.android.network;

import android.net.Uri;
import android.os.Build;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.util.Platform;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.Session;

public class SupportUrlBuilder {

    private static final String TAG = "SupportUrlBuilder";

    /**
     * Builds a {@link android.net.Uri} for customer support.
     *
     * @return Uri to customer support page.
     */
    public static Uri buildUrl() {
        // Empty defaults keep every parameter name in the query even when no user is available.
        String user_id = "";
        String gamertag = "";
        String email = "";
        String device_type = Build.MODEL;
        String device_os = "Android";
        // Device, app and SDK values are read unconditionally, so RalnevanImpl must already hold a
        // context and app config.
        String device_id = Platform.getAndroidId(RalnevanImpl.__private.getContext());
        String game = RalnevanImpl.__private.getAppConfig().getAppKey();
        String game_version = RalnevanImpl.__private.getAppConfig().getAppVersion();
        String sdk_version = RalnevanImpl.getInstance().getSDKVersion();

        /* Get user info from current session */
        Session session = RalnevanImpl.__private.getSession();
        MBUUser user = null;

        if (session != null && session.getUser() != null) {
            // Converts the session user to JSON and back into an MBUUser so its id, nickname and
            // email can be read.
            user = MBUUser.createFromJson(session.getUser().toJson());
        }

        if (user != null) {
            user_id = user.getId();
            gamertag = user.getNickname();
            email = user.getEmail();
        } else {
            MLog.w(TAG, "Unable to get user. User-related values remain empty.");
        }

        // Logs every value at verbose level, email included, before the link is built.
        MLog.v(TAG, "Creating customer support link with:");
        MLog.v(TAG, "      user_id: " + user_id);
        MLog.v(TAG, "     gamertag: " + gamertag);
        MLog.v(TAG, "        email: " + email);
        MLog.v(TAG, "  device_type: " + device_type);
        MLog.v(TAG, "    device_os: " + device_os);
        MLog.v(TAG, "    device_id: " + device_id);
        MLog.v(TAG, "         game: " + game);
        MLog.v(TAG, " game_version: " + game_version);
        MLog.v(TAG, "  sdk_version: " + sdk_version);

        // Uri.Builder percent-encodes each value, so a gamertag such as "a b&c" is sent as one
        // parameter, "a%20b%26c"; parameters appear in the order they are appended.
        Uri url = new Uri.Builder()
                .scheme("https")
                .authority("support.example")
                .appendQueryParameter("user_id", user_id)
                .appendQueryParameter("gamertag", gamertag)
                .appendQueryParameter("email", email)
                .appendQueryParameter("device_type", device_type)
                .appendQueryParameter("device_os", device_os)
                .appendQueryParameter("device_id", device_id)
                .appendQueryParameter("game", game)
                .appendQueryParameter("game_version", game_version)
                .appendQueryParameter("sdk_version", sdk_version)
                .build();

        return url;
    }
}
