/*
 * Adapts BankCreditItem.getItems to the ICreditPurchaseCoordinator callback: on success the item
 * list, and on failure the error, go to onComplete unchanged, with no caching or filtering here.
 */
package com.ralnevan.global.android.bank;

import java.util.ArrayList;

public class CreditInventory implements ICreditInventory {

	private static final long serialVersionUID = 1L;

	public void getItems(IBankAnalyticsManager analytics, final ICreditPurchaseCoordinator.OnGetCreditItemsComplete onComplete) {
		BankCreditItem.getItems(analytics, new BankCreditItem.OnGetItemsComplete() {
			@Override
			public void onSuccess(ArrayList<BankCreditItem> resitems) {
				onComplete.onSuccess(resitems);			
			}

			@Override
			public void onError(com.ralnevan.global.android.lang.Error error) {
				onComplete.onError(error);				
			}
			
		});
	}
}
