/*
 * Keeps transactions whose validation failed in a private shared-preferences file, one entry per
 * transaction, with the signed data as the key and the signature as the value.
 * storeFailedTransaction adds an entry, loadFailedTransactionList reads every entry back as
 * TransactionData pairs, and clearFailedTransaction removes one by its signed data. Each edit is
 * committed synchronously while holding this object's lock.
 */
package com.ralnevan.global.android.bank;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.global.android.util.MLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Persists transactions whose validation failed (signed data and signature) in shared preferences.
 */
public class FailedTransactionManager implements Serializable {
    private static final long serialVersionUID = 1L;
	private static final String TAG = FailedTransactionManager.class.getSimpleName();
	private static String ORPHANED_PREFS_NAME = "RalnevanWWNativeSdkOrphanedData";
    private Context context;

    public FailedTransactionManager(final Context ctx) {
        this.context = ctx;
    }
    
	void clearFailedTransaction(final String signedData) {
		MLog.i(TAG,"clearing data = "+signedData);
		SharedPreferences sp = this.context.getSharedPreferences(ORPHANED_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		synchronized (this) {
			editor.remove(signedData);
			// commit returns false when the write fails; that is only logged, so the entry stays
			// and will be loaded again.
			if(!editor.commit()) {
				MLog.e(TAG, "Clearing orphanedData failed:"+signedData);
			}
		}
	}
	
	ArrayList<TransactionData> loadFailedTransactionList() {
		MLog.i(TAG,"loadOrphanedDataList");
		SharedPreferences sp = this.context.getSharedPreferences(ORPHANED_PREFS_NAME, Context.MODE_PRIVATE);
    	
		ArrayList<TransactionData> list = new ArrayList<TransactionData>();
		synchronized (this) {
    		Set<String> keys = sp.getAll().keySet();
    		Iterator<String> ite = keys.iterator();
    		while(ite.hasNext()) {
				MLog.i(TAG,"loadOrphanedDataList - got one");
    			TransactionData entry = new TransactionData();
    			entry.signedData = ite.next();
    			entry.signature = sp.getString(entry.signedData, null);

                // Only entries with both fields non-null are returned; an entry missing one field
                // is logged as broken and left out of the list, but it stays in storage.
                if (entry.isValid()) {
					MLog.i(TAG,"loadOrphanedDataList - adding one");
                	list.add(entry);

                } else if (entry.isBlank()) {
                    // Ignore blank entries
					MLog.i(TAG, "Stored orphanedData is blank");
					continue;

                } else {
                    // The entry is broken
					MLog.e(TAG, "Stored orphanedData is broken:"+entry);
                }
    		}
    	} 
    	
		return list;
	}
	
	/**
	 * store payment data when validation fail
	 */
	public void storeFailedTransaction(final String signedData, final String signature, IBankAnalyticsManager bankAnalyticsManager) {
		
		SharedPreferences sp = this.context.getSharedPreferences(ORPHANED_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		// The analytics report comes before the write, so it is sent even if the commit fails.
		bankAnalyticsManager.reportMobaReceivedTxn();
		
		synchronized (this) {
			// Storing the same signed data again replaces its earlier signature, because the
			// signed data is the key.
			editor.putString(signedData, signature);
			MLog.i(TAG,"Writing IAB signedData to device");
			if(!editor.commit()) {
				MLog.e(TAG, "Writing orphanedData failed:"+signedData+":"+signature);
			}
		}		
	}
	
	public static class TransactionData {
		public String signedData;
		public String signature;
		
		/**
		 * isValid and isBlank are not opposites: an entry with exactly one null field is neither.
		 */
		public boolean isValid() {
			return ((signedData != null) && (signature != null));
		}
		
		public boolean isBlank() {
			return ((signedData == null) && (signature == null));
		}
	}

}
