package com.ralnevan.global.android;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.util.Credentials;

/**
 * The Ralnevan class is the root object of the Ralnevan SDK; its calls are
 * forwarded to the loaded implementation.
 * 
 */
@PublicAPI
public enum Ralnevan
{
    INSTANCE;

    public static final String TAG = "Ralnevan";

    static
    {
        loadImpl();
    }

    // Loads the implementation class, which registers itself through setRalnevanImpl().
    static void loadImpl()
    {
        try
        {
            Class.forName("com.ralnevan.global.android.RalnevanImpl");
        }
        catch (ClassNotFoundException e)
        {
            MLog.e(TAG, "Not implemented", e);
        }
    }
    
    /**
     * Replaces the implementation of the hooks invoked by the activity
     * lifecycle.
     * 
     * @param ralnevanImpl
     */
    static void setRalnevanImpl(IRalnevanImpl ralnevanImpl)
    {
        IMPL = ralnevanImpl;
    }

    private static IRalnevanImpl IMPL;
    
    public static void initialize(Activity activity, ServerMode serverMode,
            String appKey, String appVersion, String socialConsumerKey, String socialConsumerSecret)
    {
        IMPL.initialize(activity, serverMode, appKey, appVersion, socialConsumerKey, socialConsumerSecret);
    }

    /**
     * Forwards the activity's onPause() to the implementation.
     */
    public void onPause()
    {
        MLog.d(TAG, "Ralnevan.onPause");
        IMPL.onPause();
    }

    /**
     * Forwards the activity's onResume() to the implementation.
     */
    public void onResume()
    {
        MLog.d(TAG, "Ralnevan.onResume");
        IMPL.onResume();
    }

    /**
     * Forwards the activity's onStop() to the implementation.
     */
    public void onStop()
    {
        MLog.d(TAG, "Ralnevan.onStop");
        IMPL.onStop();
    }

    /**
     * Forwards the activity's onDestroy() to the implementation.
     */
    public void onDestroy()
    {
        MLog.d(TAG, "Ralnevan.onDestroy");
        IMPL.onDestroy();
    }

    /**
     * Forwards the activity's onRestart() to the implementation.
     */
    public void onRestart()
    {
        MLog.d(TAG, "Ralnevan.onRestart");
        IMPL.onRestart();
    }

    public void onCreate()
    {
        MLog.d(TAG, "Ralnevan.onCreate");
        IMPL.onCreate();
    }

    public void onStart()
    {
        MLog.d(TAG, "Ralnevan.onStart");
        IMPL.onStart();
    }

    public String getSDKVersion()
    {
        return IMPL.getSDKVersion();
    }

    public String getAppVersion()
    {
        return IMPL.getAppVersion();
    }

    public String getAppKey()
    {
        return IMPL.getAppKey();
    }

    public static Ralnevan getInstance()
    {
        return INSTANCE;
    }

    public static boolean isInitialized()
    {
        return IMPL.isInitialized();
    }

    public IAnalyticsActivity newAnalyticsActivity()
    {
        return IMPL.newAnalyticsActivity();
    }

    public IAnalyticsActivity newAnalyticsActivity(String name)
    {
        return IMPL.newAnalyticsActivity(name);
    }

    /**
     * @return Production environment or Development environment
     */
    public ServerMode getServerMode()
    {
        return IMPL.getServerMode();
    }
    
    public static String getRalnevanVendorId() {
        return IMPL.getRalnevanVendorId();
    }

	/**
	 * Passes the result of an activity to the implementation.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode,	Intent data)
	{
		return IMPL.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * InternalAPI
	 */
	@PrivateAPI
	public static class __private {

		/** True when the stored credentials hold a login token. */
		public static boolean isLoggedIn() {
			String token = Credentials.getInstance(RalnevanImpl.__private.getContext()).getOAuth2Token();
			return token != null && token.length() > 0;
		}

		@PrivateAPI
		public interface IRegisterUserWithFacebookCallback {
			public void onComplete(SimpleAPIStatus status, Error error);
		}

		/** What a Facebook guest upgrade found out about the Facebook user's email address. */
		@PrivateAPI
		public enum RalnevanFacebookGuestUserStatus {
			error,
			cancelled,
			takenEmailAddress,
			newEmailAddress
		}
	}
}
