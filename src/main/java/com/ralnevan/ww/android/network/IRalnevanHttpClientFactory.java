package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

/**
 * A factory interface for constructing a new Ralnevan HTTP client.
 */
public interface IRalnevanHttpClientFactory
{
	/**
	 * Create a new HTTP client.
	 * 
	 * @throws com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException 
	 */
	public RalnevanHttpClient newClient(int oauthVersion) throws InvalidCredentialsConfigurationException;
}
