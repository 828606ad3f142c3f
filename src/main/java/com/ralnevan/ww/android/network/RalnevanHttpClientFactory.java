/*
 * Holds credentials and client settings once and builds a fresh RalnevanHttpClient on each
 * newClient call, so callers choose only the OAuth version per client.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;

public class RalnevanHttpClientFactory implements IRalnevanHttpClientFactory {

    /**
     * Stored as given; a null value is not rejected here, but newClient then throws because
     * validation rejects null credentials.
     */
    private Credentials cred;
    private String analyticsSessionId;
    private String appId;
    private String appVersion;
    private String sdkVersion;
    private String bankStoreVisitId;

    /**
     * Constructs a new RalnevanHttpClient factory that creates RalnevanHttpClient
     * instances sharing the given credentials and settings.
     * 
     * @param cred
     *            the credential to be used to authenticate
     */
    
    public RalnevanHttpClientFactory(Credentials cred,
    		String analyticsSessionId, String bankStoreVisitId, String appId, String appVersion, String sdkVersion) {
        this.cred = cred;
        this.analyticsSessionId = analyticsSessionId;
        this.appId = appId;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.bankStoreVisitId = bankStoreVisitId;
    }

    /**
     * Always uses the credentials constructor, so credentials that fail validation raise
     * InvalidCredentialsConfigurationException here; every client built shares this same
     * Credentials object.
     */
    @Override
    public RalnevanHttpClient newClient(int oauthVersion)
            throws InvalidCredentialsConfigurationException {
        RalnevanHttpClient client = 
        		new RalnevanHttpClient(this.cred, oauthVersion, this.analyticsSessionId, this.bankStoreVisitId, this.appId,
                        this.appVersion, this.sdkVersion);

        return client;
    }

}
