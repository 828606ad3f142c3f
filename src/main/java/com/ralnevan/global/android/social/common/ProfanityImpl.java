/*
 * Implements the profanity check by sending the text to WWProfanity with a new client factory, the
 * boot server and the app key, and relaying its answer to the caller's callback.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.social.WWProfanity;

public class ProfanityImpl extends CommonAPIBase
  implements IProfanityImpl
{
  static
  {
    // Runs when Profanity loads this class by name, and makes this instance the backend.
    Profanity.setProfanityImpl(new ProfanityImpl());
  }

  public void checkProfanity(String text, final Profanity.ICheckProfanityCallback onComplete)
  {
    try
    {
      WWProfanity.checkProfanity(text, RalnevanImpl.getInstance().newClientFactory(), RalnevanImpl.getInstance().getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey(), new Profanity.ICheckProfanityCallback()
      {
        public void onComplete(SimpleAPIStatus status, Error error, boolean isValid)
        {
          onComplete.onComplete(status, error, isValid);
        }
      });
    }
    catch (InvalidParameterException e)
    {
      Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
      // A rejected parameter is reported as an error with isValid set to false; unlike PeopleImpl,
      // nothing is logged here.
      onComplete.onComplete(SimpleAPIStatus.error, error, false);
    }
  }
}
