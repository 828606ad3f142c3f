package com.selvolix.gamejs.ui;

import com.selvolix.gamejs.ui.widgets.UIWebView;
import com.selvolix.gamejs.ui.widgets.UIWebViewClient;

import java.util.HashSet;
import java.util.Set;

/**
 * The script's side of a UIWebView: the view's load events (UIWebViewClient) go to the script.
 * "shouldload" is asked only for the events the script listens to.
 */
public class JSWebViewAdapter extends JSAdapter {

    private final Commands mContext;
    private final Set<String> mEnabledEvents = new HashSet<String>();

    public JSWebViewAdapter(Commands context, UIWebView view, String... enabledEvents) {
        mContext = context;
        for (String event : enabledEvents) {
            mEnabledEvents.add(event);
        }
        view.setJSContext(context);
        view.setWebViewClient(new UIWebViewClient(this));
    }

    public boolean isEventResponseEnabled(String event) {
        return mEnabledEvents.contains(event);
    }

    public Commands getContext() {
        return mContext;
    }
}
