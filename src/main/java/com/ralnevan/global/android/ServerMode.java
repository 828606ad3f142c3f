/*
 * Each mode holds four hosts: social, bank, assets and web view. RalnevanImpl copies the social
 * and bank hosts into AppConfig as the boot and bank servers. It also saves the mode's name so
 * that a later process can restore it.
 */
package com.ralnevan.global.android;

import android.content.Context;

import com.ralnevan.annotations.proguard.PublicAPI;

@PublicAPI
public enum ServerMode
{
  /**
   * initializeMinimalFromSharedPreferences restores the saved name with valueOf, so renaming a
   * constant breaks that restore.
   */
  PRODUCTION("app.platform.example", "bank.platform.example", "assets.platform.example", "prod.web.platform.example"),

  SANDBOX("app-sandbox.platform.example", "bank-sandbox.platform.example", "assets-sandbox.platform.example", "sandbox.web.platform.example"),

  PRODUCTION_STAGING("app.staging.platform.example", "bank.staging.platform.example", "assets.staging.platform.example", "staging.web.platform.example"),

  SANDBOX_STAGING("app-sandbox.staging.platform.example", "bank-sandbox.staging.platform.example", "assets-sandbox.staging.platform.example", "staging.web.platform.example"),

  /**
   * These modes have empty hosts, and initEventReporter rejects them with
   * InvalidParameterException. initialize catches it, so analytics stays unset.
   */
  TESTING("", "", "", ""),

  PRODUCTION_WITHOUT_SSL("", "", "", ""),

  SANDBOX_TESTING("", "", "", ""),

  SANDBOX_DEVELOPMENT("", "", "", "");

  private String socialServerUrl;
  private String bankServerUrl;
  private String assetsServerUrl;
  private String webviewUrl;

  private ServerMode(String socialServerUrl, String bankServerUrl, String assetsServerUrl, String webviewUrl)
  {
    this.socialServerUrl = socialServerUrl;
    this.bankServerUrl = bankServerUrl;
    this.assetsServerUrl = assetsServerUrl;
    this.webviewUrl = webviewUrl;
  }

  public String getSocialServerUrl() {
    return this.socialServerUrl;
  }
  public String getBankServerUrl() {
    return this.bankServerUrl;
  }
  public String getAssetsServerUrl() {
    return this.assetsServerUrl;
  }
  
  public String getWebviewUrl(Context context) {
	  return webviewUrl;
  }
}
