/*
 * Builds the list of avatar choices for the avatar picker and supplies a pick listener.
 * getAvatarUrls starts the list with local action entries, then requests the avatars endpoint and
 * appends each badge icon URL from the JSON object response before passing the list to onComplete.
 * The method returns that same list object, which the response handler appends to. onComplete also
 * receives the list, holding only the local entries plus any icons already added, when the server
 * reports an error or the client cannot be built. getAvatarOnPick returns a listener whose
 * callbacks do nothing.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USUserProfileImpl implements USAvatarPickerActivity.IUSAvatarPickerActivity  {
    private static final long serialVersionUID = 1L;
    @Override
    public ArrayList<String> getAvatarUrls(final Activity context, final USAvatarPickerActivity.USAvatarPickerOnGetIconsComplete onComplete) {
        final ArrayList<String> icons = new ArrayList<String>();
        icons.add(0, "choose_picture");
        // Check hardware feature and only add camera option if present
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Both entries are inserted at index 0, so with a camera the list starts
            // ["choose_camera", "choose_picture"]; without one it is just ["choose_picture"].
            icons.add(0, "choose_camera");
        }

        RalnevanHttpClient client;
        try {
            client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V1);
            String url = RalnevanRequestHelper.getAvatarsRequestUrl(RalnevanImpl.__private.getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey());
            client.setBaseURL(url);

            HttpRequest req = new HttpRequest();
            req.setMethod("GET");

            client.sendRequest(req, new RalnevanJsonHttpResponseHandler() {
                @Override public void onSuccess(JSONObject response) {
                    MLog.d("RalnevanJsonHttpResponseHandler","Response: " + response.toString());
                    try {
                        // Only the first element of "list" is read. A missing key or wrong type
                        // throws JSONException, which is caught below, and onComplete still gets
                        // the icons gathered so far.
                        JSONArray badges = response.getJSONArray("list").getJSONObject(0).getJSONArray("badges");
                        for(int i = 0; i < badges.length(); ++i) {
                            String url = badges.getJSONObject(i).getString("icon_url");

                            // Skip the default badge icon
                            String ignoreURL = "http://"+Ralnevan.getInstance().getServerMode().getAssetsServerUrl()+"/system/badges/icons/000/000/001/small/1.png";
                            // This is a prefix match, so the default icon URL with any suffix,
                            // such as a query string, is also skipped.
                            if (!url.startsWith(ignoreURL)) {
                                icons.add(url);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This runs after the loop whether or not parsing failed, so a JSON object
                    // response always reaches onComplete.
                    onComplete.onSuccess(icons);
                }

                // A top-level array response is only logged; onComplete is not called on this
                // path.
                @Override public void onSuccess(JSONArray response) {
                    MLog.d("RalnevanJsonHttpResponseHandler","Response array: " + response.toString());
                }

                @Override public void onError(Error error, JSONObject response) {
                    // Server errors go to onSuccess with the entries collected so far, so the
                    // picker still shows the local choices.
                    onComplete.onSuccess(icons);
                }
            });

        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            onComplete.onSuccess(icons);
        }
        return icons;
    }

    @Override
    public USAvatarPickerActivity.USAvatarPickerOnPick getAvatarOnPick() {
        final USAvatarPickerActivity.USAvatarPickerOnPick pickerOnPick = new USAvatarPickerActivity.USAvatarPickerOnPick() {
            private static final long serialVersionUID = 1L;

            @Override public void onSelect(String image) {
                return;
            }

            @Override public void onCancel() {
                return;
            }
        };
        return pickerOnPick;
    }
}
