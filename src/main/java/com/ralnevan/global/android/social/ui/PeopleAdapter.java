/*
 * Binds a list of users to checkbox rows of a friend picker, with alternating background colors, a
 * thumbnail, a nickname and an email icon. getView reuses recycled rows through a ViewHolder
 * stored in each row's tag. Checked state is kept per user id in itemCheckedMap rather than in the
 * views, so recycled rows show the right state. Each checkbox change is forwarded to the listener
 * set through setCheckboxOnClickListener, and the adapter briefly clears that listener while it
 * restores state, so only user taps reach it.
 */
package com.ralnevan.global.android.social.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.widget.ScaleImageFilter;
import com.ralnevan.ww.android.network.util.ImageDownloader;

import java.util.HashMap;
import java.util.List;

public class PeopleAdapter extends ArrayAdapter<User> {
    private List<User> items;
    LayoutInflater inflator;
    private final String m_LayoutNames = "ralnevan_friend_picker_list_item";
 // an array to store the colors
    private int[] colors = new int[] { 0xffffffff, 0xffe6edf5 };
    /**
     * Maps user id to checked state; this class only adds false defaults, so true values come from
     * callers through getItemCheckedMap or setItemCheckedMap.
     */
    private HashMap<String, Boolean> itemCheckedMap;
    private PeopleAdapterCheckBoxOnClickListener checkboxOnClickListener;
    public PeopleAdapter (Context context, int textViewResourceId, List<User> objects) {

        super(context, textViewResourceId, objects);
        this.items = objects;
        inflator = (LayoutInflater) getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        itemCheckedMap = new HashMap<String, Boolean>();
    }

    /*
     * we are overriding the getView method here - this is what defines how each
     * list item will look.
     */
    public View getView (int position, View convertView, ViewGroup parent)
    {
        // assign the view we are converting to a local variable
        View v = convertView;
        int currentPosition = position;
        final User user = items.get(currentPosition);

        /*
         * first check to see if the view is null. if so, we have to inflate it.
         * to inflate it basically means to render, or show, the view.
         */
        if (v == null) {
            v = inflator.inflate(RalnevanResource.getResourceLayout(m_LayoutNames), null);
            ViewHolder holder = new ViewHolder();

            MLog.d("PeopleAdapter", "currentPosition=" + currentPosition);
            MLog.d("PeopleAdapter", "userId=" + user.getId());

            if (user != null) {

                holder.text = (TextView) v
                        .findViewById(RalnevanResource.getResourceId("friend_picker_list_item_name"));
                holder.userIcon = (ImageView) v
                    .findViewById(RalnevanResource.getResourceId("friend_picker_list_item_user_icon"));
                holder.emailIcon = (ImageView) v
                    .findViewById(RalnevanResource.getResourceId("friend_picker_email_icon"));
                holder.checkbox = (CheckBox) v
                    .findViewById(RalnevanResource.getResourceId("friend_picker_list_item_checkbox"));

                // The listener is read at event time, not captured here, so a null listener during
                // state restore means nothing is forwarded.
                holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(getCheckboxOnClickListener() != null) {
                            getCheckboxOnClickListener().onCheckedChanged(buttonView, isChecked);
                        }
                    }});

                // The checkbox carries its row's User, so the forwarded listener can tell which
                // user changed via buttonView.getTag().
                holder.checkbox.setTag(user);
                v.setTag(holder);
            }
        } else {
            ViewHolder holder = (ViewHolder) v.getTag();
            // A recycled row now shows a different user, so the checkbox tag is re-pointed before
            // any change can be reported.
            holder.checkbox.setTag(user);
        }

        // Users seen for the first time start unchecked, which keeps the later map lookup from
        // returning null.
        if(!itemCheckedMap.containsKey(user.getId())) {
            itemCheckedMap.put(user.getId(), false);
        }


        // Alternates the two row colors; for example position 5 gives 5 % 2 = 1, the second color.
        int colorPos = position % colors.length;
        ViewHolder holder = (ViewHolder) v.getTag();

        String url = items.get(position).getThumbnailUrl();
        if (url != null) {
            ImageDownloader imageDownloader = new ImageDownloader();
            imageDownloader.download(url, holder.userIcon,
                    BitmapFactory.decodeResource(
                            getContext().getResources(),
                            RalnevanResource.getResourceDrawable("ralnevan_no_user_icon")
                    ),
                    new ScaleImageFilter(128, 0));

        } else {
            // Sets the placeholder explicitly so a recycled row does not keep the previous user's
            // thumbnail.
            holder.userIcon.setImageResource(RalnevanResource.getResourceDrawable("ralnevan_no_user_icon"));
        }

        if (holder.text != null) {
            holder.text.setText(items.get(position).getNickname());
        }
        holder.user = items.get(position);

        // Clearing the listener first means setChecked on a recycled checkbox is not reported as a
        // user click; the saved listener is restored right after, and that order must be kept.
        PeopleAdapterCheckBoxOnClickListener savedListener = getCheckboxOnClickListener();
        setCheckboxOnClickListener(null); // avoid autoclick on reset

        holder.checkbox.setChecked(itemCheckedMap.get(user.getId()));
        setCheckboxOnClickListener(savedListener);

        // Both branches set visibility, so a recycled row never keeps the previous user's email
        // icon state.
        if (user.isHasApp())
        {
           holder.emailIcon.setVisibility(View.INVISIBLE);
        }
        else
        {
           holder.emailIcon.setVisibility(View.VISIBLE);
        }

        v.setBackgroundColor(colors[colorPos]);

        return v;
    }
    /**
     * ViewHolder
     * With this class there is less need to search the layout for specific views,
     * every time the user swipes for a new page.
     */
    static class ViewHolder
    {
        // Call the views we'll modify in this class
        protected TextView text;
        protected ImageView userIcon;
        protected ImageView emailIcon;
        protected CheckBox checkbox;
        protected User user;
    }
    /**
     * Receives the checkbox whose tag holds the row's User, together with its new state.
     */
    public interface PeopleAdapterCheckBoxOnClickListener{
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
    }
    public PeopleAdapterCheckBoxOnClickListener getCheckboxOnClickListener() {
        return checkboxOnClickListener;
    }
    public void setCheckboxOnClickListener(PeopleAdapterCheckBoxOnClickListener checkboxOnClickListener) {
        this.checkboxOnClickListener = checkboxOnClickListener;
    }
    public HashMap<String, Boolean> getItemCheckedMap() {
        return itemCheckedMap;
    }
    /**
     * A replacement map takes effect as rows are next drawn, and ids missing from it get a false
     * default in getView.
     */
    public void setItemCheckedMap(HashMap<String, Boolean> itemCheckedMap) {
        this.itemCheckedMap = itemCheckedMap;
    }

}
