/*
 * Base for a picker tab that lists the current user's friends with checkboxes and writes each
 * check or uncheck into the shared sets of the parent USFriendPickerActivity. On first resume it
 * loads friends behind a progress dialog and builds the adapter. On later resumes it reapplies the
 * checks from the parent's sets, since the other tab may have changed them. A checkbox listener
 * enforces the parent's limit using a local count that updateCheckedUsers rebuilds.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.activity.RalnevanListActivity;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.ui.PeopleAdapter;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.util.MBToast;

import java.util.List;

public abstract class USFriendPickerBaseActivity extends RalnevanListActivity {
    private static final String TAG = "USFriendPickerBaseActivity";
    /**
     * Number of checked people counted across both parent sets, not just this tab's list; the
     * limit check compares against it.
     */
    private int noOfSelectedItem;
    private int  maxFriendsToSelect;
    private String  currentUserId;
    private ProgressDialog m_ProgressDialog;
    private USFriendPickerActivity parentActivity;

    @Override
    protected void onCreatePostOptionalNetworkCheck(final Bundle savedInstanceState) {
        super.onCreatePostOptionalNetworkCheck(savedInstanceState);
        setContentView(RalnevanResource.getResourceLayout("ralnevan_friends"));
        maxFriendsToSelect = getIntent().getIntExtra("maxFriendsToSelect", 10);
        MLog.d(TAG, "maxFriendsToSelect=" + maxFriendsToSelect);
        currentUserId = getIntent().getStringExtra("userId");
        if (currentUserId == null || currentUserId.length() == 0) {
            MLog.e(TAG, "No userId in the session.");
        }
        // Finishing here still lets this method return; finish only schedules the teardown.
        if (!Ralnevan.isInitialized()) {
            MLog.e(TAG, "Ralnevan is not initialzed, tearing down the friend picker.");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Nulls the field after dismissing, so calling this again does nothing.
     */
    private void dismissProgressDialog() {
        if ((m_ProgressDialog != null) && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
            m_ProgressDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The enclosing TabActivity hosts this tab, so getParent is the picker that owns the
        // shared sets.
        parentActivity = (USFriendPickerActivity) getParent();
        dismissProgressDialog();

        PeopleAdapter m_adapter = (PeopleAdapter) getListAdapter();

        // A non-null adapter means friends were already loaded, so only the check marks are
        // refreshed.
        if (m_adapter != null) {
            updateCheckedUsers(m_adapter);
        } else {
            m_ProgressDialog = android.app.ProgressDialog.show(this,
                    this.getString(RalnevanResource
                            .getResourceString("ralnevan_please_wait")),
                    this.getString(RalnevanResource
                            .getResourceString("ralnevan_loading_data")), true);
            People.getFriends(currentUserId, 0, 0, new People.IGetFriendsCallback() {
                @Override
                public void onComplete(SimpleAPIStatus status,
                        com.ralnevan.global.android.lang.Error error,
                        List<User> users,
                        int startOffset,
                        int totalPossibleResultCount) {
                    dismissProgressDialog();

                    if (status == SimpleAPIStatus.success) {
                        PeopleAdapter m_adapter = new PeopleAdapter(
                                USFriendPickerBaseActivity.this,
                                RalnevanResource.getResourceLayout("ralnevan_friend_picker_list_item"), users);
                        m_adapter.setCheckboxOnClickListener(createCheckBoxOnClickListener(m_adapter));
                        USFriendPickerBaseActivity.this.setListAdapter(m_adapter);
                        // Applies existing picks so users chosen earlier show as checked in the
                        // newly built list.
                        updateCheckedUsers(m_adapter);
                    } else {
                        MBToast.makeText(USFriendPickerBaseActivity.this,
                                RalnevanResource.getResourceString("ralnevan_friend_retrieve_fail")).show();
                        MLog.e(TAG, "friend_retrieve_fail", error);
                        // Sends an ERROR result with the fetch error through the picker's
                        // broadcast, which ends the caller's wait.
                        parentActivity.broadcastResult(USFriendPickerActivity.ResultType.ERROR, error);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the check map and count from the parent's sets. For example, 2 selected plus 1
     * invited gives a count of 3.
     */
    private void updateCheckedUsers(PeopleAdapter m_adapter) {
        noOfSelectedItem = 0;
        m_adapter.getItemCheckedMap().clear();

        for (String userId : parentActivity.getSelectedFriends()) {
            m_adapter.getItemCheckedMap().put(userId, true);
            noOfSelectedItem++;
        }
        for (String userId : parentActivity.getInvitedFriends()) {
            m_adapter.getItemCheckedMap().put(userId, true);
            noOfSelectedItem++;
        }
        m_adapter.notifyDataSetChanged();
    }

    private PeopleAdapter.PeopleAdapterCheckBoxOnClickListener createCheckBoxOnClickListener(final PeopleAdapter m_adapter) {
        return new PeopleAdapter.PeopleAdapterCheckBoxOnClickListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                MLog.d(TAG, "maxFriendsToSelect=" + maxFriendsToSelect + " noOfSelectedItem=" + noOfSelectedItem);
                // At the limit, a new check is undone. For example, with a limit of 3 and a count
                // of 3, checking a fourth box unchecks it again.
                if ((maxFriendsToSelect <= noOfSelectedItem) && isChecked) {
                    // guard against setChecked() broadcasting another event and
                    // doing this call again.
                    m_adapter.setCheckboxOnClickListener(null);
                    buttonView.setChecked(false);
                    m_adapter.setCheckboxOnClickListener(this);
                } else {
                    MBUUser user = (MBUUser) buttonView.getTag();
                    String userId = user.getId();
                    m_adapter.getItemCheckedMap().put(user.getId(), isChecked);
                    if (isChecked) {
                        noOfSelectedItem++;
                        // Users who have the app go into the selected set. Users who do not go
                        // into the invited set, along with their email address.
                        if (user.isHasApp()) {
                            parentActivity.getSelectedFriends().add(userId);
                        } else {
                            parentActivity.getInvitedFriends().add(userId);
                            parentActivity.getInvitedFriendsEmailAddress().add(user.getEmail());
                        }
                    } else {
                        noOfSelectedItem--;
                        if (user.isHasApp()) {
                            parentActivity.getSelectedFriends().remove(userId);
                        } else {
                            parentActivity.getInvitedFriends().remove(userId);
                            parentActivity.getInvitedFriendsEmailAddress().remove(user.getEmail());
                        }
                    }
                    // Refreshes the "friends left" text on the parent after every accepted change.
                    parentActivity.updateSelectedFriendsTextView();
                }
            }
        };
    }
}
