package com.ralnevan.global.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ralnevan.android.analytics.ErrorEvent;
import com.ralnevan.android.analytics.GameEvent;
import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsActivity;
import com.ralnevan.android.analytics.internal.AnalyticsActivityManager;
import com.ralnevan.android.analytics.internal.EventReporterSessionFactory;
import com.ralnevan.android.analytics.internal.IEventReporterSession;
import com.ralnevan.android.analytics.internal.StartupFlowEvent;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.common.android.social.CommonSessionHandler;
import com.ralnevan.global.android.c2dm.C2DMReceiver;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.SessionHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.social.util.SocialAccountParams;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.util.Platform;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.CacheManager;
import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.analytics.HeartbeatServiceClient;
import com.ralnevan.ww.android.analytics.HeartbeatServiceClientImpl;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactoryFactory;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanHttpClientFactory;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.Crypt;
import com.ralnevan.ww.android.network.util.JsonEntity;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.CookieStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton facade behind Ralnevan. The static initializer hands the single instance to Ralnevan when
 * the class loads, so every caller shares the same context, config and analytics state.
 */
@PublicAPI
public class RalnevanImpl implements IRalnevanImpl {
	
	public static final String TAG = "RalnevanImpl";
	private Context context = null;
	private static IEventReporterSession analytics;
    private static IAnalyticsActivity gameAnalytics;    
	private static EventReporterSessionFactory eventReporterSessionFactory;
	private static IRalnevanHttpClientFactoryFactory ralnevanHttpClientFactoryFactory;
	private static HeartbeatServiceClient heartbeatServiceClient;
	
	private ServerMode serverMode;
	private AppConfig appConfig = null;
	/**
	 * Created eagerly so the static block below has a non-null instance to register.
	 */
	private static RalnevanImpl impl = new RalnevanImpl();

	static {
		Ralnevan.setRalnevanImpl(impl);
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void initialize(final Activity activity, ServerMode mode, String appKey, String appVersion, String oauth2Key, String oauth2Secret) {

        // Keeps the application context rather than the Activity, so the Activity passed in is not
        // held after it is destroyed.
        this.context = activity.getApplicationContext();
        __private.activity = new WeakReference<Activity>(activity);
        ErrorMap.Init(context);

        MLog.i(TAG, "Initializing ralnevan NDK version: " + this.getSDKVersion());
        
        // The AsyncTask is built and started from the UI thread. Only the ID lookup runs in the
        // background, so initialize returns before the advertising ID is known.
        activity.runOnUiThread(new Runnable() {
        	public void run() {
		        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
		            @Override
		            protected Void doInBackground(Void... params) {
		                try {
		                    AdvertisingIdClient.Info adInfo =  AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
		                    String id = adInfo.getId();
		                    // A null or empty ID leaves any previously set advertising ID
		                    // untouched. Lookup failures below are only logged and never stop
		                    // initialization.
		                    if (id != null && id.length() > 0) {
		                    	Platform.setAdertisingId(id);
		                    }
		                } catch (GooglePlayServicesRepairableException e) {
		                    MLog.e(TAG, e.getMessage(), e);
		                } catch (GooglePlayServicesNotAvailableException e) {
		                    MLog.e(TAG, e.getMessage(), e);
		                } catch (IOException e) {
		                    MLog.e(TAG, e.getMessage(), e);
		                }
		                return null;
		            }
		
		            protected void onPostExecute(Void v) {
		            }
		        };
		        task.execute();
			}
        });

        
		// Must be set before the config is built, because getServerMode() supplies the boot and
		// bank server URLs on the next lines.
		serverMode = mode;
		
		// Once appConfig is non-null, isInitialized() reports true, even if the analytics setup
		// below fails.
		appConfig = new AppConfig();
		appConfig.setAppKey(appKey);
		appConfig.setAppVersion(appVersion);
		appConfig.setBootServer(getServerMode().getSocialServerUrl());
		appConfig.setBankServer(getServerMode().getBankServerUrl());
		appConfig.setSocialConsumerKey(oauth2Key);
		appConfig.setSocialConsumerSecret(oauth2Secret);
		saveConfig();

		
		// The same OAuth key and secret go to both AppConfig and the shared Credentials, so
		// request signing and config stay consistent.
		Credentials credentials = Credentials.getInstance(context);
		credentials.setConsumerKey(oauth2Key);
		credentials.setConsumerSecret(oauth2Secret);
		
		// Analytics
        try {
            // Needs serverMode and context already set. A server mode without a target here throws
            // InvalidParameterException, which is only printed; analytics then stays null and
            // later report calls will fail.
            initEventReporter(appConfig.getAppKey(), appConfig.getAppVersion());
        } catch (IEventReporter.EventReportException e) {
            e.printStackTrace();
        } catch (com.ralnevan.global.android.social.util.InvalidParameterException e) {
            e.printStackTrace();
        }

        // Heartbeat
        heartbeatServiceClient = new HeartbeatServiceClientImpl((Application)getInstance().getApplicationContext());

        // C2DM
        C2DMReceiver.register(context);
        
       //Default IRalnevanHttpClientFactoryFactory
        setDefaultHttpClientFactoryFactory();

        // A start with a stored session logs in with it; the session handler fills the session.
        if (credentials.hasAuthToken() && analytics != null) {
            __private.loginWithStoredSession(true);
        }

        // AuthNotifications to keep analytics session in sync
        AuthNotifications.UserLogin.addObserver(new NotificationCenter.INotificationCenterCallback() {
			@Override
			public void onNotificationReceived(Notification note) {
				Credentials credentials = Credentials.getInstance(context);
            	// The stored user ID must be a non-empty decimal string that fits in a long.
            	// Otherwise the analytics login is skipped and the value is logged.
            	if (credentials.getUserId()!= null && credentials.getUserId().length() != 0) {
            		try {
            			long userId = Long.parseLong(credentials.getUserId());
            			eventReporterSessionFactory.setLogin(userId, credentials.getUserNickname());
					} catch (NumberFormatException ex) {
						MLog.e(TAG, "Cannot parse user Id : "+ credentials.getUserId(), ex);
					}
            	}
			}
		});
        AuthNotifications.UserLogout.addObserver(new NotificationCenter.INotificationCenterCallback() {
			
			@Override
			public void onNotificationReceived(Notification note) {
				eventReporterSessionFactory.logout();
			}
		});
        AuthNotifications.UserSessionReestablished.addObserver(new NotificationCenter.INotificationCenterCallback() {
			
			@Override
			public void onNotificationReceived(Notification note) {
				Credentials credentials = Credentials.getInstance(context);
            	if (credentials.getUserId()!= null && credentials.getUserId().length() != 0) {
            		try {
            			long userId = Long.parseLong(credentials.getUserId());
            			eventReporterSessionFactory.setLogin(userId, credentials.getUserNickname());
					} catch (NumberFormatException ex) {
						MLog.e(TAG, "Cannot parse user Id : "+ credentials.getUserId(), ex);
					}
            	}
			}
		});
        AuthNotifications.UserGradeUpgrade.addObserver(new NotificationCenter.INotificationCenterCallback() {
			@Override
			public void onNotificationReceived(Notification note) {
				Credentials credentials = Credentials.getInstance(context);
            	if (credentials.getUserId()!= null && credentials.getUserId().length() != 0) {
            		try {
            			long userId = Long.parseLong(credentials.getUserId());
            			eventReporterSessionFactory.setLogin(userId, credentials.getUserNickname());
					} catch (NumberFormatException ex) {
						MLog.e(TAG, "Cannot parse user Id : "+ credentials.getUserId(), ex);
					}
            	}
			}	
		});
	}

	/**
	 * Only installs the default when none exists, so a factory-factory assigned earlier is kept.
	 */
	private static void setDefaultHttpClientFactoryFactory() {
		if (ralnevanHttpClientFactoryFactory == null) {
			ralnevanHttpClientFactoryFactory = new IRalnevanHttpClientFactoryFactory() {
				@Override
				public IRalnevanHttpClientFactory makeFactory( Credentials cred, 
                                                             String analyticsSessionId,
                                                             String bankStoreVisitId,
                                                             String appId, 
                                                             String appVersion, 
                                                             String sdkVersion) {
					return new RalnevanHttpClientFactory(cred, analyticsSessionId, bankStoreVisitId, appId, appVersion, sdkVersion);
				}
			};
		}
	}

	/**
	 * The lifecycle hooks below do nothing but log until initialize has run, because
	 * heartbeatServiceClient is null before then.
	 */
	@Override
	public void onPause() {
		if (Ralnevan.isInitialized()) {
			AnalyticsActivityManager.getInstance().onPause();
			heartbeatServiceClient.stopHeartbeat();
		} else {
			MLog.i(TAG, "Ralnevan has not been initialized yet.");
		}
	}

	@Override
	public void onResume() {
		if (Ralnevan.isInitialized()) {
			AnalyticsActivityManager.getInstance().onResume();
			heartbeatServiceClient.startHeartbeat();
		} else {
			MLog.i(TAG, "Ralnevan has not been initialized yet.");
		}
	}

	@Override
	public void onStop() {
		if (Ralnevan.isInitialized()) {
			AnalyticsActivityManager.getInstance().onStop();
		} else {
			MLog.i(TAG, "Ralnevan has not been initialized yet.");
		}
	}

	/**
	 * Destroy is forwarded as onStop; the activity manager receives no separate destroy call.
	 */
	@Override
	public void onDestroy() {
		if (Ralnevan.isInitialized()) {
			AnalyticsActivityManager.getInstance().onStop();
		} else {
			MLog.i(TAG, "Ralnevan has not been initialized yet.");
		}
	}

	@Override
	public void onRestart() {
		if (Ralnevan.isInitialized()) {
			AnalyticsActivityManager.getInstance().onStart();
		} else {
			MLog.i(TAG, "Ralnevan has not been initialized yet.");
		}
	}

	/**
	* Returns the version of the Ralnevan SDK
	*/
	@Override
	public String getSDKVersion() {
		// Returns "" if called before initialize, because RalnevanResource.getString has no context
		// yet.
		return RalnevanResource.getString(RalnevanResource.getResourceString("ralnevan_sdkVersion"));
	}

	/**
	 * Has same functionality as getSDKVersion but provided in a form consistent with
	 * other SDKs. Avoid using this specific method signature as the
	 * getVersion method on other SDKs may have other behaviors.
	 * 
	 * InternalAPI
	 */
	public static void getSDKVersion(final IGetSDKVersionCallback callback) {
		callback.onComplete(SimpleAPIStatus.success, null, getInstance().getSDKVersion());
	}

	/**
	 * Return the device's Ralnevan Vendor Id (MVID). This MVID is an identifier that 
     * is an SHA1 hash of a random UUID combined with the current time. The 
     * value persists between application launches. If the application is
     * reinstalled or the application's data is cleared, a new MVID wil be generated.
	 *
	 */
	@Override
	public String getRalnevanVendorId() {

		// Needs context, so calling this before initialize throws NullPointerException.
		SharedPreferences preferences = this.context.getSharedPreferences("RalnevanVendorId", Context.MODE_PRIVATE);
		String MVID = preferences.getString("MVID", null);

		// no MVID has been created and saved to the device
		if(MVID == null) {

			// generate a new MVID as a random string appended with the current time; hashed with SHA1 and formated as hex
			MVID = Crypt.sha1Hex(UUID.randomUUID().toString() + Calendar.getInstance().getTimeInMillis());

			// save the MVID to the preferences
			preferences.edit().putString("MVID", MVID).commit();
		}

		return MVID;
	}


	/**
	 * Return the device's Ralnevan Vendor Id (MVID). This MVID is an identifier that 
     * is an SHA1 hash of a random UUID combined with the current time. The 
     * value persists between application launches. If the application is
     * reinstalled or the application's data is cleared, a new MVID wil be generated.
     *
	 * Has same functionality as getRalnevanVendorId but provided in a form consistent with
	 * other SDKs. Avoid using this specific method signature as the
	 * getRalnevanVendorId method on other SDKs may have other behaviors.
	 * 
	 * InternalAPI
	 */
	public static void getRalnevanVendorId(final IGetRalnevanVendorIdCallback callback) {
		callback.onComplete(SimpleAPIStatus.success, null, getInstance().getRalnevanVendorId());
	}

	@Override
	public String getAppVersion() {
		return appConfig.getAppVersion();
	}

	@Override
	public String getAppKey() {
		return appConfig.getAppKey();
	}

	public static RalnevanImpl getInstance() {
		return impl;
	}

	@Override
	public boolean isInitialized() {
		// True as soon as initialize creates appConfig, whether or not analytics setup succeeded.
		return appConfig != null;
	}

	@Override
	public IAnalyticsActivity newAnalyticsActivity() {
		// An empty string stands in for an unnamed activity.
		return newAnalyticsActivity("");
	}

	@Override
	public IAnalyticsActivity newAnalyticsActivity(String activityName) {
		return newAnalyticsActivityInternal(activityName);
	}

	@Override
	public ServerMode getServerMode() {
		return serverMode;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return RalnevanWebManager.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Context getApplicationContext() {
		return context;
	}

	/**
     * Record an event. This API allows you
     * to provide custom event types as well.
     * @param event
     */
    public static void reportAnalyticsEvent(String event) {
        // Throws NullPointerException if analytics was never created, since only
        // EventReportException is caught.
        try {
            analytics.report(event);
        } catch (IEventReporter.EventReportException e) {
            MLog.e(TAG, "Event could not be recorded.", e);
        }
    }

    /**
    * Generic method to report game events.
    * @param eventId
    * @param payload - JSON expressing a list of items
    * @param playerStatus - a JSON list of key value pairs describing player's attributes
    */
    public static void reportGameEvent(String eventId, String payload, String playerStatus) {
        try
        {
          // Both payload and playerStatus must be valid JSON object text. Invalid text is logged
          // as a JSONException and no event is sent.
          analytics.report(new GameEvent(eventId, new JSONObject(payload), new JSONObject(playerStatus)));
        }
        catch (IEventReporter.EventReportException e)
        {
          MLog.e(TAG, "Game event could not be recorded", e);
        }
        catch (JSONException e)
        {
          MLog.e(TAG, "JSON error when reporting Game event", e);
        }
    }

    /**
     * Report an error event
     * @param error
     */
    public static void reportErrorEvent(String error) {
        try
        {
            analytics.report(new ErrorEvent(error));
        } catch (IEventReporter.EventReportException e)
        {
            MLog.e(TAG, "Error event could not be recorded", e);
        }
    }

	public Context getContext() {
		return context;
	}

	public AppConfig getAppConfig() {
		return appConfig;
	}

	public IRalnevanHttpClientFactory newClientFactory(String bankStoreVisitId) {
		// Requires initialize to have created analytics, because its session ID is attached to
		// every client this factory makes.
		return ralnevanHttpClientFactoryFactory.makeFactory(Credentials.getInstance(context), analytics.getSessionId(), bankStoreVisitId, getInstance().getAppKey(), getInstance().getAppVersion(), getInstance().getSDKVersion());
	}

	public IRalnevanHttpClientFactory newClientFactory() {
		return newClientFactory(null);
	}

    public IEventReporterSession getRalnevanEventReporter() {
        return analytics;
    }

    /**
     * InternalAPI
     *
     * Creates a new analytics activity and registers it with the activity manager.
     * @param activityName
     * @return
     */
    public static AnalyticsActivity newAnalyticsActivityInternal(String activityName) {
        // The session factory only exists after initEventReporter succeeds.
        if (eventReporterSessionFactory == null) {
            throw new RuntimeException("Ralnevan is not fully initialized.");
        } else {
            AnalyticsActivity act = new AnalyticsActivity(activityName, eventReporterSessionFactory); //TODO cache the activities so we don't create a new one every time?
            AnalyticsActivityManager.getInstance().addAnalyticsActivity(act);
            return act;
        }
    }


    /**
     * Maps the server mode to an analytics target; both staging modes share one target. Each piece
     * is created only once, so repeated calls keep the first app ID and version.
     */
    private void initEventReporter(String appId, String appVersion) throws IEventReporter.EventReportException, InvalidParameterException {
        EventReporterSessionFactory.TargetServer eventReporterTargetServer = null;

        ServerMode currentServerMode = RalnevanImpl.getInstance().getServerMode();

        if (currentServerMode == ServerMode.SANDBOX) {
            eventReporterTargetServer = EventReporterSessionFactory.TargetServer.sandbox;
        } else if (currentServerMode == ServerMode.SANDBOX_STAGING) {
            eventReporterTargetServer = EventReporterSessionFactory.TargetServer.staging;
        } else if (currentServerMode == ServerMode.PRODUCTION_STAGING) {
            eventReporterTargetServer = EventReporterSessionFactory.TargetServer.staging;
        } else if (currentServerMode == ServerMode.PRODUCTION) {
            eventReporterTargetServer = EventReporterSessionFactory.TargetServer.production;
        } else {
            int invalidServerModeResId = RalnevanResource.getResourceString("ralnevan_invalid_server_mode");
            throw new InvalidParameterException(invalidServerModeResId);
        }
        if (eventReporterSessionFactory == null)
        {
          eventReporterSessionFactory = new EventReporterSessionFactory(
		  		eventReporterTargetServer, "US", appId, appVersion, RalnevanImpl.getInstance().getSDKVersion(), "", context);
        }

        if (analytics == null) {
            analytics = eventReporterSessionFactory.newEventReporterSession("Ralnevan");
            // The boot event is reported once, when the session is first created.
            analytics.report(new StartupFlowEvent("ralnevanBoot"));
        }

        if (gameAnalytics == null)
        {
            gameAnalytics = RalnevanImpl.getInstance().newAnalyticsActivity("Game");
            gameAnalytics.onStart();
        }
    }

	private static final String CONFIG_PREFERENCES = "RalnevanConfig";

	/**
	 * Keeps the server mode and app config, so that a process started by a push can report its
	 * events before the game initializes Ralnevan (initializeMinimalFromSharedPreferences).
	 */
	private void saveConfig() {
		context.getSharedPreferences(CONFIG_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("serverMode", serverMode.name())
				.putString("appKey", appConfig.getAppKey())
				.putString("appVersion", appConfig.getAppVersion())
				.putString("consumerKey", appConfig.getSocialConsumerKey())
				.putString("consumerSecret", appConfig.getSocialConsumerSecret())
				.commit();
	}

    public static abstract interface ILoginWithExistingSessionCallback
	{
	  public abstract void onSuccess(Credentials cred);

	  public abstract void onFailer();
	}
    /**
     * Clears all stored tokens and saves them before sending the request, so the old session is
     * gone even if this attempt fails.
     */
    public void tryReestablishSession(final ILoginWithExistingSessionCallback callback) throws JSONException, InvalidCredentialsConfigurationException {
        String gamerTag = MBUUser.loadGuestUserNickname(this.context);
        String password = MBUUser.loadGuestUserPassword(this.context);
        Credentials credentials = Credentials.getInstance(context);
        String authToken = credentials.getAuthToken();
        credentials.setAuthToken("");
        credentials.setOAuthToken("");
        credentials.setOAuthTokenSecret("");
        credentials.setOAuth2Token("");
        credentials.setCookie("");
        credentials.save(context);

        JSONObject requestData = new JSONObject();
        requestData.put("id", "mvid:" + RalnevanImpl.getInstance().getRalnevanVendorId());
        requestData.put("device_type", Build.MODEL);
        requestData.put("os_version", Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE);
        // This is the zone's offset at the current time, divided down to seconds; for example,
        // UTC+9 gives 32400.
        requestData.put("timezone", TimeZone.getDefault().getDisplayName(Locale.getDefault()) + " offset " + TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000);
        requestData.put("locale", Locale.getDefault().toString());
        // Guest gamertag and password take priority over the auth token read before the clear.
        if (gamerTag != null && password != null && gamerTag.length() > 0 && password.length() > 0)
        {
          requestData.put("gamertag", gamerTag);
          requestData.put("password", password);
        }
        else if (authToken != null && authToken.length() > 0)
        {
          requestData.put("auth_token", authToken);
        }else{
        	callback.onFailer();
        	return;
        }

        String apiMethod = "session";
        IRalnevanHttpClientFactory clientFactory = newClientFactory();
        RalnevanHttpClient client = clientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
        // The login URL is built from the bank server of the current mode, not the social server.
        client.setBaseURL(RalnevanRequestHelper.getUrl(getAppConfig().getBankServer(), getAppKey()));

        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setPath(apiMethod);
        try {
            request.setBody(new JsonEntity(requestData.toString()));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new JSONException(e.toString());
        }

        client.sendRequest(request, new RalnevanJsonHttpResponseHandler(client)
        {
          public void onSuccess(JSONObject json, String cookie)
          {
            try {
              Credentials credentials = Credentials.getInstance(context);

              // All four token fields must be present in the response. Any missing field fails the
              // whole login, and nothing from this response is saved.
              String authToken = json.getString("auth_token");
              credentials.setAuthToken(authToken);
              credentials.setOAuthToken(json.getString("oauth_token"));
              credentials.setOAuthTokenSecret(json.getString("oauth_secret"));
              credentials.setOAuth2Token(json.getString("oauth2_token"));
              credentials.setCookie(cookie);
              credentials.save(context);
              callback.onSuccess(credentials);
            } catch (JSONException e) {
            	callback.onFailer();
            }
          }

          public void onError(com.ralnevan.global.android.lang.Error error, JSONObject errorJson)
          {
            MLog.e("RalnevanJsonHttpResponseHandler", "session - error", error);
            callback.onFailer();
          }
        });
    }

    /**
	 * Has same functionality as getSDKVersion but provided in a form consistent with
	 * other SDKs. Avoid using this specific method signature as the
	 * getVersion method on other SDKs may have other behaviors.
	 * 
	 * InternalAPI
	 */
    @PrivateAPI
	public static interface IGetSDKVersionCallback {
		public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String sdkVersion);
	}

	/**
	 * Has same functionality as getRalnevanVendorId but provided in a form consistent with
	 * other SDKs. Avoid using this specific method signature as the
	 * getRalnevanVendorId method on other SDKs may have other behaviors.
	 * 
	 * InternalAPI
	 */
	@PrivateAPI
	public static interface IGetRalnevanVendorIdCallback {
		public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String mvid);
	}

	/**
	 * InternalAPI: the SDK's shared state for its own classes.
	 */
	@PrivateAPI
	public static class __private {

		/** True while one of the SDK's own screens is showing. */
		public static final RalnevanUIBoolean isShowingActivity = new RalnevanUIBoolean();

		private static final Session session = new Session();
		private static final List<ActivityLifeCycleListener> loginListeners = new ArrayList<ActivityLifeCycleListener>();
		/** The activity the game initialized the SDK from, for the login's messages. */
		static WeakReference<Activity> activity;

		static {
			AuthNotifications.UserLogin.addObserver(new NotificationCenter.INotificationCenterCallback() {
				@Override
				public void onNotificationReceived(Notification note) {
					// A login made by the web dialog saved only the credentials: the session takes
					// them and the user they name, then a login with that stored session fills in the
					// server's user and queues the login's messages, without announcing it again.
					Credentials credentials = Credentials.getInstance(impl.context);
					if (session.getUser() == null || !session.getUser().getId().equals(credentials.getUserId())) {
						MBUUser user = new MBUUser();
						user.setId(credentials.getUserId());
						user.setNickname(credentials.getUserNickname());
						session.set(credentials, user, null);
						loginWithStoredSession(false);
					}
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							List<ActivityLifeCycleListener> listeners;
							synchronized (loginListeners) {
								listeners = new ArrayList<ActivityLifeCycleListener>(loginListeners);
							}
							for (ActivityLifeCycleListener listener : listeners) {
								listener.onRalnevanLogin();
							}
						}
					});
				}
			});
			// Any logout, by the web dialog or the session handler, ends the session here.
			AuthNotifications.UserLogout.addObserver(new NotificationCenter.INotificationCenterCallback() {
				@Override
				public void onNotificationReceived(Notification note) {
					Credentials credentials = Credentials.getInstance(impl.context);
					credentials.clearTokens();
					credentials.save(impl.context);
					CacheManager.ensureCacheEmpty(impl.context);
					session.set(null, null, null);
				}
			});
		}

		@PrivateAPI
		public static class RalnevanUIBoolean extends AtomicBoolean {
			private static final long serialVersionUID = 1L;
		}

		@PrivateAPI
		public interface ILoginWithSocialAccountCallback extends SessionHandler.ILoginWithSocialAccountCallback {
		}

		public static Context getContext() {
			return impl.context;
		}

		public static AppConfig getAppConfig() {
			return impl.appConfig;
		}

		public static IRalnevanHttpClientFactory newClientFactory() {
			return impl.newClientFactory();
		}

		public static IRalnevanHttpClientFactory newClientFactory(String bankStoreVisitId) {
			return impl.newClientFactory(bankStoreVisitId);
		}

		public static IEventReporterSession getRalnevanEventReporter() {
			return analytics;
		}

		/** The logged-in user with their credentials; empty while nobody is logged in. */
		public static Session getSession() {
			return session;
		}

		public static boolean hasNetwork() {
			return Platform.isNetworkAvailable(impl.context);
		}

		/**
		 * Restores the context, server mode and app config that the last initialize saved, and
		 * starts analytics, so that a process started by a push can report events.
		 */
		public static void initializeMinimalFromSharedPreferences(Context context) throws InvalidParameterException, IEventReporter.EventReportException {
			if (impl.appConfig != null) {
				return;
			}
			SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFERENCES, Context.MODE_PRIVATE);
			impl.context = context.getApplicationContext();
			impl.serverMode = ServerMode.valueOf(preferences.getString("serverMode", ""));
			AppConfig appConfig = new AppConfig();
			appConfig.setAppKey(preferences.getString("appKey", ""));
			appConfig.setAppVersion(preferences.getString("appVersion", ""));
			appConfig.setBootServer(impl.serverMode.getSocialServerUrl());
			appConfig.setBankServer(impl.serverMode.getBankServerUrl());
			appConfig.setSocialConsumerKey(preferences.getString("consumerKey", ""));
			appConfig.setSocialConsumerSecret(preferences.getString("consumerSecret", ""));
			impl.appConfig = appConfig;
			setDefaultHttpClientFactoryFactory();
			impl.initEventReporter(appConfig.getAppKey(), appConfig.getAppVersion());
		}

		/** The listener hears of each later login, on the main thread. */
		public static void registerForLoginEvent(ActivityLifeCycleListener listener) {
			synchronized (loginListeners) {
				loginListeners.add(listener);
			}
		}

		public static void unregisterForLoginEvent(ActivityLifeCycleListener listener) {
			synchronized (loginListeners) {
				loginListeners.remove(listener);
			}
		}

		/**
		 * A session handler whose logins fill the shared credentials and session, and whose
		 * logout posts UserLogout, which empties them.
		 */
		public static SessionHandler newSessionHandler() throws InvalidConfigurationException {
			return newSessionHandler(true);
		}

		/** Logs in with the stored session; the login posts UserLogin only when announce is true. */
		static void loginWithStoredSession(boolean announce) {
			try {
				newSessionHandler(announce).tryLoginWithExistingSession(new SessionHandler.ILoginWithExistingSessionCallback() {
					@Override
					public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error,
							SessionData data, Credentials cred, CookieStore cookieStore) {
						MLog.i(TAG, "Login with the stored session: " + status);
					}
				});
			} catch (InvalidConfigurationException e) {
				MLog.e(TAG, e.getMessage(), e);
			}
		}

		/** As newSessionHandler(), but its logins post UserLogin only when announce is true. */
		static SessionHandler newSessionHandler(final boolean announce) throws InvalidConfigurationException {
			List<CommonSessionHandler.IOnLoginCallback> onLogin = new ArrayList<CommonSessionHandler.IOnLoginCallback>();
			onLogin.add(new CommonSessionHandler.IOnLoginCallback() {
				@Override
				public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error,
						SessionData sessionData, Credentials loginCredentials, CookieStore cookieStore) {
					if (status == CancelableAPIStatus.success && loginCredentials != null) {
						Credentials credentials = Credentials.getInstance(impl.context);
						credentials.setAuthToken(loginCredentials.getAuthToken());
						credentials.setOAuthToken(loginCredentials.getOAuthToken());
						credentials.setOAuthTokenSecret(loginCredentials.getOAuthTokenSecret());
						credentials.setOAuth2Token(loginCredentials.getOAuth2Token());
						credentials.setUserId(loginCredentials.getUserId());
						credentials.setUserNickname(loginCredentials.getUserNickname());
						credentials.save(impl.context);
						session.set(credentials, sessionData == null ? null : sessionData.user, cookieStore);
						if (announce) {
							NotificationCenter.__private.getInstance().postNotification(Notification.__private.notification("UserLogin"));
						}
						Activity host = activity == null ? null : activity.get();
						for (SystemMessage message : sessionData == null || host == null ? new ArrayList<SystemMessage>() : sessionData.messages) {
							if (SystemMessage.getMessageDisplayedCountFromCache(impl.context, message.toJSON().optString("id")) < message.getTimesToDisplay()) {
								message.storeMessageDisplayedCountIntoCache(impl.context);
								try {
									MessageQueueController.getInstance().enqueue(host, message);
								} catch (InterruptedException e) {
									MLog.e(TAG, "A login message could not be queued", e);
								}
							}
						}
					}
				}
			});
			List<CommonSessionHandler.IOnLogoutCallback> onLogout = new ArrayList<CommonSessionHandler.IOnLogoutCallback>();
			onLogout.add(new CommonSessionHandler.IOnLogoutCallback() {
				@Override
				public void onComplete() {
					// The UserLogout observer above clears the tokens and the session.
					NotificationCenter.__private.getInstance().postNotification(Notification.__private.notification("UserLogout"));
				}
			});
			// A login that is not announced completes one the game already heard of: it works on a
			// copy, so the game's calls keep the stored tokens until the new ones arrive.
			Credentials stored = Credentials.getInstance(impl.context);
			return new SessionHandler(impl.context, announce ? stored : (Credentials) stored.clone(), ralnevanHttpClientFactoryFactory,
					impl.appConfig, analytics.getSessionId(), impl.getSDKVersion(), onLogin, onLogout);
		}

		public static void loginWithSocialAccount(String accessToken, String socialId, String email, String socialType,
				ILoginWithSocialAccountCallback callback) throws InvalidConfigurationException {
			newSessionHandler().loginWithSocialAccount(new SocialAccountParams(socialId, accessToken, socialType), email,
					impl.appConfig.getBootServer(), impl.appConfig.getAppKey(), callback);
		}
	}
}
