/*
 * Region maps the three supported region codes to and from their two-letter strings, treating any
 * unmatched string as JP.
 */
package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

@PublicAPI
public enum Region {
	US,
	JP,
	CN;

	/**
	 * Matching is case-sensitive, so "us" yields JP.
	 */
	public static Region fromString(String region) {
		Region result = JP;
		
		for (Region r : values()) {
			if (region.equals(r.toString())) {
				result = r;
				break;
			}
		}
		
		return result;
	}
	
	public String toString() {
		String result;
		
		switch(this) {
		case US:
			result = "US";
			break;
			
		case JP:
			result = "JP";
			break;
			
		case CN:
			result = "CN";
			break;
			
		default:
			result = "JP";
			break;
		}
		
		return result;
	}	
}
