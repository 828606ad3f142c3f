package com.ralnevan.global.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.util.MBToast;

/**
 * @exclude
 */
@PrivateAPI()
public class ActivityNetworkChecker 
{
    @PrivateAPI
    public interface IOnCreateCallback
    {
        public void onNetworkAvailable(Bundle savedInstanceState);
    }
    
    public ActivityNetworkChecker() 
    {
    }

    /*
     * Broadcasts a network-unavailable error result for this activity, shows a toast,
     * and finishes the activity.
     */
    public void broadcastAndExitNetworkUnavailable(Activity activity)
    {
        // The action is the activity's class name plus ".Result", for example
        // "FooActivity.Result". Listeners must register for that exact action.
        Intent intent = new Intent(activity.getClass().getName() + ".Result");
        intent.putExtra("resultType", USFriendPickerActivity.ResultType.ERROR);
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra("error", (Parcelable) new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        // Inside a parent activity, such as a tab host, the toast uses the parent's context.
        Activity context = activity.getParent();
        if (context == null) {
            context = activity;
        }
        MBToast.makeText(context, RalnevanResource.getResourceString("ralnevan_no_network_message")).show();
        activity.finish();
    }
    
    public final void onCreate(Activity activity, boolean checkNetwork, Bundle savedInstanceState, IOnCreateCallback callback) {

        if (RalnevanActivity.InitRalnevanFromInstanceState(activity, savedInstanceState)) {
            // The error path runs only when a check is requested, Ralnevan is initialized and there
            // is no network. If restoring from the instance state fails, neither path runs.
            if (!(checkNetwork && Ralnevan.isInitialized() && !RalnevanImpl.__private.hasNetwork())) {
                callback.onNetworkAvailable(savedInstanceState);
            } else {
                broadcastAndExitNetworkUnavailable(activity);   // handle error
            }
        }
    }

}
