/*
 * Declares the operations a service backend must provide for login and logout, promotions, balance
 * queries, and showing or hiding community and balance UI on an Activity. Results come back
 * through Service callback types.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.global.android.data.User;

import java.util.List;

public abstract interface IServiceImpl
{
  public abstract void executeLogin(Activity activity, Service.IExecuteLoginCallback callback);

  /**
   * Extra login parameters arrive as two parallel lists, one of keys and one of values, that pair
   * up by position.
   */
  public abstract void executeLoginWithParams(Activity activity, List<String> keys, List<String> values, Service.IExecuteLoginWithParamsCallback callback);

  public abstract void executeLogout(Activity activity, Service.IExecuteLogoutCallback callback);

  public abstract void showPromotions(Activity activity, List<String> keys, List<String> values, Service.IShowPromotionsCallback callback);

  public abstract void getCurrentBalanceDetails(int value, Service.IGetCurrentBalanceDetailsCallback callback);

  public abstract void showCommunityUI(Activity activity);

  public abstract void showCommunityButton(Activity activity, Service.Gravity gravity, String theme);

  public abstract void hideCommunityButton(Activity activity);

  public abstract void getBalanceButton(Activity activity, int width, int height, Service.IGetBalanceButtonCallback callback);

  /**
   * Unlike getBalanceButton, which takes only a size, this also takes a left and top position
   * along with width and height.
   */
  public abstract void showBalanceButton(Activity activity, int left, int top, int width, int height, Service.IShowBalanceButtonCallback callback);

  public abstract void hideBalanceButton(Activity activity);

  public abstract void openBankDialog(Activity activity);

  public abstract void openUserProfile(Activity activity, User user);
}
