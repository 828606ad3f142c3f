/*
 * Static façade for app data stored as string key/value entries; each call is forwarded to an
 * IAppdataImpl. Loading this class loads AppdataImpl by name, whose static block hands its
 * instance to setAppdataImpl. If AppdataImpl cannot be found the error is only logged and impl
 * stays null, so the calls below need that class to be present.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@PublicAPI
public class Appdata {
	
	private static String TAG = Appdata.class.getSimpleName();
	
	private static IAppdataImpl impl;
	
	static{
		loadImpl();
	}
	
	static void loadImpl(){
		try {
			// Class.forName initializes AppdataImpl, and its static block is what sets impl.
			Class.forName("com.ralnevan.global.android.social.common.AppdataImpl");
		} catch (ClassNotFoundException e) {
			MLog.e(TAG, "Not implemented", e);
		}
	}
	static void setAppdataImpl(IAppdataImpl appdataImpl){
		impl = appdataImpl;
	}
	
    public static void getEntries(List<String> keys, IGetEntriesCallback onComplete){
    	impl.getEntries(keys, onComplete);
    }

    /**
     * Splits the map into parallel lists in the map's iteration order, so index i of each list is
     * one pair; for example {a=1, b=2} gives keys [a, b] and values [1, 2] in some matching order.
     */
    public static void updateEntries(Map<String,String> entries, IUpdateEntriesCallback onComplete){   
    	ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        for(Iterator<String> iterator =entries.keySet().iterator(); iterator.hasNext();){
        	String key = iterator.next();
        	String value = entries.get(key);
        	keys.add(key);
        	values.add(value);
        }
		updateEntries(keys, values, onComplete);
    }

    public static void updateEntries(List<String> keys, List<String> values, IUpdateEntriesCallback onComplete){   
    	impl.updateEntries(keys, values, onComplete);
    }

    public static void deleteEntries(List<String> keys, IDeleteEntriesCallback onComplete){   
    	impl.deleteEntries(keys, onComplete);
    }
    @PublicAPI
    public interface IGetEntriesCallback {
        /**
         * keys and values are parallel lists; AppdataImpl passes null for both when it fails
         * before any request.
         */
        void onComplete(SimpleAPIStatus result, Error err, List<String> keys, List<String> values);        
    }
    
    @PublicAPI
    public interface IUpdateEntriesCallback {
        /**
         * errKey is null when AppdataImpl fails before any request.
         */
        void onComplete(SimpleAPIStatus result, Error err, List<String> errKey);        
    }
    
    @PublicAPI
    public interface IDeleteEntriesCallback {
        void onComplete(SimpleAPIStatus result, Error err, List<String> errKey);        
    }
}
