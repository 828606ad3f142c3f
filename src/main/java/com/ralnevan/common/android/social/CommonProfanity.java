/*
 * Sends a string to WWProfanity for a profanity check, and hands back the boolean result through
 * the caller's callback.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Profanity;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.social.WWProfanity;

/**
 * <p>This class resides in the Common Layer and forwards profanity checks to WWProfanity.</p>
 */
@PrivateAPI
public class CommonProfanity {
    
	@PrivateAPI
    public interface ICheckProfanityCallback extends Profanity.ICheckProfanityCallback {
        public void onComplete(final SimpleAPIStatus status, final Error error, final boolean result);
    }
	
	/**
	 * The string is forwarded unchanged, so rejecting bad input is up to WWProfanity through the
	 * declared InvalidParameterException.
	 */
	public static void checkProfanity(final String string, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebViewURL, final ICheckProfanityCallback callback) throws InvalidParameterException {
		WWProfanity.checkProfanity(string, moHTTPClientFactory, appServerURL, baseWebViewURL, callback);
	}

}
