/*
 * Implements the Auth calls. Token authorization goes to WWAuth with a client factory, boot server
 * and app key, and the result is relayed to the caller. Both user-upgrade calls first require
 * Ralnevan to be initialized, then open the web USER_UPGRADE flow. They turn its dismiss, error
 * and success statuses into CancelableAPIStatus cancel, error and success. One instance is
 * installed into Auth when the class loads.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.social.WWAuth;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;

import java.util.HashMap;
import java.util.List;

public final class AuthImpl extends CommonAPIBase implements IAuthImpl {

    private static final String TAG = AuthImpl.class.getSimpleName();

    static {
        Auth.setAuthImpl(new AuthImpl());
    }
    
    @Override
    public void authorizeToken(String request, final Auth.IAuthorizeTokenCallback onComplete) {
        try{
    		// Only InvalidParameterException is caught here; it is reported as INVALID_ARGUMENT
    		// with a null verifier.
    		WWAuth.authorizeToken(request, RalnevanImpl.getInstance().newClientFactory(), RalnevanImpl.getInstance().getAppConfig().getBootServer(), Ralnevan.getInstance().getAppKey(),
    				new Auth.IAuthorizeTokenCallback() {

						@Override
						public void onComplete(SimpleAPIStatus status, Error error, String verifier) {
							onComplete.onComplete(status, error, verifier);
						}
					});
        } catch(InvalidParameterException e){
			Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            MLog.e(TAG, error.getDescription(), error);
            onComplete.onComplete(SimpleAPIStatus.error, error, null);
        }
    }

	@Override
	public void executeUserUpgrade(Activity activity, final Auth.IExecuteUserUpgradeCallback onComplete) {    	
		// Checked first, so the web flow is never opened before initialization; the error is
		// reported at once through the callback.
		if(!Ralnevan.isInitialized()){
			onComplete.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
		} else{
			// null sends no extra parameters to the web flow.
			RalnevanWebManager.openRalnevanWeb(activity, RalnevanWebManager.Action.USER_UPGRADE, null, new RalnevanWebManager.IOpenRalnevanWebCallback(){

				@Override
				public void onComplete(DismissableAPIStatus status, Error error, HashMap<String, String> results) {
						// The web error is passed on only for the error status; dismiss and
						// success report a null error.
						if(status == DismissableAPIStatus.dismiss){
							onComplete.onComplete(CancelableAPIStatus.cancel, null);
						} else if(status == DismissableAPIStatus.error){
							onComplete.onComplete(CancelableAPIStatus.error, error);
						} else if(status == DismissableAPIStatus.success){
							onComplete.onComplete(CancelableAPIStatus.success, null);
						}
				}
				
			});
		}
	}

	@Override
	public void executeUserUpgradeWithParams(Activity activity, List<String> keys, List<String> values, final Auth.IExecuteUserUpgradeWithParamsCallback onComplete) {
		if(!Ralnevan.isInitialized()){
			onComplete.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
		}
		else{
			// Pairs keys with values by index; a repeated key keeps its last value, and a null
			// keys list throws here.
			HashMap<String,String> data = new HashMap<String,String>();
			for(int i =0; i< keys.size();i++){
				data.put(keys.get(i), values.get(i));
			}
			// Unlike executeUserUpgrade, this call sends the paired data and an extra false
			// argument to the web flow.
			RalnevanWebManager.openRalnevanWeb(activity, RalnevanWebManager.Action.USER_UPGRADE, data, false, new RalnevanWebManager.IOpenRalnevanWebCallback(){
				
				@Override
				public void onComplete(DismissableAPIStatus status, Error error, HashMap<String, String> results) {
						if(status == DismissableAPIStatus.dismiss){
							onComplete.onComplete(CancelableAPIStatus.cancel, null);
						} else if(status == DismissableAPIStatus.error){
							onComplete.onComplete(CancelableAPIStatus.error, error);
						} else if(status == DismissableAPIStatus.success){
							onComplete.onComplete(CancelableAPIStatus.success, null);
						}
				}
				
			});
		}
	}

}
