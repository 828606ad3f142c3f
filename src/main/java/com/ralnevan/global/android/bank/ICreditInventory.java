package com.ralnevan.global.android.bank;

import java.io.Serializable;

/**
 * Source of purchasable credit items.
 */
public interface ICreditInventory extends Serializable {
    /**
     * Get the list of credit items.
     *
     * @param bankAnalyticsManager
     * @param onGetCreditItemsComplete
     */
    public void getItems(
            IBankAnalyticsManager bankAnalyticsManager,
            ICreditPurchaseCoordinator.OnGetCreditItemsComplete onGetCreditItemsComplete);
}
