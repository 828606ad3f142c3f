/*
 * Implementers receive message strings and console messages with an error flag, and answer
 * needsUnwrappingHelp.
 */
package com.ralnevan.global.android;

public interface RalnevanTunnelClient
{
  public abstract void receiveMessage(String message);

  public abstract void onConsoleMessage(String message, boolean isError);

  public abstract boolean needsUnwrappingHelp();
}
