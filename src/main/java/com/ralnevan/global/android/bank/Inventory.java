/*
 * A static facade for item lookups that delegates to an installed IInventoryImpl. Class
 * initialization loads InventoryImpl by name so that its static setup can run. The public methods
 * then use whatever setInventoryImpl last stored.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;

import java.util.List;

@PublicAPI
public final class Inventory {
    private static final String TAG = "Inventory";
    private static IInventoryImpl impl;

    static {
        loadImpl();
    }

    static void loadImpl() {
        try {
            // A missing InventoryImpl class is only logged, and impl stays as it was.
            Class.forName("com.ralnevan.global.android.bank.InventoryImpl");
        } catch (ClassNotFoundException e) {
            MLog.e(TAG, "Not implemented", e);
        }
    }

    static void setInventoryImpl(IInventoryImpl inventoryImpl) {
        impl = inventoryImpl;
    }

    /**
     * setInventoryImpl must have run before this call. If impl is still null, the call throws
     * NullPointerException.
     */
    public static void getItemForId(
            final String itemId,
            final IGetItemForIdCallback callback) {
        impl.getItemForId(itemId, callback);
    }

    public static void getItemsForIds(
            final List<String> itemIds,
            final IGetItemsForIdsCallback callback) {
        impl.getItemsForIds(itemIds, callback);
    }

    @PublicAPI
    public interface IGetItemForIdCallback {
        void onComplete(SimpleAPIStatus status, Error error, ItemData itemData);
    }

    @PublicAPI
    public interface IGetItemsForIdsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<ItemData> items);
    }
}
