/*
 * Contract behind Auth; results come back through callbacks, and the upgrade calls take the
 * Activity that AuthImpl opens the web flow from.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

import java.util.List;

public interface IAuthImpl {

	void authorizeToken(String request, Auth.IAuthorizeTokenCallback onComplete);
	void executeUserUpgrade(Activity activity, Auth.IExecuteUserUpgradeCallback onComplete);
	void executeUserUpgradeWithParams(Activity activity, List<String> keys, List<String> values, Auth.IExecuteUserUpgradeWithParamsCallback onComplete);
}
