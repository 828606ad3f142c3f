package com.ralnevan.ww.android;

/**
 * AppConfig holds the application-specific configuration: servers, app key,
 * social consumer credentials and app version information.
 */
public class AppConfig {

  private String bootServer;
  private String appKey;
  private String socialConsumerKey;
  private String socialConsumerSecret;
  private String appVersion;
  private int appVersionCode;
  private String appVersionName;
  private String bankServer;

  /**
   * Get the boot server URL
   * 
   * @return String Boot server URL
   */
  public String getBootServer() {
    return bootServer;
  }

  /**
   * Get the application key
   * 
   * @return String App Key
   */
  public String getAppKey() {
    return appKey;
  }

  /**
   * Get the social consumer key
   * 
   * @return String Consumer Key
   */
  public String getSocialConsumerKey() {
    return socialConsumerKey;
  }

  /**
   * Get the social consumer secret
   * 
   * @return String Consumer Secret
   */
  public String getSocialConsumerSecret() {
    return socialConsumerSecret;
  }

  /**
   * Set the boot server URL
   * 
   * @param bootServer
   *          Boot server URL
   */
  public void setBootServer(String bootServer) {
    this.bootServer = bootServer;
  }

  /**
   * Set the application key
   * 
   * @param appKey
   *          Application key
   */
  public void setAppKey(String appKey) {
    this.appKey = appKey;
  }

  /**
   * Set the social consumer key
   * 
   * @param socialConsumerKey
   *          Consumer key
   */
  public void setSocialConsumerKey(String socialConsumerKey) {
    this.socialConsumerKey = socialConsumerKey;
  }

  /**
   * Set the social consumer secret
   * 
   * @param socialConsumerSecret
   *          Consumer secret
   */
  public void setSocialConsumerSecret(String socialConsumerSecret) {
    this.socialConsumerSecret = socialConsumerSecret;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  public int getAppVersionCode() {
    return appVersionCode;
  }

  public void setAppVersionCode(int appVersionCode) {
    this.appVersionCode = appVersionCode;
  }

  public String getAppVersionName() {
    return appVersionName;
  }

  public void setAppVersionName(String appVersionName) {
    this.appVersionName = appVersionName;
  }

  public String getBankServer() {
    return bankServer;
  }

  public void setBankServer(String bankServer) {
    this.bankServer = bankServer;
  }
}
