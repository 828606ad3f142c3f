package com.ralnevan.global.android;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.util.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge between tunnel JSON and native SDK types, plus the handlers for Notification
 * messages coming from the web view.
 */
@SuppressLint("DefaultLocale")
public class MBJSAPITunnel {

    /**
     * Maps each identifier sent from JS to the observer registered for it. It is static, so it
     * outlives any single activity, and every access synchronizes on the map itself.
     */
    private static final Map<String, Observer> _notificationObservers = new HashMap<String, Observer>();

    protected static int getFromJsonArray_int(JSONArray input, int index) throws JSONException {
        // org.json coerces here: a numeric string is accepted, and a double such as 2.9 is
        // truncated to 2.
        return input.getInt(index);
    }

    protected static List<Boolean> getFromJsonArray_ListBoolean(JSONArray input, int index) throws JSONException {
        List<Boolean> output = null;
        Object inputListAsObject = input.get(index);
        if (inputListAsObject == null) {
            output = null;
        } else {
            // The element at index must itself be a JSON array. Each entry goes through the typed
            // getter, and one bad entry fails the whole list with JSONException.
            JSONArray inputBooleans = input.getJSONArray(index);
            output = new ArrayList<Boolean>();
            for (int i = 0; i < inputBooleans.length(); i++) {
                boolean curItem = inputBooleans.getBoolean(i);
                output.add(curItem);
            }
        }
        return output;
    }

    protected static List<Integer> getFromJsonArray_ListInteger(JSONArray input, int index) throws JSONException {
        List<Integer> output = null;
        Object input_object = input.get(index);
        if (input_object == null) {
            output = null;
        } else {
            // The element must be a JSON array. getInt coerces each entry, so 2.9 is stored as 2.
            JSONArray inputIntegers = input.getJSONArray(index);
            output = new ArrayList<Integer>();
            for (int i = 0; i < inputIntegers.length(); i++) {
                int curItem = inputIntegers.getInt(i);
                output.add(curItem);
            }
        }
        return output;
    }

    protected static double getFromJsonArray_double(JSONArray input, int index) throws JSONException {
        return input.getDouble(index);
    }

    protected static List<Double> getFromJsonArray_ListDouble(JSONArray input, int index) throws JSONException {
        List<Double> output = null;
        Object input_object = input.get(index);
        if (input_object == null) {
            output = null;
        } else {
            // The element must be a JSON array. Any entry that is not numeric throws, and the
            // whole list is discarded.
            JSONArray inputDoubles = input.getJSONArray(index);
            output = new ArrayList<Double>();
            for (int i = 0; i < inputDoubles.length(); i++) {
                double curItem = inputDoubles.getDouble(i);
                output.add(curItem);
            }
        }
        return output;
    }

    protected static JSONObject getFromJsonArray_JSONObject(JSONArray input, int index) throws JSONException {
        return input.getJSONObject(index);
    }

    protected static List<JSONObject> getFromJsonArray_ListJSONObject(JSONArray input, int index) throws JSONException {
        List<JSONObject> output = null;
        Object input_object = input.get(index);
        if (input_object == null) {
            output = null;
        } else {
            // Every entry must be a JSON object. A null entry or a primitive throws JSONException.
            JSONArray inputJSONObjects = input.getJSONArray(index);
            output = new ArrayList<JSONObject>();
            for (int i = 0; i < inputJSONObjects.length(); i++) {
                JSONObject curItem = inputJSONObjects.getJSONObject(i);
                output.add(curItem);
            }
        }
        return output;
    }

    protected static String getFromJsonArray_String(JSONArray input, int index) throws JSONException {
        // JSON null, or an index past the end, comes back as Java null; getString alone would turn
        // a JSON null into the four-letter text "null".
        return input.isNull(index) ? null : input.getString(index);
    }

    protected static List<String> getFromJsonArray_ListString(JSONArray input, int index) throws JSONException {
        List<String> output = null;
        Object input_object = input.get(index);
        if (input_object == null) {
            output = null;
        } else {
            // getString coerces each entry, so a number 5 is stored as "5" and a JSON null as
            // "null".
            JSONArray inputStrings = input.getJSONArray(index);
            output = new ArrayList<String>();
            for (int i = 0; i < inputStrings.length(); i++) {
                String curItem = inputStrings.getString(i);
                output.add(curItem);
            }
        }
        return output;
    }

    protected static String composeJsonString_BillingItem(BillingItem input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                // needsUnwrappingHelp picks the tunnel-specific string form over plain toJson().
                // Null input yields Java null, not the text "null".
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    protected static String composeJsonString_ListBillingItem(List<BillingItem> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (BillingItem curItem : input) {
                String jsonItemString = composeJsonString_BillingItem(curItem, needsUnwrappingHelp);
                // A null item composes to Java null, which StringBuilder appends as the text null,
                // so the array stays valid JSON, for example "[{...},null]".
                buf.append(jsonItemString);
                buf.append(',');
            }
            // The loop leaves one trailing comma, and the size check guarantees there is one to
            // drop: two items give "[a,b," and then "[a,b]".
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            // A null list and an empty list both go out as "[]", so the receiver cannot tell them
            // apart.
            output = "[]";
        }
        return output;
    }

    protected static String composeJsonString_Error(final com.ralnevan.global.android.lang.Error input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    protected static String composeJsonString_ListError(final List<com.ralnevan.global.android.lang.Error> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (com.ralnevan.global.android.lang.Error curItem : input) {
                String jsonItemString = composeJsonString_Error(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    protected static String composeJsonString_GameLeaderboard(final GameLeaderboard input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    protected static String composeJsonString_ListGameLeaderboard(final List<GameLeaderboard> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (GameLeaderboard curItem : input) {
                String jsonItemString = composeJsonString_GameLeaderboard(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    protected static String composeJsonString_ItemData(final ItemData input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    protected static String composeJsonString_ListItemData(final List<ItemData> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (ItemData curItem : input) {
                String jsonItemString = composeJsonString_ItemData(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    protected static String composeJsonString_RemoteNotificationPayload(final RemoteNotificationPayload input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    protected static String composeJsonString_ListRemoteNotificationPayload(final List<RemoteNotificationPayload> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (RemoteNotificationPayload curItem : input) {
                String jsonItemString = composeJsonString_RemoteNotificationPayload(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    protected static String composeJsonString_RemoteNotificationResponse(final RemoteNotificationResponse input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    protected static String composeJsonString_ListRemoteNotificationResponse(final List<RemoteNotificationResponse> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (RemoteNotificationResponse curItem : input) {
                String jsonItemString = composeJsonString_RemoteNotificationResponse(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    protected static String composeJsonString_Score(final Score input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    protected static String composeJsonString_ListScore(final List<Score> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (Score curItem : input) {
                String jsonItemString = composeJsonString_Score(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    protected static String composeJsonString_Transaction(final Transaction input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    protected static String composeJsonString_ListTransaction(final List<Transaction> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (Transaction curItem : input) {
                String jsonItemString = composeJsonString_Transaction(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    protected static String composeJsonString_User(final User input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            if (needsUnwrappingHelp) {
                return input.toJsonStringForTunnel();
            } else {
                return input.toJson().toString();
            }
        }
    }

    protected static String composeJsonString_ListUser(final List<User> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (User curItem : input) {
                String jsonItemString = composeJsonString_User(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    protected static String composeJsonString_SimpleAPIStatus(final SimpleAPIStatus input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            // Enum values cross the tunnel as their ordinal, so reordering or inserting constants
            // changes what the receiver sees; the third constant is sent as "2".
            return String.valueOf(input.ordinal());
        }
    }

    protected static String composeJsonString_DismissableAPIStatus(final DismissableAPIStatus input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            return String.valueOf(input.ordinal());
        }
    }

    protected static String composeJsonString_CancelableAPIStatus(final CancelableAPIStatus input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            return String.valueOf(input.ordinal());
        }
    }

    protected static String composeJsonString_ServerMode(final ServerMode input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            return String.valueOf(input.ordinal());
        }
    }

    protected static String composeJsonString_Gravity(final Service.Gravity input, boolean needsUnwrappingHelp) {
        if (input == null) {
            return null;
        } else {
            return String.valueOf(input.ordinal());
        }
    }

    protected static String composeJsonString_String(String input, boolean needsUnwrappingHelp) {
        // Unlike the other composers, a null String does not give Java null: org.json quotes it as
        // an empty JSON string, two quote characters.
        return JSONObject.quote(input);
    }

    protected static String composeJsonString_ListString(List<String> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (String curItem : input) {
                String jsonItemString = composeJsonString_String(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    protected static String composeJsonString_boolean(boolean input, boolean neesUnwrappingHelp) {
        return String.valueOf(input);
    }

    protected static String composeJsonString_ListBoolean(List<Boolean> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            // Each element is unboxed, so a null entry throws NullPointerException.
            for (boolean curItem : input) {
                String jsonItemString = composeJsonString_boolean(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    protected static String composeJsonString_int(int input, boolean needsUnwrappingHelp) {
        return String.valueOf(input);
    }

    protected static String composeJsonString_ListInteger(List<Integer> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            // Each element is unboxed, so a null entry throws NullPointerException.
            for (int curItem : input) {
                String jsonItemString = composeJsonString_int(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    /**
     * String.valueOf always writes a decimal point or exponent: 3 becomes "3.0" and 1e10 becomes
     * "1.0E10".
     */
    protected static String composeJsonString_double(double input, boolean needsUnwrappingHelp) {
        return String.valueOf(input);
    }

    protected static String composeJsonString_ListDouble(List<Double> input, boolean needsUnwrappingHelp) {
        String output = null;
        if (input != null && input.size() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            // Each element is unboxed, so a null entry throws NullPointerException instead of
            // being written as null.
            for (double curItem : input) {
                String jsonItemString = composeJsonString_double(curItem, needsUnwrappingHelp);
                buf.append(jsonItemString);
                buf.append(',');
            }
            buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            output = buf.toString();

        } else {
            output = "[]";
        }
        return output;
    }

    protected static String composeJsonString_JSONObject(JSONObject input, boolean needsUnwrappingHelp) {
        // Null passes through as Java null. Otherwise the object's compact JSON text is returned.
        return input == null ? null : input.toString();
    }

    /**
     * Unlike the other list composers, there is no null guard here: the list must not be null. An
     * empty list still gives "[]".
     */
    protected static String composeJsonString_ListJSONObject(List<JSONObject> input, boolean needsUnwrappingHelp) {
        // A JSONArray writes a null entry as "null" in its toString().
        JSONArray output = new JSONArray();
        for (int i = 0; i < input.size(); i++) {
            output.put(input.get(i));
        }
        return output.toString();
    }
    // Shared tunnel format for in and out values
    // "interface" -> The objects name, to be used by the Ralnevan Launcher
    // "method"    -> The method name, to be used by the Ralnevan Launcher.
    // "parameterValues" -> An array of values into the specific type, as should be
    //                      passed to the method
    public static void Notification_registerObserver_withMessage(final RalnevanTunnelClient tunnelClient, Activity webviewActivity, JSONObject jsonMsg) {
        JSONArray parameterValues = null;
        try {
            // getString renders a nested array as text too, so "parameterValues" may be a JSON
            // array or a string holding one. Either way it is parsed into a fresh array.
            parameterValues = new JSONArray(jsonMsg.getString("parameterValues"));
        } catch (JSONException je) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters for incoming message: " + je.getMessage());
            return;
        }

        // Layout is [shortName, identifier]. Fewer than two entries is rejected before anything is
        // read.
        if (parameterValues.length() == 0 || parameterValues.length() < 2) {
            MLog.e("MBJSAPITunnel", "Notifications registerObserver Invalid number of Parameters");
            return;
        }

        String tmp_shortName = "";
        String tmp_identifier = "";
        try {
            tmp_shortName = parameterValues.getString(0);
            tmp_identifier = parameterValues.getString(1);
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Invalid data: " + e.getMessage());
            return;
        }
        // Copied into finals so the anonymous callback below can capture them.
        final String shortName = tmp_shortName;
        final String identifier = tmp_identifier;

        if (identifier == null) {
            MLog.e("MBJSAPITunnel", "Notification Observer Identifier is null!");
            return;
        }

        MLog.d("MBJSAPITunnel", "Notification_registerObserver_withMessage shortName=" + shortName + " identifier=" + identifier);
        // Verify the class actually exists in native
        Notification n = Notification.__private.notification(shortName);
        if (n == null) {
            MLog.e("MBJSAPITunnel", "JS Tried to observe a notifiction that doesn't exist in native! " + shortName);
            return;
        }

        Observer outObserver = NotificationCenter.__private.getInstance().addObserver(shortName, new NotificationCenter.INotificationCenterCallback() {
            @Override
            public void onNotificationReceived(Notification n) {
                // Uses the same interface/method/parameterValues shape as incoming messages,
                // described above.
                JSONObject outMsg = new JSONObject();
                try {
                    outMsg.put("interface", "Notification");
                    outMsg.put("method", "postNotification");
                    JSONArray parameterValues = new JSONArray();
                    parameterValues.put(shortName);
                    parameterValues.put(identifier);
                    // The reply echoes shortName and identifier ahead of the payload, so the JS
                    // side can route it to the observer that asked for it.
                    parameterValues.put(n.toJson());
                    outMsg.put("parameterValues", parameterValues);

                    tunnelClient.receiveMessage(outMsg.toString());
                } catch (JSONException e) {
                    MLog.e("MBJSAPITunnel", "Invalid data: " + e.getMessage());
                    return;
                }
            }
        });

        // Registration and removal can run on different threads, so the map is only touched under
        // its own lock.
        synchronized (_notificationObservers) {
            // Identifiers must be unique. A repeated identifier overwrites the stored observer,
            // and only the latest one can later be removed through this map.
            _notificationObservers.put(identifier, outObserver);
        }
    }

    public static void Notification_deregisterObserver_withMessage(final RalnevanTunnelClient tunnelClient, Activity webviewActivity, JSONObject jsonMsg) {
        JSONArray parameterValues = null;
        try {
            parameterValues = new JSONArray(jsonMsg.getString("parameterValues"));
        } catch (JSONException je) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters for incoming message: " + je.getMessage());
            return;
        }

        if (parameterValues.length() == 0 || parameterValues.length() < 2) {
            MLog.e("MBJSAPITunnel", "Notifications deregisterObserver Invalid number of Parameters");
            return;
        }

        final String shortName;
        final String identifier;
        try {
            shortName = parameterValues.getString(0);
            identifier = parameterValues.getString(1);
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Invalid data: " + e.getMessage());
            return;
        }

        if (identifier == null) {
            MLog.e("MBJSAPITunnel", "Notification Observer Identifier is null!");
            return;
        }

        MLog.d("MBJSAPITunnel", "Notification_deregisterObserver_withMessage shortName=" + shortName + " identifier=" + identifier);
        // The same existence check as registration, so an unknown name is logged and nothing is
        // removed.
        Notification n = Notification.__private.notification(shortName);
        if (n == null) {
            MLog.e("MBJSAPITunnel", "JS Tried to stop observing a notifiction that doesn't exist in native! " + shortName);
            return;
        }

        Observer o;
        synchronized (_notificationObservers) {
            // Removal is keyed only by identifier. shortName is checked against known
            // notifications but is not compared with the observer being removed.
            o = _notificationObservers.remove(identifier);
        }
        NotificationCenter.__private.getInstance().removeObserver(o);
    }

    public static void Notification_post_withMessage(RalnevanTunnelClient tunnelClient, Activity webviewActivity, JSONObject jsonMsg) {
        JSONArray parameterValues = null;
        try {
            parameterValues = new JSONArray(jsonMsg.getString("parameterValues"));
        } catch (JSONException je) {
            MLog.e("MBJSAPITunnel", "Failed to get parameters for incoming message: " + je.getMessage());
            return;
        }

        // Layout is [notificationName, payloadObject]. The payload at index 1 must be a JSON
        // object, or getJSONObject throws and nothing is posted.
        if (parameterValues.length() == 0 || parameterValues.length() < 2) {
            MLog.e("MBJSAPITunnel", "Notifications post Invalid number of Parameters");
            return;
        }

        String notificationName = "";
        try {
            notificationName = parameterValues.getString(0);
        } catch (JSONException e) {
            MLog.e("MBJSAPITunnel", "Invalid data: " + e.getMessage());
        }
        MLog.d("MBJSAPITunnel", "Notification_post_withMessage: classname=" + notificationName);
        // A name unknown to the native side is logged and the payload is ignored.
        Notification n = Notification.__private.notification(notificationName);
        if (n != null) {
            JSONObject njson;
            try {
                njson = parameterValues.getJSONObject(1);
                // The instance from the lookup is filled from the JS payload and only then posted,
                // so observers see the fields as JS sent them.
                n.initWithJson(njson);
                NotificationCenter.__private.getInstance().postNotification(n);
            } catch (JSONException e) {
                MLog.e("MBJSAPITunnel", "Invalid data: " + e.getMessage());
            }
        } else {
            MLog.e("MBJSAPITunnel", "JS Tried to post a notifiction that doesn't exist in native! " + notificationName);
        }
    }
}
