package com.ralnevan.global.android.bank.iab;

import com.ralnevan.annotations.proguard.PrivateAPI;

@PrivateAPI
public class Consts {
    
    public static final boolean DEBUG = true;

    /**
     * Purchase State of an order.
     * <p>
     * Possible values are PURCHASED, CANCELED, and REFUNDED.
     *
     */
    public enum PurchaseState {
        PURCHASED, // User was charged for the order.
        CANCELED,  // The charge failed on the server.
        REFUNDED;  // User received a refund for the order.

        /**
         * Maps an ordinal to its state; out-of-range values yield CANCELED.
         */
        public static PurchaseState valueOf(int ordinal) {
            PurchaseState[] values = values();
            if (ordinal >= 0 && ordinal < values.length) {
                return values[ordinal];
            } else {
                return CANCELED;
            }
        }
    }
}
