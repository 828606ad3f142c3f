/*
 * Exposes a profanity check as a static method that forwards to one IProfanityImpl. ProfanityImpl
 * installs itself as that backend when loadImpl loads it by name; if that class is missing, only
 * an error is logged.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;

@PublicAPI
public class Profanity
{
  private static final String TAG = "Profanity";
  private static IProfanityImpl impl;

  static
  {
    loadImpl();
  }

  // Loading the implementation class makes it register itself through its static initializer
  static void loadImpl()
  {
    try
    {
      Class.forName("com.ralnevan.global.android.social.common.ProfanityImpl");
    }
    catch (ClassNotFoundException e)
    {
      MLog.e("Profanity", "Not implemented", e);
    }
  }

  static void setProfanityImpl(IProfanityImpl profanityImpl)
  {
    impl = profanityImpl;
  }

  public static void checkProfanity(String text, ICheckProfanityCallback onComplete)
  {
    impl.checkProfanity(text, onComplete);
  }

  @PublicAPI
  public static abstract interface ICheckProfanityCallback
  {
    /**
     * isValid carries the answer of the check; ProfanityImpl reports false when it rejects the
     * input as an invalid parameter.
     */
    public abstract void onComplete(SimpleAPIStatus status, Error error, boolean isValid);
  }
}
