/*
 * Holds the ads library version string and build stamp constants.
 */
package com.ralnevan.android.ads;

public interface AdsVersion
{	
	String VERSION = "2.5.3";
	String BUILD = "20140916-0131";
}
