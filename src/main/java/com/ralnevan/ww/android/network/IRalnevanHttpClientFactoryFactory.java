package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.util.Credentials;

/**
 * A main-game specific factory interface for what is essentially a factory
 * for constructing a new Ralnevan HTTP client.
 */
public interface IRalnevanHttpClientFactoryFactory
{
  /**
   * Create a new IRalnevanHttpClientFactory.
   */
  IRalnevanHttpClientFactory makeFactory(Credentials credentials,String ralnevanBuildId, String productId, String env, String bootServer, String libraryVersion);
}
