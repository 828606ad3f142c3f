package com.ralnevan.global.android.social.util;

/**
 * Checked exception for a parameter that cannot be used; it may carry the id of a string resource
 * that describes the problem.
 */
public class InvalidParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    private int messageResId;

    public InvalidParameterException() {
        super();
    }

    public InvalidParameterException(int messageResId) {
        super("Invalid parameter (resource " + messageResId + ")");
        this.messageResId = messageResId;
    }

    public int getMessageResId() {
        return messageResId;
    }
}
