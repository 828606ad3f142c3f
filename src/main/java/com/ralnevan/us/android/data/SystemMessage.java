/*
 * Parses and serializes a server system message, adding a link URL, a web-view flag and a display
 * count to the inherited id, title, text and alert flag. It also tracks how many times each
 * message id has been shown, in a private SharedPreferences file shared by all instances.
 * storeMessageDisplayedCountIntoCache increments that count and getMessageDisplayedCountFromCache
 * reads it.
 */
package com.ralnevan.us.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SystemMessage is used to store the data for Ralnevan system messages.
 */
public class SystemMessage extends RalnevanMessage implements Serializable {

    /**
     * Needed because SessionData parcels its message list with writeSerializable. A fixed id keeps
     * the serialized form compatible when the class changes.
     */
    private static final long serialVersionUID = 1L;

    private enum Field {
        ID("id"),
        TITLE("title"),
        TEXT("text"),
        URL("url"),
        ALERT("alert"),
        WEBVIEW("web_view"),
        TIMES_TO_DISPLAY("times_to_display");
        
        private String name;

        private Field(String name) {
            this.name = name;
        }

        private String getName() {
            return name;
        }
    }

    boolean useWebView;
    int timesToDisplay = 1;
    String linkUrl;

    public static SystemMessage fromJSON(JSONObject object) {
        SystemMessage systemMessage = new SystemMessage();
        // Missing id, title and text default to empty strings. useAlert and useWebView default to
        // false, and timesToDisplay defaults to 1.
        systemMessage.id = object.optString(Field.ID.getName(), "");
        systemMessage.title = object.optString(Field.TITLE.getName(), "");
        systemMessage.text = object.optString(Field.TEXT.getName(), "");

        // The one-argument optString also yields an empty string for a missing url.
        systemMessage.linkUrl = object.optString(Field.URL.getName());
        systemMessage.useAlert = object.optBoolean(Field.ALERT.getName(), false);

        systemMessage.useWebView = object
                .optBoolean(Field.WEBVIEW.getName(), false);
        systemMessage.timesToDisplay = object.optInt(Field.TIMES_TO_DISPLAY
                .getName(), 1);
        return systemMessage;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(Field.ID.getName(), id);
            json.put(Field.TITLE.getName(), title);
            json.put(Field.TEXT.getName(), text);
            json.put(Field.URL.getName(), linkUrl);
            json.put(Field.ALERT.getName(), useAlert);
            json.put(Field.WEBVIEW.getName(), useWebView);
            json.put(Field.TIMES_TO_DISPLAY.getName(), timesToDisplay);

            return json;
        } catch (JSONException e) {
            throw new RuntimeException(
                    "JSON error while converting system message to json", e);
        }
    }

    public int getTimesToDisplay() {
        return timesToDisplay;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public boolean useWebVeiw() {
        return useWebView;
    }

    private static final String ORPHANED_PREFS_NAME = "RalnevanWWNativeSdkSystemMessagesOrphanedData";

    public void storeMessageDisplayedCountIntoCache(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                ORPHANED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Starts at 1 for a message id with no stored entry, and otherwise uses the stored count
        // plus 1, so a count of 2 becomes 3. The counter is keyed by this message's id, so
        // messages that share an id share one counter.
        int timeDisplayed = 1;
        if (prefs.contains(id)) {
            timeDisplayed = getMessageDisplayedCountFromCache(context, id) + 1;
        }
        editor.putInt(this.id, timeDisplayed);
        // commit blocks until the write is stored on disk.
        editor.commit();
    }

    public static int getMessageDisplayedCountFromCache(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(
                ORPHANED_PREFS_NAME, Context.MODE_PRIVATE);
        // Returns 0 for an id that has never been stored.
        return prefs.getInt(id, 0);
    }
}
