/*
 * Carries out the app data calls by passing them to WWAppdata with a new client factory, the boot
 * server and the app key from RalnevanImpl. The result WWAppdata reports is passed to the caller's
 * callback unchanged. Failures raised before or during the call are reported through the same
 * callback with SimpleAPIStatus.error: InvalidParameterException becomes
 * COMMON_APIMETHOD_INVALID_ARGUMENT, and InvalidCredentialsConfigurationException becomes
 * RALNEVAN_NOT_INITIALIZED. One instance is created when the class loads and is handed to Appdata.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.WWAppdata;

import java.util.HashMap;
import java.util.List;

public class AppdataImpl extends CommonAPIBase implements IAppdataImpl{
	String TAG = AppdataImpl.class.getSimpleName();
	
	private static AppdataImpl impl = new AppdataImpl();
	
	static {
        Appdata.setAppdataImpl(impl);
    }
	
	@Override
	public void getEntries(List<String> keys, final Appdata.IGetEntriesCallback onComplete){
		try {
			// Only getEntries needs the user id; update and delete send none.
			String userId = Credentials.getInstance(RalnevanImpl.getInstance().getApplicationContext()).getUserId();
			// A null or empty user id ends the call with UNAUTHORIZED, with null keys and values
			// and no request sent.
			if (userId == null || "".equals(userId)) {
				Error error = new Error(ErrorMap.UNAUTHORIZED);
				MLog.e(TAG, error.getDescription(), error);
                onComplete.onComplete(SimpleAPIStatus.error, error, null, null);
                return;
			}
			WWAppdata.getEntries(userId, keys, RalnevanImpl.getInstance().newClientFactory(),
					RalnevanImpl.getInstance().getAppConfig().getBootServer(), RalnevanImpl.getInstance().getAppKey(),
					new Appdata.IGetEntriesCallback() {
						
						@Override
						public void onComplete(SimpleAPIStatus result, Error err, List<String> keys, List<String> values) {
							// Relays the four values as received, so the caller sees WWAppdata's
							// result as is.
							onComplete.onComplete(result, err, keys, values);
						}
					});
		} catch(InvalidParameterException e){
			Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT,e);
			MLog.e(TAG, error.getDescription(), error);
            onComplete.onComplete(SimpleAPIStatus.error, error, null, null);
		} catch (InvalidCredentialsConfigurationException e) {
			Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
			MLog.e(TAG, error.getDescription(), error);
            onComplete.onComplete(SimpleAPIStatus.error, error, null, null);
		}
    }

	@Override
    public void updateEntries(List<String> keys, List<String> values, final Appdata.IUpdateEntriesCallback onComplete){   
		// Rejects null, empty or unequal lists before any request; for example 2 keys with 1 value
		// ends here with INVALID_ARGUMENT and a null errKey.
		if(keys == null || keys.size() == 0 || values == null || values.size() ==0 || keys.size() != values.size()){
			Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
			MLog.e(TAG, error.getDescription(), error);
            onComplete.onComplete(SimpleAPIStatus.error, error, null);
			return;
		}
		try {
			// Pairs keys and values by index; a repeated key keeps its last value, so keys [a, a]
			// with values [1, 2] send {a=2}.
			HashMap<String,String> data = new HashMap<String,String>();
			for(int i = 0 ;i<keys.size();i++){
				data.put(keys.get(i), values.get(i));
			}
			WWAppdata.updateEntries(data, RalnevanImpl.getInstance().newClientFactory(),
					RalnevanImpl.getInstance().getAppConfig().getBootServer(), RalnevanImpl.getInstance().getAppKey(),
					new Appdata.IUpdateEntriesCallback() {
						
						@Override
						public void onComplete(SimpleAPIStatus result, Error err, List<String> errKey) {
							onComplete.onComplete(result, err, errKey);
						}
					});
		} catch(InvalidParameterException e){
			Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
			MLog.e(TAG, error.getDescription(), error);
            onComplete.onComplete(SimpleAPIStatus.error, error, null);
		} catch (InvalidCredentialsConfigurationException e) {
			Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
			MLog.e(TAG, error.getDescription(), error);
            onComplete.onComplete(SimpleAPIStatus.error, error, null);
		}
    }

	@Override
    public void deleteEntries(List<String> keys, final Appdata.IDeleteEntriesCallback onComplete){
		try {
			// The keys are passed on without local checks; an InvalidParameterException thrown
			// from this call is reported as INVALID_ARGUMENT.
			WWAppdata.deleteEntries(keys, RalnevanImpl.getInstance().newClientFactory(), 
					RalnevanImpl.getInstance().getAppConfig().getBootServer(), RalnevanImpl.getInstance().getAppKey(),
					new Appdata.IDeleteEntriesCallback() {
						
						@Override
						public void onComplete(SimpleAPIStatus result, Error err, List<String> errKey) {
							onComplete.onComplete(result, err, errKey);
						}
					});
		} catch(InvalidParameterException e){
			Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
			MLog.e(TAG, error.getDescription(), error);
            onComplete.onComplete(SimpleAPIStatus.error, error, null);
		} catch (InvalidCredentialsConfigurationException e) {
			Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
			MLog.e(TAG, error.getDescription(), error);
            onComplete.onComplete(SimpleAPIStatus.error, error, null);
		}
    }
}
