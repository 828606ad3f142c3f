/*
 * Holds the signed-in state (credentials, user and cookie store) in one object. Every method is
 * synchronized on the instance, so a reader never sees a half-updated set. set replaces all three
 * at once. updateUserWithNewVersion replaces only the user and refuses one with a different id.
 * hasToken reads the credentials through getCredentials.
 */
package com.ralnevan.ww.android;

import com.ralnevan.global.android.data.User;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

public class Session {
    /**
     * This is an inner, non-static exception, so it can only be built with an enclosing Session
     * instance, as updateUserWithNewVersion does.
     */
    public class LoggedInWithADifferentUser extends Exception {
        private static final long serialVersionUID = 1L;

        public LoggedInWithADifferentUser(String expectedUserId, String invalidUserId) {
            super("The specified user with id " + invalidUserId
                    + " has not the same id as the user that is currently logged in ("
                    + expectedUserId + ") ");
        }
    }
    
    private User user;
    private Credentials cred;
    private CookieStore cookieStore;

    public synchronized void set(Credentials cred, User user, CookieStore cookieStore) {
        this.cred = cred;
        this.user = user;
        this.cookieStore = cookieStore;
    }

    /**
     * Example: with user "7" logged in, passing user "7" replaces it and passing user "9" throws.
     * Passing null skips the id check and clears the user.
     */
    public synchronized void updateUserWithNewVersion(User userWithNewVersion) throws LoggedInWithADifferentUser {
        // Updating the user is fine only when it has the same id of the one that is currently logged
        // in, whether the currently logged user already exists (non-null) or not (null)
        if (this.user != null && null != userWithNewVersion && !this.user.getId().equals(userWithNewVersion.getId())) {
                throw new LoggedInWithADifferentUser(this.user.getId(), userWithNewVersion.getId());
        }

        this.user = userWithNewVersion;
    }

    public synchronized boolean hasToken() {
        // Returns false before set has supplied credentials, or after set was called with null
        // credentials.
        return getCredentials() != null && getCredentials().hasOAuthToken();
    }

    public synchronized Credentials getCredentials() {
        return cred;
    }

    public synchronized CookieStore getCookieStore() {
        return cookieStore;
    }

    public final synchronized User getUser() {
        return user;
    }
}
