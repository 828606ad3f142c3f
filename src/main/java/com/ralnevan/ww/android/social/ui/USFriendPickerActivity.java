/*
 * Runs the friend picker as a two-tab screen and reports the outcome to the code that opened it.
 * The static startActivity method registers a receiver keyed by a fresh responseId, then launches
 * an intermediate host. The child tabs edit the selected and invited ID sets held by this
 * activity. On confirm, invites go out for the invited IDs, a COMPLETE result with both ID lists
 * is broadcast on the local bus, and the receiver turns those IDs into User objects for the
 * caller's callback. Network failure sends ERROR; teardown sends DISMISS.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.ralnevan.android.analytics.IEventReporter.EventReportException;
import com.ralnevan.android.analytics.internal.FriendPickerEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.activity.ActivityNetworkChecker;
import com.ralnevan.global.android.activity.RalnevanTabActivity;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.util.Ref;
import com.ralnevan.ww.android.util.MBToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class USFriendPickerActivity extends RalnevanTabActivity {
    /**
     * Fully qualified name used as the prefix of the ".Result" broadcast action, so sender and
     * receiver agree on the action string.
     */
    private final static String className = "com.ralnevan.ww.android.social.ui.USFriendPickerActivity";
    public static String getClassName() {
        return className;
    }

    private static String TAG = "USFriendPickerActivity";

    /**
     * Sent as the "resultType" extra; the receiver in startActivity switches on it to choose the
     * callback status.
     */
    public enum ResultType {
        COMPLETE, ERROR, DISMISS
    }

    Ralnevan ralnevan;

    /**
     * Live sets shared with the child tabs, which add and remove IDs in place through the getters.
     * The selected set holds friends who have the app; the invited set holds those who do not.
     */
    private Set<String> selectedFriends;
    private Set<String> invitedFriends;
    private int maxFriendsToSelect;
    private Set<String> invitedFriendsEmailAddress;
    private String userId;
    /**
     * Correlation key from the launching intent, written into every result broadcast so only the
     * matching receiver acts on it.
     */
    private String responseId;
    TextView selectedFriendsTextView;

    @Override
    protected void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState) {
        super.onCreatePostOptionalNetworkCheck(savedInstanceState);
        // The window feature request comes before setContentView, the order Android requires for
        // window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(RalnevanResource.getResourceLayout("ralnevan_friend_picker"));

        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.windowAnimations = RalnevanResource
                .getResourceStyle("Ralnevan.switchBackDialogAnimation");
        // Stretches the window to fill the screen under the dialog-style animation style set just
        // above.
        wmlp.width = LayoutParams.FILL_PARENT;
        wmlp.height = LayoutParams.FILL_PARENT;
        getWindow().setAttributes(wmlp);

        ralnevan = Ralnevan.getInstance();
        // Must run before updateSelectedFriendsTextView and before the tabs start, because both
        // read the sets' sizes and would hit null sets otherwise.
        cleanCacheList();
        // Falls back to 10 when the caller gave no limit; the same value is handed to each tab in
        // addTab.
        setMaxFriendsToSelect(getIntent().getIntExtra("maxFriendsToSelect", 10));
        MLog.d(TAG, "maxFriendsToSelect=" + maxFriendsToSelect);
        setUserId(getIntent().getStringExtra("userId"));
        responseId = getIntent().getStringExtra("responseId");

        TextView chooseUpToTextView = (TextView) findViewById(RalnevanResource.getResourceId("friendPickerChooseUpToTextView"));
        // Puts the limit into the localized text, e.g. a limit of 5 turns "__max__" into "5".
        chooseUpToTextView.setText(
                RalnevanResource.getString(RalnevanResource.getResourceString("ralnevan_choose_up_to"))
                .replaceAll("__max__", ""+getMaxFriendsToSelect()));

        selectedFriendsTextView = (TextView) findViewById(RalnevanResource.getResourceId("friendPickerFriendsLeftTextView"));
        updateSelectedFriendsTextView();

        prepareTabs();
        eventReportStartActivity();
        Button confirmButton = (Button) findViewById(RalnevanResource.getResourceId("friendPickerConfirmButton"));
        // Captured so the asynchronous invite callbacks can show toasts on this activity.
        final USFriendPickerActivity activity = this;
        confirmButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copies the sets into ArrayLists, the type putStringArrayListExtra needs. The
                // copies also keep the results intact after cleanCacheList swaps in new empty sets
                // below.
                ArrayList<String> selected = new ArrayList<String>();
                for (String userId : selectedFriends) {
                    selected.add(userId);
                }
                ArrayList<String> invited = new ArrayList<String>();
                for (String userId : invitedFriends) {
                    invited.add(userId);
                }

                // One invite request per invited ID. Each outcome shows its own toast whenever its
                // callback runs, and an exception from one request is logged without stopping the
                // rest of the loop.
                for (String userId : invited) {
                    try {
                        People.__private.sendFriendInviteToUserIfPossible(userId, new People.__private.ISendFriendInviteToUserIfPossibleCallback() {

                            @Override
                            public void onComplete(SimpleAPIStatus status, Error error) {
                                if (status == SimpleAPIStatus.success) {
                                    MBToast.makeText(activity, RalnevanResource.getResourceString("ralnevan_invite_sent")).show();
                                } else {
                                    String errorString = getString(RalnevanResource.getResourceString("ralnevan_invite_error"));
                                    if (error != null) {
                                        errorString += error.getLocalizedDescription();
                                    }
                                    MBToast.makeText(activity, errorString).show();
                                }
                            }

                        });
                    } catch (Exception e) {
                        MLog.e(TAG, e.getMessage(), e);
                    }
                }
                // The reported count covers only friends who have the app, not those invited.
                eventReportStopActivity(selected.size());

                HashMap<String, ArrayList<String>> results = new HashMap<String, ArrayList<String>>();
                results.put("selectedFriendUserIds", selected);
                results.put("invitedFriendUserIds", invited);
                // The caller's receiver reads these two keys; any key the receiver expects must be
                // added here.
                broadcastResult(ResultType.COMPLETE, results);
                cleanCacheList();
                // Finishing leads to onDestroy, which also broadcasts DISMISS with the same
                // responseId.
                finish();
            }
        });
    }

    /**
     * Without network this activity ends before responseId is read, so the error is sent here with
     * the caller's responseId; the plain checker's broadcast carries none and the caller would
     * drop it.
     */
    @Override
    protected ActivityNetworkChecker getNetworkChecker() {
        return new ActivityNetworkChecker() {
            @Override
            public void broadcastAndExitNetworkUnavailable(Activity activity) {
                // Reads responseId here because this path runs before
                // onCreatePostOptionalNetworkCheck has set the field.
                responseId = getIntent().getStringExtra("responseId");
                // The cast picks the broadcastResult overload that attaches an "error" extra, not
                // the one taking a map of lists.
                broadcastResult(ResultType.ERROR, (Parcelable) new Error(ErrorMap.NETWORK_UNAVAILABLE));
                // The superclass handles the rest of the unavailable-network exit after our tagged
                // result is sent.
                super.broadcastAndExitNetworkUnavailable(activity);
            }
        };
    }

    /**
     * Each tab is a separate activity started by the TabHost from an intent.
     * USFriendPickerBaseActivity reads these two extras in its onCreatePostOptionalNetworkCheck.
     */
    private void addTab(Context packageContext, Class<?> activityClass, TabHost tabHost, String tag, String label) {
        Intent intent = new Intent().setClass(this, activityClass);
        // need to pass the above values again every time user switch tab
        intent.putExtra("maxFriendsToSelect", maxFriendsToSelect);
        intent.putExtra("userId", userId);

        // The indicator must be a TextView, because setTabColor casts every tab widget child to
        // TextView.
        TextView tabIndicator = (TextView) getLayoutInflater().inflate(
                    RalnevanResource.getResourceLayout("ralnevan_friend_picker_tab_indicator"), getTabWidget(), false);
        tabIndicator.setText(label);
        tabIndicator.setTextColor(Color.parseColor("#ffffff"));
        TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabIndicator).setContent(intent);
        tabHost.addTab(tabSpec);
    }

    /**
     * Tab order sets the indexes: 0 is the friends list and 1 is the current-game list;
     * setCurrentTab(0) below opens the friends list.
     */
    private void prepareTabs() {
        Class<?> ralnevanFriendsClass = USFriendPickerRalnevanFriendsActivity.class;

        TabHost tabHost = getTabHost();

        addTab(this, ralnevanFriendsClass, tabHost, "ralnevan_friends",
                getString(RalnevanResource
                        .getResourceString("ralnevan_friends")));
        addTab(this, USFriendPickerCurrentGameActivity.class, tabHost,
                "current_game",
                getString(RalnevanResource
                        .getResourceString("ralnevan_current_game")));

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            /**
             * This will be called whenever a tab is changed
             */
            @Override
            public void onTabChanged(String tabId) {
                // Recomputes the count on each switch because the other tab may have changed the
                // shared sets.
                updateSelectedFriendsTextView();
                setTabColor();
            }
        });

        // set current tab
        tabHost.setCurrentTab(0);

        // setting tab color when app starts
        setTabColor();
    }

    /**
     * Resets every indicator to grey, normal weight, then makes only the current tab white and
     * bold. This way a single pass stays correct no matter which tab was highlighted before.
     */
    private void setTabColor() {
        TabHost tabHost = getTabHost();

        // setting tab color
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView tabText = (TextView) tabHost.getTabWidget().getChildAt(i);
            tabText.setTextColor(Color.parseColor("#DDDDDD")); // unselected tab color
            tabText.setTypeface(null, Typeface.NORMAL);
        }

        TextView currTabText = (TextView) tabHost.getTabWidget().getChildAt(
                tabHost.getCurrentTab());
        currTabText.setTextColor(Color.parseColor("#ffffff")); // selected tab color
        currTabText.setTypeface(null, Typeface.BOLD);
    }

    private void eventReportStartActivity() {
        try {
            RalnevanImpl.__private.getRalnevanEventReporter().report(new FriendPickerEvent("FRIENDPICKERSHOW"));
        } catch (EventReportException e) {
             MLog.e("USFriendPickerActivity", "Error reporting FriendPickerEvent: " + e);
        }
    }

    /**
     * The count passed in is the size of the selected list built on confirm.
     */
    private void eventReportStopActivity(int selectedFriendsCount) {
        try {
            RalnevanImpl.__private.getRalnevanEventReporter().report(new FriendPickerEvent("FRIENDPICKERPICK", selectedFriendsCount));
        } catch (EventReportException e) {
             MLog.e("USFriendPickerActivity", "Error reporting FriendPickerEvent: " + e);
        }
    }

    /**
     * Reports the hide event and broadcasts DISMISS on every teardown, also after a COMPLETE. The
     * receiver in startActivity unregisters itself on the first result that carries its
     * responseId.
     */
    @Override
    protected void onDestroy() {
        try {
            RalnevanImpl.__private.getRalnevanEventReporter().report(new FriendPickerEvent("FRIENDPICKERHIDE"));
        } catch (EventReportException e) {
             MLog.e("USFriendPickerActivity", "Error reporting FriendPickerEvent: " + e);
        }
        broadcastResult(ResultType.DISMISS);
        super.onDestroy();
    }

    public Set<String> getSelectedFriends() {
        return selectedFriends;
    }

    public void setSelectedFriends(Set<String> selectedFriends) {
        this.selectedFriends = selectedFriends;
    }

    /**
     * Remaining picks = limit minus both sets. For example, a limit of 10 with 2 selected and 1
     * invited shows 7.
     */
    public void updateSelectedFriendsTextView() {
        int selectionLeft = maxFriendsToSelect - (selectedFriends.size() + invitedFriends.size());
        selectedFriendsTextView.setText(
                RalnevanResource.getString(
                        RalnevanResource.getResourceString("ralnevan_friends_left"))
                        .replaceAll("__numFriends__", ""+selectionLeft));
    }

    public Set<String> getInvitedFriends() {
        return invitedFriends;
    }

    public void setInvitedFriends(Set<String> invitedFriends) {
        this.invitedFriends = invitedFriends;
    }

    /**
     * Replaces the sets with new objects rather than clearing them. A caller that kept an old set
     * keeps its old contents.
     */
    public void cleanCacheList() {
        setSelectedFriends(new HashSet<String>());
        setInvitedFriends(new HashSet<String>());
        setInvitedFriendsEmailAddress(new HashSet<String>());
    }

    public int getMaxFriendsToSelect() {
        return maxFriendsToSelect;
    }

    public void setMaxFriendsToSelect(int maxFriendsToSelect) {
        this.maxFriendsToSelect = maxFriendsToSelect;
    }

    public Set<String> getInvitedFriendsEmailAddress() {
        return invitedFriendsEmailAddress;
    }

    public void setInvitedFriendsEmailAddress(Set<String> invitedFriendsEmailAddress) {
        this.invitedFriendsEmailAddress = invitedFriendsEmailAddress;
    }

    public String getCurrentUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Adds each map entry as a string-list extra under its own key; a null map sends only
     * responseId and resultType.
     */
    public void broadcastResult(ResultType type, HashMap<String, ArrayList<String>> extraValues) {
        LocalBroadcastManager bcastMgr = LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext());
        Intent intent = new Intent(USFriendPickerActivity.getClassName() + ".Result");
        if (extraValues != null) {
            Iterator<String> iterator = extraValues.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                intent.putStringArrayListExtra(key, extraValues.get(key));
            }
        }
        intent.putExtra("responseId", responseId);
        intent.putExtra("resultType", type);
        bcastMgr.sendBroadcast(intent);
    }

    /**
     * Sends the error object under "error", which the ERROR case of the receiver in startActivity
     * casts back to Error.
     */
    public void broadcastResult(ResultType resultType, Parcelable error) {
        LocalBroadcastManager bcastMgr = LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext());
        Intent intent = new Intent(USFriendPickerActivity.getClassName() + ".Result");
        intent.putExtra("responseId", responseId);
        intent.putExtra("resultType", resultType);
        intent.putExtra("error", error);
        bcastMgr.sendBroadcast(intent);
    }

    public void broadcastResult(ResultType type) {
        LocalBroadcastManager bcastMgr = LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext());
        bcastMgr.sendBroadcast(
                new Intent(USFriendPickerActivity.getClassName() + ".Result")
                        .putExtra("responseId", responseId)
                        .putExtra("resultType", type));
    }

    /**
     * Entry point for callers: sets up result delivery, then opens the picker through a shard
     * inside the caller's activity or through USFriendPickerIntermediateActivity.
     */
    public static void startActivity(final Activity parentActivity, final int maxFriendsToSelect,
            final Service.IOpenFriendPickerCallback responseHandler) {
        // Reads the signed-in user's ID from the session, so a session with a user must exist
        // before this call.
        final String userid = RalnevanImpl.__private.getSession().getUser().getId();
        // A random UUID per call lets several pickers share the one broadcast action without
        // taking each other's results.
        final String responseId = UUID.randomUUID().toString();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(USFriendPickerActivity.getClassName() + ".Result");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignores results with no responseId or another call's responseId, which belong to
                // other pickers.
                String incomingResponseId = (String) intent.getExtras().get("responseId");
                final ResultType resultType = (ResultType) intent.getExtras().get("resultType");
                if (incomingResponseId == null || !incomingResponseId.equals(responseId)) {
                    return;
                }
                // Unregisters on the first matching result, so this receiver handles at most one
                // outcome for this call.
                LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).unregisterReceiver(this);
                // Runs the caller's callback on the caller's UI thread.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch(resultType) {
                        case COMPLETE:
                            final List<String> selectedFriendUserIds = intent.getStringArrayListExtra("selectedFriendUserIds");
                            final List<String> invitedFriendUserIds = intent.getStringArrayListExtra("invitedFriendUserIds");
                            // Sorts fetched users by ID: an ID found in the selected list goes to
                            // selected, and every other fetched user goes to invited.
                            People.IGetUsersCallback getUsersOnComplete = new People.IGetUsersCallback() {
                                @Override
                                public void onComplete(SimpleAPIStatus status, Error error, List<User> users) {
                                    switch(status){
                                    case error:
                                        responseHandler.onComplete(DismissableAPIStatus.error, error, null, null);
                                        break;
                                    case success:
                                        List<User> selected = new ArrayList<User>();
                                        List<User> invited = new ArrayList<User>();

                                        for (User u : users) {
                                            if (selectedFriendUserIds.contains(u.getId())) {
                                                selected.add(u);
                                            } else {
                                                invited.add(u);
                                            }
                                        }

                                        responseHandler.onComplete(DismissableAPIStatus.success, null, selected, invited);
                                        break;
                                    }
                                }
                            };

                            // Fetches both groups in one call; the callback above splits them
                            // apart again.
                            List<String> list = new ArrayList<String>();
                            list.addAll(selectedFriendUserIds);
                            list.addAll(invitedFriendUserIds);
                            People.getUsers(
                                    list,
                                    getUsersOnComplete);
                            break;
                        case ERROR:
                            Error error = (Error) intent.getExtras().get("error");
                            responseHandler.onComplete(DismissableAPIStatus.error, error, null, null);
                            break;
                        case DISMISS:
                            responseHandler.onComplete(DismissableAPIStatus.dismiss, null, null, null);
                            break;
                        default:
                            break;
                        }
                    }
                });
            }
        };
        // Registered before anything is launched, so a result sent early, such as the
        // network-error one, still finds the receiver.
        LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).registerReceiver(receiver, intentFilter);

        final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter
                .getEmitterForHostActivity(parentActivity);

        // Without a lifecycle emitter for the caller, the picker starts in its own host activity;
        // the extras use the lowercase keys that activity reads.
        if (emitter == null) {
            parentActivity.startActivity(new Intent(parentActivity,
                    USFriendPickerIntermediateActivity.class).putExtra("userid", userid)
                    .putExtra("responseid", responseId)
                    .putExtra("maxfriends", maxFriendsToSelect));
        } else {
            // The holder lets the onFinish callback refer to the shard, which does not exist yet
            // when the callback object is built.
            final Ref<USFriendPickerIntermediateActivityShard> ref = new Ref<USFriendPickerIntermediateActivityShard>(null);
            USFriendPickerIntermediateActivityShard shard = new USFriendPickerIntermediateActivityShard(
                    parentActivity,
                    userid,
                    maxFriendsToSelect,
                    responseId,
                    new USFriendPickerIntermediateActivityShard.USFriendPickerIntermediateActivityShardCallback() {

                        @Override
                        public void onFinish() {
                            emitter.removeListener(ref.getValue());
                        }

                    });
            // Filled before jumpstart so onFinish can find the shard to remove from the emitter.
            ref.setValue(shard);
            shard.jumpstart();
            emitter.addListener(shard);
        }
    }
}
