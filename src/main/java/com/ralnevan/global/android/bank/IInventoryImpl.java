/*
 * The item lookup contract behind Inventory: one id, or a list of ids, answered through a
 * callback.
 */
package com.ralnevan.global.android.bank;

import java.util.List;

public interface IInventoryImpl {
    void getItemForId(
        String itemId,
        Inventory.IGetItemForIdCallback callback
    );

    void getItemsForIds(
        List<String> itemIds,
        Inventory.IGetItemsForIdsCallback callback
    );
}
