/*
 * Static entry points that forward each call to the shared session from FacebookSessionSingleton,
 * so callers need no FacebookSession reference. Each nested callback interface adds nothing to the
 * FacebookSession interface it extends. It lets callers name the type from this class and still
 * pass it where the session expects the original.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PrivateAPI;

@PrivateAPI
public class FacebookSessionRalnevanInterface {
    /**
     * Call complete interface for linkCurrentUserToCurrentFacebookAccount method
     */
    public interface ILinkCurrentUserToCurrentFacebookAccountCallback extends FacebookSession.ILinkCurrentUserToCurrentFacebookAccountCallback {
    }

    public static void linkCurrentUserToCurrentFacebookAccount(
            String facebookId, String firstName, String lastName,
            ILinkCurrentUserToCurrentFacebookAccountCallback onComplete)
    {
        // Each method here uses FacebookSessionSingleton, so the first call creates the session
        // with the current Ralnevan context.
        FacebookSessionSingleton.getInstance().linkCurrentUserToCurrentFacebookAccount(facebookId, firstName, lastName, onComplete);
    }

    public interface IShowShareDialogCallback extends FacebookSession.IShowShareDialogCallback {
    }

    /**
     * The activity is handed to the session unchanged.
     */
    public static void showShareDialog(Activity activity, IShowShareDialogCallback callback) {
        FacebookSessionSingleton.getInstance().showShareDialog(activity, callback);
    }

    public interface IShowInviteDialogCallback extends FacebookSession.IShowInviteDialogCallback {
    }

    public static void showInviteDialog(Activity activity, String message, IShowInviteDialogCallback callback)
    {
        FacebookSessionSingleton.getInstance().showInviteDialog(activity, message, callback);
    }

    public interface ILoginToFacebookCallback extends FacebookSession.ILoginToFacebookCallback
    {
    }

    /**
     * Only the Activity-based login is offered here; Ralnevan sign-in through Facebook stays on
     * FacebookSession.
     */
    public static void loginToFacebook(Activity activity, ILoginToFacebookCallback callback) {
        FacebookSessionSingleton.getInstance().loginToFacebook(activity, callback);
    }

    public interface IIsSessionValidCallback extends FacebookSession.IIsSessionValidCallback
    {
    }

    /**
     * Needs no Activity; validity is reported only through the callback.
     */
    public static void isSessionValid(IIsSessionValidCallback callback)
    {
        FacebookSessionSingleton.getInstance().isSessionValid(callback);
    }

    public interface IGetFriendsCallback extends FacebookSession.IGetFriendsCallback {
    }

    /**
     * howMany and offset go to the session unchanged, with no range check here.
     */
    public static void getFriends(Activity activity, int howMany, int offset, IGetFriendsCallback callback) {
        FacebookSessionSingleton.getInstance().getFriends(activity, howMany, offset,callback);
    }
}
