package com.ralnevan.ww.android.social.ui;

/*
 * The "Current Game" tab of the friend picker. It uses the friend list
 * implementation of USFriendPickerBaseActivity unchanged.
 */
public class USFriendPickerCurrentGameActivity extends USFriendPickerBaseActivity{

}
