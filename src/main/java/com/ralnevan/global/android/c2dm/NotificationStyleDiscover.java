/*
 * Finds the text and title colors that the device uses in its default notification layout. At
 * construction it builds a notification with marker strings, inflates its content view into a
 * throwaway layout, and walks the view tree for the TextViews showing those markers, reading their
 * default colors. A color that is not found stays null, and its getter falls back to black.
 */
package com.ralnevan.global.android.c2dm;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.MLog;

@PrivateAPI
public class NotificationStyleDiscover {
    private Integer textColor = null;
    private Integer titleColor = null;
    private Context context;

    /**
     * Detection runs once here, so the getters return settled values right after construction.
     */
    NotificationStyleDiscover(Context context) {
        this.context = context;
        getStyle();
    }

    public int getTitleColor() {
        return (titleColor != null) ? titleColor : Color.BLACK;
    }

    public int getTextColor() {
        return (textColor != null) ? textColor : Color.BLACK;
    }

    /**
     * Depth-first search that returns true as soon as both colors are known, which also stops
     * every enclosing call; it returns false when the subtree runs out first, keeping any color
     * already found.
     */
    private boolean recurseViewGroup(ViewGroup viewGroup) {
        int viewChildCount = viewGroup.getChildCount();

        for (int i = 0; i < viewChildCount; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof TextView) {
                TextView textView = (TextView) viewGroup.getChildAt(i);
                String textViewText = textView.getText().toString();
                // Only the marker strings set in getStyle match: exactly SearchForText is the
                // body, and any other marker, such as SearchForTitle, is taken as the title.
                if (textViewText.startsWith("SearchFor")) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager)context.getSystemService(
                            Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(metrics);

                    if (textViewText.equals("SearchForText")) {
                        textColor = textView.getTextColors().getDefaultColor();
                    }
                    else {
                        titleColor = textView.getTextColors().getDefaultColor();
                    }

                    // Both colors set, no need to keep recursing.
                    if (textColor != null && titleColor != null) {
                        return true;
                    }
                }
            }
            else if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                if (recurseViewGroup((ViewGroup)viewGroup.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Retrieves the color of notification text and title on a per-platform basis
     */
    private void getStyle() {
        // Only the constructor calls this, when the field is still null, so detection always runs
        // there.
        if (NotificationStyleDiscover.this.textColor == null) {
            try {
                Notification notification = new Notification.Builder(context)
                        .setContentTitle("SearchForTitle")
                        .setContentText("SearchForText")
                        .build();
                RemoteViews remoteViews = notification.contentView;
                LinearLayout layout = new LinearLayout(context);
                // apply inflates the remote layout into real views so their resolved text colors
                // can be read; the LinearLayout is only a parent and is emptied afterwards.
                ViewGroup ViewGroup = (ViewGroup) remoteViews.apply(context, layout);
                recurseViewGroup(ViewGroup);
                layout.removeAllViews();
            }
            catch (Exception e) {
                MLog.e("NotificationStyleDiscover", "Caught exception while detecting device's default color. " +
                        "Using black color instead.");
                // Any failure while building or inflating sets both colors to black explicitly,
                // matching the getters' fallback.
                NotificationStyleDiscover.this.textColor = Color.BLACK;
                NotificationStyleDiscover.this.titleColor = Color.BLACK;
            }
        }
    }
}
