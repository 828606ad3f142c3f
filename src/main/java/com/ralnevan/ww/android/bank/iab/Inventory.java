package com.ralnevan.ww.android.bank.iab;

import java.util.HashMap;

/**
 * The purchases the billing service reports as owned, by sku.
 */
public class Inventory {
    private final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * Null when the sku is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
