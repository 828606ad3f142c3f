/*
 * Implements the native operations that a hosted web page can ask the app to perform. Each
 * operation takes its arguments as a map of query parameters from the request URL and reports back
 * through INativeAPIImplCallback with a string status code ("200", "401", "404" or "500") and a
 * JSON body. Notifications, capability queries, app launching and credential saving finish before
 * returning. The image picker, camera and Facebook sign-in first register a result handler with
 * RalnevanWebManager and then start an activity; that handler filters on its request code, so the
 * hosting activity has to pass its results on to that manager. Credentials written by
 * saveAuthCredential go into the shared Credentials store and MBUUser, and getCapabilities reads
 * them back from there.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.c2dm.C2DMBaseReceiver;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.util.Distribution;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.util.Platform;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.SamsungDistribution;
import com.ralnevan.ww.android.network.AsyncHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.util.Credentials;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static operations and constants and has no per-instance state, so calls share data
 * only through the singletons they reach.
 */
public class NativeAPIImpl {
    private static final String TAG = NativeAPIImpl.class.getSimpleName();

    /**
     * Request codes tell the result handlers apart: each handler returns early for any other code,
     * so these values must stay distinct from each other and from the 1234 used for sign-in.
     */
    private static final int REQUEST_CODE_SELECT_IMAGE_WITH_IMAGE_PICKER = 200;
    private static final int REQUEST_CODE_TAKE_PICTURE_WITH_CAMERA = 100;

    /**
     * A picked image is scaled and cropped to a 160 by 160 pixel square before it is
     * Base64-encoded.
     */
    private static final int SIWIP_TARGET_IMAGE_WIDTH_PX = 160;
    private static final int SIWIP_TARGET_IMAGE_HEIGHT_PX = 160;

    /**
     * Maps the "type" parameter to a named notification posted on the shared NotificationCenter.
     * Only UserGradeUpgrade carries data. A missing or unknown type, and any UserGradeUpgrade
     * validation failure, completes with "500" and an "error" message instead of posting.
     */
    static void sendNotification(HashMap<String, String> urlQueryParams, INativeAPIImplCallback callback) {
        String typeString = urlQueryParams.get("type");
        if ( typeString == null ) {
            callback.onComplete("500", addErrorToJson(new JSONObject(), "No notification type was given"));
        }
        else if ( "UserSessionReestablished".equals(typeString) ) {
            NotificationCenter.__private.getInstance().postNotification(Notification.__private.notification("UserSessionReestablished"));
            callback.onComplete("200", new JSONObject());
        }
        else if ( "UserLogin".equals(typeString) ) {
            NotificationCenter.__private.getInstance().postNotification(Notification.__private.notification("UserLogin"));
            callback.onComplete("200", new JSONObject());
        }
        else if ( "UserLogout".equals(typeString) ) {
            NotificationCenter.__private.getInstance().postNotification(Notification.__private.notification("UserLogout"));
            callback.onComplete("200", new JSONObject());
        }
        else if ( "UserGradeUpgrade".equals(typeString) ) {
            // For UserGradeUpgrade, "value" must be a JSON object string holding both nicknames
            // and both grades; it is checked field by field in that order, and the first missing
            // field sets the error text.
            String valuesString = urlQueryParams.get("value");
            if ( valuesString == null ) {
                callback.onComplete("500", addErrorToJson(new JSONObject(), "No values were given for UserGradeUpgrade"));
            }
            else {
                JSONObject values = null;
                try {
                    // Bad JSON is caught so that values stays null, and the next check turns that
                    // into a "500" reply.
                    values = new JSONObject(valuesString);
                }
                catch (JSONException jsone) {
                    // Assign null (handled below)
                }
                if ( values == null ) {
                    callback.onComplete("500", addErrorToJson(new JSONObject(), "Values given for UserGradeUpgrade could not be parsed as JSON"));
                }
                else if ( values.optString("previousNickname", null) == null ) {
                    callback.onComplete("500", addErrorToJson(new JSONObject(), "previousNickname was not given for UserGradeUpgrade"));
                }
                else if ( values.optString("currentNickname", null) == null ) {
                    callback.onComplete("500", addErrorToJson(new JSONObject(), "currentNickname was not given for UserGradeUpgrade"));
                }
                else if ( values.optInt("previousGrade", 0xDEADBEEF) == 0xDEADBEEF ) {
                    callback.onComplete("500", addErrorToJson(new JSONObject(), "previousGrade was not given for UserGradeUpgrade"));
                }
                else if ( values.optInt("currentGrade", 0xDEADBEEF) == 0xDEADBEEF ) {
                    callback.onComplete("500", addErrorToJson(new JSONObject(), "currentGrade was not given for UserGradeUpgrade"));
                }
                else {
                    // The validated JSON is attached to the notification before posting, so
                    // observers get both nicknames and grades from it.
                    Notification notification = Notification.__private.notification("UserGradeUpgrade");
                    notification.initWithJson(values);
                    NotificationCenter.__private.getInstance().postNotification(notification);
                    callback.onComplete("200", new JSONObject());
                }
            }
        }
        else if ( "BalanceUpdate".equals(typeString) ) {
            NotificationCenter.__private.getInstance().postNotification(Notification.__private.notification("BalanceUpdate"));
            callback.onComplete("200", new JSONObject());
        }
        else {
            callback.onComplete("500", addErrorToJson(new JSONObject(), "Invalid notification type was given"));
        }
    }

    @SuppressLint("NewApi")
	static void getCapabilities(INativeAPIImplCallback callback) throws JSONException {
        Context context = RalnevanImpl.getInstance().getApplicationContext();
        
        JSONObject result = new JSONObject();
        result.put("deviceName", Build.MODEL);
        result.put("osType", new String("Android"));
        result.put("osVersion", Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE);
        result.put("locale", Locale.getDefault().toString());
        // The offset is milliseconds divided by 1000, so a zone nine hours ahead of UTC yields
        // "... offset 32400".
        result.put("timezone", TimeZone.getDefault().getDisplayName(Locale.getDefault()) + " offset " +
                    (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000));

        JSONObject deviceIds = new JSONObject();
        // The vendor id and the advertising id are grouped under a nested "deviceIds" object, not
        // added at the top level.
        deviceIds.put("MVID", Ralnevan.getRalnevanVendorId());
        deviceIds.put("IFA", Platform.getAdertisingId());
        result.put("deviceIds", deviceIds);
        
        result.put("sdkVersion", Ralnevan.getInstance().getSDKVersion());
        
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // displayWidth and displayHeight are the sizes the Display reports directly; deviceWidth
        // and deviceHeight below start from the same values and are replaced by the raw sizes when
        // those can be read.
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();
        result.put("displayWidth", displayWidth);
        result.put("displayHeight", displayHeight);
        int height = displayHeight;
        int width = displayWidth;
        
        try {
            // The raw-size getters are looked up by reflection, so on systems without them
            // NoSuchMethodException is caught and the display size from above is kept.
            Method getRawHeight = Display.class.getMethod("getRawHeight");
            Method getRawWidth = Display.class.getMethod("getRawWidth");
            width = (Integer) getRawWidth.invoke( display);
            height = (Integer) getRawHeight.invoke( display);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Raw size not available; keep the display size
        }
        
        MLog.d(TAG, "device width:" + width + ", height:" + height );
        
        result.put("deviceWidth", width);
        result.put("deviceHeight",  height );
        
        result.put("deviceToken", C2DMBaseReceiver.__private.getRegistrationId(context));
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = telephonyManager.getNetworkOperatorName();
        // An empty or null operator name is reported as "UNKNOWN", so the field is never blank.
        if (carrier == null || "".equals(carrier)) {
            carrier = "UNKNOWN";
        }
        result.put("carrier", carrier);
        result.put("environment", Ralnevan.getInstance().getServerMode().toString());
        
        // Stays an empty string when there is no connectivity service, no active network, or a
        // connected network of any type other than Wi-Fi or mobile.
        String networkType = "";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                // Only TYPE_WIFI gives "wifi" and only TYPE_MOBILE gives "mobile"; for example a
                // connected Ethernet network falls into the group that breaks without assigning,
                // leaving "".
                switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    networkType = "wifi";
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    networkType = "mobile";
                    break;
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_ETHERNET:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_WIMAX:
                    break;
                }
            }
        }
        result.put("networkType", networkType);
        
        // The app icon is sent inline as a JPEG data URI built by getBase64AppIcon.
        result.put("appIcon", getBase64AppIcon(context));
        result.put("appKey", RalnevanImpl.getInstance().getAppConfig().getAppKey());
        result.put("appVersion", RalnevanImpl.getInstance().getAppConfig().getAppVersion());
        result.put("consumerKey", RalnevanImpl.getInstance().getAppConfig().getSocialConsumerKey());
        result.put("consumerSecret", RalnevanImpl.getInstance().getAppConfig().getSocialConsumerSecret());
        result.put("distributionName", Distribution.getDistribution(context));
        result.put("hasSamsungApps", SamsungDistribution.isSamsungAppsInstalled(context));
        
        String emailAddress = "";
        // Takes the first device account whose name matches the email pattern; if none matches,
        // "deviceEmail" is the empty string.
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                emailAddress = account.name;
                break;
            }
        }
        result.put("deviceEmail", emailAddress);
        
        Credentials credentials = Credentials.getInstance(RalnevanImpl.getInstance().getApplicationContext());
        // These are the values most recently stored by saveAuthCredential, so the page can restore
        // a session it saved earlier.
        result.put("authToken", credentials.getAuthToken());
        result.put("oauthToken", credentials.getOAuthToken());
        result.put("oauthSecret", credentials.getOAuthTokenSecret());
        result.put("oauth2Token", credentials.getOAuth2Token());
        result.put("userId", credentials.getUserId());
        result.put("userNickname", credentials.getUserNickname());
        result.put("cookie", credentials.getCookie());
        
        String guestUserNickname = MBUUser.loadGuestUserNickname(context);
        String guestUserPassword = MBUUser.loadGuestUserPassword(context);
        // Missing guest values are sent as empty strings rather than omitted, so both keys are
        // always present.
        if (guestUserNickname == null) {
            guestUserNickname = "";
        }
        result.put("guestNickname", guestUserNickname);
        if (guestUserPassword == null) {
            guestUserPassword = "";
        }
        result.put("guestPassword", guestUserPassword);
        result.put("analyticsSessionId", RalnevanImpl.getInstance().getRalnevanEventReporter().getSessionId());
        
        callback.onComplete("200", result);
    }
    
	static boolean isIntentAvailable(Intent intent) {
		// Reports whether at least one activity can handle the intent; a null intent, such as a
		// launch intent for a package that is not installed, gives false.
		boolean result = false;
		if (intent != null) {
			Context context = RalnevanImpl.getInstance().getApplicationContext();
			List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities( intent, 0);
			result = ((apps != null) && (apps.size() != 0));
		}
		return result;
	}

	static Intent getApplicationIntent(Activity activity, String url) {
		Intent intent;
		// The separate prefix test is needed because URLUtil.isValidUrl does not accept the market
		// scheme.
		if (URLUtil.isValidUrl(url) || (url.indexOf("market://") == 0)) {
			MLog.d(TAG, "URL scheme");
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Passes this app's package name as the browser application id extra.
			intent.putExtra("com.android.browser.application_id", activity.getPackageName());
		} else {
			MLog.d(TAG, "package name");
			Context context = activity.getApplicationContext();
			PackageManager pm = context.getPackageManager();
			intent = pm.getLaunchIntentForPackage(url);
		}
		return intent;
	}
    
	/**
	 * Completes with "500" and an error when "url" is absent, "404" with an empty body when
	 * nothing can handle the resolved intent, and otherwise "200" after the activity has been
	 * started.
	 */
	static void launchApp(Activity activity, HashMap<String, String> urlQueryParams, INativeAPIImplCallback callback) throws JSONException {
        String infoUrl = urlQueryParams.get("url");
        String resultCode = "200";
        JSONObject result = new JSONObject();
		if (infoUrl == null) {
			resultCode = "500";
			result.put("error", "URL is missing");
		} else {
			Intent intent = getApplicationIntent(activity, infoUrl);
			if (isIntentAvailable(intent)) {
				MLog.d(TAG, "launch - " + infoUrl);
				activity.startActivity(intent);
			} else {
			    resultCode = "404";
			}
		}
		callback.onComplete(resultCode, result);
    }
	
	/**
	 * Same resolution as launchApp, but only reports the result: the status is "200" with
	 * "installed" true or false, and "500" is used only when "url" is missing.
	 */
	static void canLaunchApp(Activity activity, HashMap<String, String> urlQueryParams, INativeAPIImplCallback callback) throws JSONException {
        String infoUrl = urlQueryParams.get("url");
        String resultCode = "200";
        JSONObject result = new JSONObject();
		if (infoUrl == null) {
			resultCode = "500";
			result.put("error", "URL is missing");
		} else {
			Intent intent = getApplicationIntent(activity, infoUrl);
			if (isIntentAvailable(intent)) {
			    result.put("installed", true);
			} else {
			    result.put("installed", false);
			}
		}
		callback.onComplete(resultCode, result);
    }
	
    static void openImagePicker(final Activity activity, final INativeAPIImplCallback callback) {
        // Create an image selection intent
        Intent imagePickerIntent = new Intent(Intent.ACTION_PICK);
        // The image MIME wildcard limits the picker to image content; if no app handles this pick
        // request, the call completes at once with "404".
        imagePickerIntent.setType("image/*");
        
        // Make sure there is an intent handler before continuing, otherwise return early
        if (!NativeAPIUtil.isIntentAvailable(activity, imagePickerIntent)) {
            callback.onComplete("404", new JSONObject());
            return;
        }
        
        // Register image processing function to callback after the image is picked
        RalnevanWebManager.setActivityResultHandler(new RalnevanWebManager.ActivityResultHandler() {
            // Runs later on the activity result; the callback receives exactly one completion from
            // here, or an exception.
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Results meant for other requests are ignored, so the callback stays pending
                // until the picker's own result arrives.
                if (requestCode != REQUEST_CODE_SELECT_IMAGE_WITH_IMAGE_PICKER) {
                    return;
                }
                
                if (resultCode == Activity.RESULT_OK) {
                    // The picked content is addressed by this URI, and the bitmap is read from it
                    // through the activity's resolver.
                    Uri imageUri = data.getData(); 
                    
                    Bitmap originalImage = null;
                    try {
                        // Loads a reduced version near the 160 by 160 target to limit memory; if
                        // the stream cannot be opened, originalImage stays null.
                        originalImage = NativeAPIUtil.loadScaledBitmapFromUri(activity, imageUri, SIWIP_TARGET_IMAGE_WIDTH_PX, SIWIP_TARGET_IMAGE_HEIGHT_PX);
                    } catch (FileNotFoundException e) {
                        MLog.e(TAG, "Unable to decode picked image from stream", e);
                    }
                    
                    Bitmap scaledImage = null;
                    if (originalImage != null) {
                        // Scales and crops to the exact square. The source is recycled only when a
                        // new bitmap came back, because recycling the returned object would
                        // destroy the result.
                        scaledImage = NativeAPIUtil.scaleAndCropBitmap(originalImage, SIWIP_TARGET_IMAGE_WIDTH_PX, SIWIP_TARGET_IMAGE_HEIGHT_PX);
                        if (scaledImage != originalImage) {
                            originalImage.recycle();
                        }
                    }

                    // When loading failed, scaledImage is null and is passed on as null, and a
                    // null encoding below leads to a "500" reply.
                    String encodedImage = NativeAPIUtil.encodeBitmapToBase64String(scaledImage);
                    if (scaledImage != null) {
                        scaledImage.recycle();
                    }
                    
                    JSONObject retData = new JSONObject();
                    if (encodedImage == null) {
                        callback.onComplete("500", addErrorToJson(retData, "Unable to load picked image"));
                    }
                    else {
                        try {
                            retData.put("data", encodedImage);
                            callback.onComplete("200", retData);
                        } catch (JSONException jsone) {
                            callback.onException(jsone);
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled pick reports "404", the same status as having no picker app, so
                    // the page treats both as "no image".
                    callback.onComplete("404", new JSONObject());
                } else {
                    callback.onComplete("500", addErrorToJson(new JSONObject(), "Unknown error occurred while picking image"));
                }
            }
        });
        
        // Start image picking process
        activity.startActivityForResult(imagePickerIntent, REQUEST_CODE_SELECT_IMAGE_WITH_IMAGE_PICKER);
    }
    
    /**
     * Copies all credential parameters into the shared Credentials store and persists them, then
     * applies the guest nickname and password rules; it always completes with "200".
     */
    static void saveAuthCredential(HashMap<String, String> urlQueryParams, INativeAPIImplCallback callback) {
        JSONObject retData = new JSONObject();
        
        Context context = RalnevanImpl.getInstance().getApplicationContext();
        
        String userId = urlQueryParams.get("userId");
        String userNickname = urlQueryParams.get("userNickname");
        String authToken = urlQueryParams.get("authToken");
        String oauthToken = urlQueryParams.get("oauthToken");
        String oauthSecret = urlQueryParams.get("oauthSecret");
        String oauth2Token = urlQueryParams.get("oauth2Token");
        String guestUserNickname = urlQueryParams.get("guestNickname");
        String guestUserPassword = urlQueryParams.get("guestPassword");
        String cookie = urlQueryParams.get("cookie");
        
        Credentials credentials = Credentials.getInstance(RalnevanImpl.getInstance().getApplicationContext());
        // Every credential field is overwritten, so a parameter missing from the URL stores null
        // for that field instead of keeping the old value.
        credentials.setAuthToken(authToken);
        credentials.setOAuthToken(oauthToken);
        credentials.setOAuthTokenSecret(oauthSecret);
        credentials.setOAuth2Token(oauth2Token);
        credentials.setUserId(userId);
        credentials.setUserNickname(userNickname);
        credentials.setCookie(cookie);
        credentials.save(RalnevanImpl.getInstance().getApplicationContext());
        
        // For guest values, null leaves the stored value untouched, an empty string deletes both
        // the nickname and the password, and any other value is saved. For example
        // guestNickname="" with guestPassword="x" deletes both and then saves password "x".
        if (guestUserNickname != null) {
            if (guestUserNickname.equals("")) {
                MBUUser.deleteGuestUserNicknameAndPassword(context);
            } else {
                MBUUser.saveGuestUserNickname(context, guestUserNickname);
            }
        }
        if (guestUserPassword != null) {
            if (guestUserPassword.equals("")) {
                MBUUser.deleteGuestUserNicknameAndPassword(context);
            } else {
                MBUUser.saveGuestUserPassword(context, guestUserPassword);
            }
        }

        // Complete callback
        callback.onComplete("200", retData);
    }

    /**
     * The camera result is brought to the same 160 by 160 square before encoding.
     */
    private static final int TPWC_TARGET_IMAGE_WIDTH_PX = 160;
    private static final int TPWC_TARGET_IMAGE_HEIGHT_PX = 160;

    /**
     * Starts the camera, asking it to write the picture to a temporary file, and encodes the
     * result as Base64. It first reads the file, and falls back to the bitmap carried in the
     * result's "data" extra when that fails.
     */
    static void takePicture(final Activity activity, final INativeAPIImplCallback callback) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Completes with "404" right away when no activity can capture images.
        if (!NativeAPIUtil.isIntentAvailable(activity, intent)) {
            callback.onComplete("404", new JSONObject());
            return;
        }

        // Ask the camera app to write the picture to a temporary file on external storage
        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The pattern "yyyyMMdd_HHmmss" gives second-resolution file name prefixes such as
        // "IMG_<date>_<time>_".
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File outputFile = NativeAPIUtil.createTempFileOnExternalStorage(activity, "IMG_" + timeStamp + "_", ".jpg");
        String outputFilePath = null;
        if (outputFile != null) {
            // The output extra is set only when the temp file was created; without it the camera
            // is not told where to save, and the code relies on the "data" extra.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
            outputFilePath = outputFile.getAbsolutePath();
        }
        // Copied into a final local so the anonymous handler below can read it after this method
        // returns.
        final String capturedImagePath = outputFilePath;

        // Register image processing function to callback after the image is taken
        RalnevanWebManager.setActivityResultHandler(new RalnevanWebManager.ActivityResultHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Ignores results from other requests, such as the picker or sign-in.
                if (requestCode != REQUEST_CODE_TAKE_PICTURE_WITH_CAMERA) {
                    return;
                }
                
                if (resultCode == Activity.RESULT_OK) {
                    JSONObject result = new JSONObject();
                    
                    // Try loading the picture from the output file first; capturedImagePath is null
                    // when no output file could be created.
                    Bitmap image = null;
                    if (capturedImagePath != null) {
                        // Load captured picture
                        Bitmap capturedImage = NativeAPIUtil.loadScaledBitmapFromFile(capturedImagePath, TPWC_TARGET_IMAGE_WIDTH_PX, TPWC_TARGET_IMAGE_HEIGHT_PX);
                        if (capturedImage != null) {
                            // Crop area around the center of captured picture
                            image = NativeAPIUtil.cropBitmap(capturedImage, TPWC_TARGET_IMAGE_WIDTH_PX, TPWC_TARGET_IMAGE_HEIGHT_PX, 0.5f, 0.5f);
                            // As with the picker, the loaded bitmap is recycled only when cropping
                            // produced a different object.
                            if (image != capturedImage) {
                                capturedImage.recycle();
                            }
                        }
                    }
                    
                    // If image is still missing at this stage, we'll use the data extra of the
                    // intent result as the last resort.
                    if (image == null && data != null) {
                        // On Android, the capture result can carry a small bitmap under the "data"
                        // key; it is scaled and cropped to the target square.
                        Bitmap capturedImage = (Bitmap)data.getParcelableExtra("data");
                        if (capturedImage != null) {
                            image = NativeAPIUtil.scaleAndCropBitmap(capturedImage, TPWC_TARGET_IMAGE_WIDTH_PX, TPWC_TARGET_IMAGE_HEIGHT_PX);
                            if (image != capturedImage) {
                                capturedImage.recycle();
                            }
                        }
                    }
                    
                    // The file path and the "data" extra can both fail, leaving image null; in
                    // that case the reply is "500".
                    String encodedImage = NativeAPIUtil.encodeBitmapToBase64String(image);
                    if (encodedImage == null) {
                        callback.onComplete("500", addErrorToJson(result, "No or bad image data returned"));
                    }
                    else {
                        try {
                            result.put("data", encodedImage);
                            callback.onComplete("200", result);
                        } catch (JSONException jsone) {
                            callback.onException(jsone);
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled capture reports "404" with an empty body.
                    callback.onComplete("404", new JSONObject());
                } else {
                    callback.onComplete("500", addErrorToJson(new JSONObject(), "Unknown error occurred while capturing image"));
                }
            }
        });

        // Start camera
        activity.startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE_WITH_CAMERA);
    }
    
    /**
     * Signs in through the installed Facebook app and then reads the user's profile from the Graph
     * API. Missing package meta-data or a JSON error while building the not-installed reply throws
     * to the caller. After the activity starts, the handler completes the callback with "401",
     * with "200" and profile fields, or through onException.
     */
    static void getFacebookUser(final Activity activity, final INativeAPIImplCallback callback) throws PackageManager.NameNotFoundException, JSONException{
    	final JSONObject result = new JSONObject();
    	final PackageManager pm =  activity.getPackageManager();
    	ApplicationInfo appInfo;
		
		// The Facebook application id is read from this app's manifest meta-data under the key
		// used by the Facebook SDK.
		appInfo = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		final String id = appInfo.metaData.getString("com.facebook.sdk.ApplicationId");
	    MLog.d( TAG, "Client id : " + id);
	    final Intent intent = new Intent();
	    // An explicit component in the Facebook app that handles single sign-on; the client id,
	    // token request type and permission scope go in as extras.
	    intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
	    intent.putExtra("client_id", id);
	    intent.putExtra("requestToken", "fb_native_sso");
	    intent.putExtra("scope", "email, user_birthday");
			
	    // If that component cannot be resolved, the call reports "404" with an error, and no
	    // result handler is registered.
	    if( !isIntentAvailable(intent) ){
	    	result.put("error", "Facebook App is not installed");
	    	callback.onComplete("404", result);
	    	return;
	    }
		
		// Registered before the activity starts, so that the result for request code 1234 reaches
		// this handler.
		RalnevanWebManager.setActivityResultHandler(new RalnevanWebManager.ActivityResultHandler() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent intent) {
				if( requestCode != 1234)
					return;
				MLog.d(TAG, "requestCode : " + requestCode );
				MLog.d(TAG, "resultCode : " + resultCode );
				
				final JSONObject result = new JSONObject();
				// A missing result intent, a missing extras bundle and a bundle without
				// "access_token" all report "401" with the same message.
				if( intent == null){
					try {
						result.put("error", "No Authorized by user");
						callback.onComplete( "401", result);
					} catch (JSONException e) {
						callback.onException( e);
					}
					return;
				}
				final Bundle bundle = intent.getExtras();
				
				if( bundle == null){
					try {
						result.put("error", "No Authorized by user");
						callback.onComplete( "401", result);
					} catch (JSONException e) {
						callback.onException( e);
					}
					return;
				}
				// Only logs the names of the extras that came back; it does not change the result.
				Iterator<String> it = bundle.keySet().iterator();
				while ( it.hasNext() ) {
					String key = it.next();
					MLog.d(TAG, "extra : " + key);
				}
				// The request-code test repeats the early return above; in effect, this branch
				// depends only on whether the token is present.
				if( requestCode == 1234 && !bundle.containsKey("access_token")){
					try {
						result.put("error", "No Authorized by user");
						callback.onComplete( "401", result);
					} catch (JSONException e) {
						callback.onException( e);
					}
					return;
				}
				
				final String accessToken = bundle.getString("access_token");
				
				HttpClient client = new HttpClient();
				
				HttpRequest req = new HttpRequest();
				req.setMethod("GET");
				
				try {
					// The token is URL-encoded into the /me query; an encoding failure goes to
					// onException and no request is sent.
					req.setPath("https://graph.facebook.com/me?format=json&access_token="+URLEncoder.encode( accessToken, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					callback.onException( e);
					return;
				}
				
				client.sendRequest( req, new AsyncHttpResponseHandler(){

					@Override
					public void onSuccess(final String content) {
						try {
							JSONObject contentObj = new JSONObject( content );
							final JSONObject result = new JSONObject();
							result.put( "accessToken", accessToken);
						    result.put( "facebookId", contentObj.get("id"));
						    result.put( "emailAddress", (contentObj.has("email") ? contentObj.get("email") : ""));
						    result.put( "photo", "https://graph.facebook.com/" + contentObj.get("id") + "/picture");
						    result.put( "birthday", (contentObj.has("birthday") ? contentObj.get("birthday") : ""));
						    result.put( "firstName", (contentObj.has("first_name") ? contentObj.get("first_name") : ""));
						    result.put( "lastName", (contentObj.has("last_name") ? contentObj.get("last_name") : ""));
							
							callback.onComplete( "200", result);
						} catch (JSONException e) {
							callback.onException( new Exception( e));
						}
						
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// Any HTTP failure is wrapped and reported through onException, not as a
						// status code.
						callback.onException( new Exception( error));
					}});
			} 
		});
	    
	    // The request code must match the 1234 checked in the handler, or the result would be
	    // ignored.
	    activity.startActivityForResult(intent, 1234);
    }
    
	/**
	 * Delegates the whole purchase flow to PurchaseMobaCoin, which is given the activity, the
	 * parameters and the callback, and so completes the callback itself.
	 */
	static void purchaseMobaCoin(Activity activity, HashMap<String, String> urlQueryParams, INativeAPIImplCallback callback) {
		PurchaseMobaCoin purchaseMobaCoin = new PurchaseMobaCoin(activity, urlQueryParams, callback);
		purchaseMobaCoin.start();
	}
    
    /**
     * Renders the app icon, whatever kind of drawable it is, into an ARGB bitmap at its intrinsic
     * size. Math.max keeps each side at least one pixel when a drawable reports no intrinsic size
     * (-1). The bitmap is then compressed to JPEG at quality 80 and returned as a data URI string.
     */
    private static String getBase64AppIcon(Context context) {
        PackageManager pm = context.getPackageManager();
        Drawable appIconDrawable = pm.getApplicationIcon(context.getApplicationInfo());
        // The icon may be any drawable (an adaptive icon on newer systems), so it is drawn into a
        // bitmap rather than cast to BitmapDrawable.
        Bitmap appIconBitmap = Bitmap.createBitmap(Math.max(1, appIconDrawable.getIntrinsicWidth()),
                Math.max(1, appIconDrawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        // The bounds must match the bitmap before draw, or the drawable would paint at its
        // previous bounds.
        appIconDrawable.setBounds(0, 0, appIconBitmap.getWidth(), appIconBitmap.getHeight());
        appIconDrawable.draw(new android.graphics.Canvas(appIconBitmap));
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        appIconBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        // NO_WRAP keeps the Base64 text on a single line, so the data URI has no embedded line
        // breaks.
        return "data:image/jpeg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Receives each operation's outcome: onComplete with a string status code and a JSON body, or
     * onException when an operation cannot produce a reply.
     */
    public interface INativeAPIImplCallback {
        public void onComplete(String statusCode, JSONObject data);
        public void onException(Exception ex);
    }
    
    /**
     * Adds the message under "error" in the given object and returns that same object, so calls
     * can be nested inside onComplete. If the put fails, the failure is only logged and the object
     * is returned without the error key.
     */
    protected static JSONObject addErrorToJson(JSONObject json, String message) {
        try {
            json.put("error", message);
        } catch (JSONException jsone) {
            MLog.e(TAG, "Failed to add error message to json", jsone);
        }
        return json;
    }
}
