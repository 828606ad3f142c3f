package com.ralnevan.ww.android.bank.iab;

/**
 * Outcome of an in-app billing operation. The response is the billing service's own code: 0 OK,
 * 1 cancelled by the user, 3 billing unavailable, 6 error, 7 item already owned, 8 item not owned.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
