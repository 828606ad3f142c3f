/*
 * Abstract class that declares no members and no behaviour.
 */
package com.ralnevan.ww.android.social;

public abstract class USCommonService {

}
