/*
 * Contract that Appdata forwards to, with outcomes delivered through the given callback rather
 * than a return value.
 */
package com.ralnevan.global.android.social.common;

import java.util.List;

public interface IAppdataImpl {

	void getEntries(List<String> keys, Appdata.IGetEntriesCallback onComplete);

	void updateEntries(List<String> keys, List<String> values, Appdata.IUpdateEntriesCallback onComplete);

	void deleteEntries(List<String> keys, Appdata.IDeleteEntriesCallback onComplete);

}
