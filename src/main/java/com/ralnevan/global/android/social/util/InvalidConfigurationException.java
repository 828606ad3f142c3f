/*
 * Checked exception for configuration errors.
 */
package com.ralnevan.global.android.social.util;

public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps this default text when the no-argument constructor is used, since no message reaches
     * super.
     */
    String error = "Invalid configuration exception.";

    public InvalidConfigurationException() {
        super();
    }

    public InvalidConfigurationException(String error) {
        super(error);
        this.error = error;
    }
}
