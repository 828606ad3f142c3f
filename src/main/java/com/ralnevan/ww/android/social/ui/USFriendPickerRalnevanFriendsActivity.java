/*
 * An activity subclass that inherits everything from USFriendPickerBaseActivity unchanged.
 */
package com.ralnevan.ww.android.social.ui;

public class USFriendPickerRalnevanFriendsActivity extends USFriendPickerBaseActivity {
}
