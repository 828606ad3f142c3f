package com.ralnevan.us.android.data;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base of the messages shown by the message queue. Serializable, so its fields travel with the
 * subclasses when SessionData is written out.
 */
public abstract class RalnevanMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    String id = "";
    String title = "";
    String text = "";
    boolean useAlert;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public abstract JSONObject toJSON();
}
