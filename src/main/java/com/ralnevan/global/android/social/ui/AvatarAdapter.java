package com.ralnevan.global.android.social.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.util.MLog;

import java.util.List;

/**
 * Adapter to bind avatar data list to the grid view
 *
 */
public class AvatarAdapter extends ArrayAdapter<String> {
    
    /**
     * Supplied by the owner of the adapter, so image loading and click handling stay outside this
     * class. Both methods are called again each time a row is bound.
     */
    public static interface GetAvatarData {
        /**
         * Given path to the avatar in local file system, set the ImageView to display the avatar.
         * @param icon ImageView
         * @param avatarPath
         */
        void setImageViewUri(ImageView icon, String avatarPath);
        
        /**
         * Get the listener to hook up on the avatar
         * @param avatarPath
         */
        View.OnClickListener getOnClickListener(String avatarPath);
    }
    
    private List<String> items;
    LayoutInflater inflator;
    private GetAvatarData getData;

    /**
     * objects is kept as items and also given to ArrayAdapter, so both read the same list.
     */
    public AvatarAdapter (Context context, int textViewResourceId, List<String> objects, GetAvatarData getData) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        inflator = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.getData = getData;
    }

    /*
     * we are overriding the getView method here - this is what defines how each
     * list item will look.
     */
    public View getView (int position, View convertView, ViewGroup parent){
        // assign the view we are converting to a local variable
        View v = convertView;
        int currentPosition = position;
        // A null entry is allowed here; it is passed as null to setImageViewUri.
        final String icon = items.get(currentPosition);

        /*
         * first check to see if the view is null. if so, we have to inflate it.
         * to inflate it basically means to render, or show, the view.
         */
        if (v == null) {
            // Inflated with no parent, so the item layout is not attached to the grid at this
            // point.
            v = inflator.inflate(RalnevanResource.getResourceLayout("ralnevan_avatar_picker_item"), null);
            ImageView iconView = (ImageView) v.findViewById(RalnevanResource.getResourceId("icon"));
            ViewHolder viewHolder = new ViewHolder();

            MLog.d("AvatarAdapter", "currentPosition=" + currentPosition);
            MLog.d("AvatarAdapter", "icon=" + icon);

            // The click listener is set only for a non-null path; every row carries its
            // ViewHolder tag, so any row can be recycled.
            viewHolder.icon = iconView;
            v.setTag(viewHolder);
            if (icon != null) {
                iconView.setOnClickListener(this.getData.getOnClickListener(icon));
            }
        }
        else {
            // A recycled view gets a new listener and image, because it may still show another
            // position's avatar.
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.icon.setOnClickListener(this.getData.getOnClickListener(icon));
            this.getData.setImageViewUri(holder.icon, icon);
            return v;
        }
        
        // A newly inflated view looks up its icon again instead of using the holder.
        this.getData.setImageViewUri((ImageView) v.findViewById(RalnevanResource.getResourceId("icon")), icon);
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
        protected ImageView icon;
    }
}
