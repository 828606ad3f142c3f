/*
 * Static holder for the context, app configuration and session. The three on...Initialized
 * callbacks fill it, and the nested __private getters read it back. Each getter returns null until
 * its matching setter has run, and a later call replaces the earlier value.
 */
package com.ralnevan.ww.android;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;

@PrivateAPI
public class WWRalnevan {
  
  private static Context context;
  public static void onContextInitialized(Context context) {
    WWRalnevan.context = context;    
  }
 
  private static AppConfig appConfig;
  public static void onAppConfigInitialized(AppConfig appConfig) {
    WWRalnevan.appConfig = appConfig;
  }
  
  private static Session session;
  public static void onSessionInitialized(Session session) {
    WWRalnevan.session = session;
  }
  
  @PrivateAPI
  public static class __private {
    public static Context getContext() {
      return WWRalnevan.context;
    }
    
    public static AppConfig getAppConfig() {
      return WWRalnevan.appConfig;
    }
    
    public static Session getSession() {
      return WWRalnevan.session;
    }
  }
}
