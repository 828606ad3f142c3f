/*
 * Maps resource names to Android resource IDs through RalnevanResources, and turns a string ID
 * into text. All of them use the application context that RalnevanImpl stores on initialize or
 * initializeMinimalFromSharedPreferences.
 */
package com.ralnevan.global.android;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.util.RalnevanResources;

/**
 * Resource ID lookups by name. Each one reads the shared context from RalnevanImpl, so they depend
 * on initialize having run.
 */
@PrivateAPI
public class RalnevanResource
{
  private static final String TAG = "RalnevanResource";

  /**
   * RalnevanImpl passes this ID to getString for the SDK version, and to InvalidParameterException
   * for an unsupported server mode.
   */
  public static final int getResourceString(String name)
  {
    return RalnevanResources.string(RalnevanImpl.getInstance().getContext(), name);
  }

  public static final int getResourceDrawable(String name)
  {
    return RalnevanResources.drawable(RalnevanImpl.getInstance().getContext(), name);
  }

  public static final int getResourceId(String name)
  {
    return RalnevanResources.id(RalnevanImpl.getInstance().getContext(), name);
  }

  public static final int getResourceLayout(String name)
  {
    return RalnevanResources.layout(RalnevanImpl.getInstance().getContext(), name);
  }

  public static final int getResourceMenu(String name)
  {
    return RalnevanResources.menu(RalnevanImpl.getInstance().getContext(), name);
  }

  public static final int getResourceStyle(String name)
  {
    return RalnevanResources.style(RalnevanImpl.getInstance().getContext(), name);
  }

  public static String getString(int i) {
	  
	  // A null context gives an empty string instead of an exception, so getSDKVersion returns ""
	  // before initialization.
	  if (RalnevanImpl.getInstance().getContext() == null) {
		  MLog.e(TAG, "getString - context is null. Please call Ralnevan.initialize first");
		  return "";
	  }
	  return RalnevanImpl.getInstance().getContext().getString(i);
  }
}
