package com.ralnevan.global.android;

/**
 * Receives messages and console output passed through a tunnel.
 */
public interface RalnevanTunnelClient
{
  public abstract void receiveMessage(String paramString);

  public abstract void onConsoleMessage(String paramString, boolean paramBoolean);

  public abstract boolean needsUnwrappingHelp();
}
