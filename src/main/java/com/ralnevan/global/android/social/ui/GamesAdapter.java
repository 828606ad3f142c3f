package com.ralnevan.global.android.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevan.android.analytics.internal.GamesListEvent;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Games;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.widget.ScaleImageFilter;
import com.ralnevan.ww.android.network.util.ImageDownloader;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Row 0 can be a featured header that swipes and rotates on a timer by replacing items[0]. All
 * other rows are normal game items.
 */
public class GamesAdapter extends ArrayAdapter<Game> {
    private static final String TAG = "GamesAdapter";

    private List<Game> featuredGames;
    private int currentFeaturedIndex = 0;
    /**
     * A timer exists from construction, so cancelTimer is always safe to call.
     * initFeaturedGamesCarousel replaces it with a new one.
     */
    private Timer swapTimer = new Timer();
    /**
     * Minimum horizontal travel, in pixels, between the down and up events of a swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Minimum horizontal fling speed, in pixels per second; slower flings are ignored.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Shared by the header's touch listener. Its flings change the featured item.
     */
    private final GestureDetector gdt = new GestureDetector(new GestureListener());
    private List<Game> items;
    private Activity parentActivity;
    LayoutInflater inflator;
    public GamesAdapter(Activity context, int textViewResourceId, List<Game> objects) {
        super(context, textViewResourceId, objects);
        parentActivity = context;
        this.items = objects;
        inflator = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /*
     * we are overriding the getView method here - this is what defines how each
     * list item will look.
     */
    public View getView (int position, View convertView, ViewGroup parent)
    {
        // assign the view we are converting to a local variable
        View v = convertView;
        // items is the same list as the adapter's, so row 0 reflects whichever featured game was
        // set there last.
        Game game = items.get(position);

        ViewHolder holder = new ViewHolder();

        /*
         * first check to see if the view is null. if so, we have to inflate it.
         * to inflate it basically means to render, or show, the view.
         * The first row and views recycled from the first row are always inflated anew.
         */
        if (v == null || (position == 0) || ((v != null) && (((ViewHolder) v.getTag()).position == 0)) ) {
            // The header layout is used only when position 0 holds a featured game; otherwise row
            // 0 is drawn as a normal item.
            if((position == 0) && (game.getFeatured())){ // Render Featured image
                v = inflator.inflate(RalnevanResource.getResourceLayout("ralnevan_gameslist_headeritem"), null);
                ImageView iview = (ImageView) ((RelativeLayout) v).getChildAt(0);
                // The image is scaled to the list's measured width; -1 is passed for the height.
                int width = parent.getMeasuredWidth();
                ImageDownloader imageDownloader = new ImageDownloader();
                imageDownloader.download(game.getFeaturedImageUrl(), iview,
                        BitmapFactory.decodeResource(
                                getContext().getResources(),
                                RalnevanResource.getResourceDrawable("ralnevan_no_user_icon")
                        ),
                        new ScaleImageFilter(width, -1, 0)
                );
                // Only the header image receives touches that drive the swipe gesture.
                setupFeaturedGamesSwipe(iview);
            }
            else{ // Render normal list item
                v = inflator.inflate(RalnevanResource.getResourceLayout("ralnevan_gameslist_item"), null);
            }

            if (game != null) {
                // Setup values for the game item
                holder.title = (TextView) v
                        .findViewById(RalnevanResource.getResourceId("gameslist_item_name"));
                holder.body = (TextView) v
                        .findViewById(RalnevanResource.getResourceId("gameslist_item_desc"));
                holder.gameIcon = (ImageView) v
                        .findViewById(RalnevanResource.getResourceId("gameslist_item_icon"));

                holder.downloadIcon = (ImageButton) v
                        .findViewById(RalnevanResource.getResourceId("gameslist_item_download"));
                v.setTag(holder);

            }
        } else {
            holder = (ViewHolder) v.getTag();
            // A recycled view never came from row 0, so it should have no header swipe listener;
            // this clears it.
            v.setOnTouchListener(null);
        }

        if (game != null) {

            String url = game.getIconUrl();
            // A featured row 0 skips the icon download; the header image was already loaded above.
            if (url != null && !(position == 0 && game.getFeatured())) {
                ImageDownloader imageDownloader = new ImageDownloader();
                imageDownloader.download(url, holder.gameIcon,
                        BitmapFactory.decodeResource(
                                getContext().getResources(),
                                RalnevanResource.getResourceDrawable("ralnevan_no_user_icon")
                        ),
                        new ScaleImageFilter(128, 0));

            }

            if (holder.title != null) {
                holder.title.setText(items.get(position).getTitle());
            }

            if (holder.body != null) {
                holder.body.setText(items.get(position).getDescription());
            }

            if (holder.downloadIcon != null) {
                holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        //Send Analytics Data for this game click
                        JSONObject payload = new JSONObject();
                        // An analytics failure is only logged, so the game still opens in the
                        // market.
                        try{
                            payload.put("appkey", game.getAppKey())
                            .put("is_featured", game.getFeatured())
                            .put("is_incented", 0)
                            .put("campaign_id", 0)
                            .put("featured_slotnum", game.getFeaturedIndex())
                            .put("list_slotnum", game.getListIndex())
                            .put("incent_amt", 0);
                            // is_incented, campaign_id and incent_amt are always sent as 0.
                            RalnevanImpl.__private.getRalnevanEventReporter().report(new GamesListEvent("GAMECLICK", payload));
                        }
                        catch( Exception e){
                            MLog.e(TAG, "Error reporting analytics event:", e);
                        }
                        Games.openGameInMarket(GamesAdapter.this.getContext(),
                                game,
                                new Games.IOpenGameInMarketCallback(){
                            @Override
                            /**
                             * Callback for openGameInMarket.  If there was an error, we put up an alert dialog.
                             * @param status Absolute status of the request.
                             * @param error Set if status is SimpleAPIStatus.error.
                             */
                            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                                // Only the error status shows a dialog; success is silent.
                                if (status == SimpleAPIStatus.error) {
                                    MLog.e(TAG, "Game not opened.", error);

                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle(RalnevanResource.getResourceString("ralnevan_error_opening_game"))
                                        .setMessage(error.getLocalizedDescription())
                                        .setPositiveButton(getContext().getString(RalnevanResource.getResourceString("ralnevan_ok")), null);
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        });
                    }
                });
            }
        }
        // Stores the position so a view reused from row 0 is recognised by the check above and
        // inflated again.
        holder.game = items.get(position);
        holder.position = position;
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
        protected ImageView gameIcon = null;
        protected TextView title = null;
        protected TextView body = null;
        protected Game game = null;
        protected ImageButton downloadIcon = null;
        protected int position = -1;
    }

    /**
     * Cancels the timer for the featured games carousel
     */
    public void cancelTimer(){
        // Stops only the timer held now; the timer's thread ends and the carousel stops rotating.
        swapTimer.cancel();
    }


    // Featured item swipe
    private void setupFeaturedGamesSwipe(ImageView imageView)
    {
        imageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returns true so the header consumes all its touches and the gesture detector
                // sees the whole sequence.
                gdt.onTouchEvent(event);
                return true;
            }});
    }

    // Handle left and right swipes for the featured section
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            // A leftward swipe (finger moves toward lower x) goes forward; a rightward swipe goes
            // back.
            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                nextFeaturedItem();
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                previousFeaturedItem();
            }
            // Returns false in every case, including when the item changed.
            return false;
        }
    }
    /**
     * Sets up a timed rotating schedule that rotates the featured games image(s)/display
     * @param fGames - Featured games to be added to the timed rotation schedule
     * @param delayBetweenModification - initial delay and delay between the individual games.
     */
    public void initFeaturedGamesCarousel(List<Game> fGames, long delayBetweenModification){
        featuredGames = fGames;
        swapTimer.cancel();
        swapTimer = new Timer();
        // The timer thread hands each rotation to the UI thread, where the adapter's list is read.
        swapTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                parentActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        nextFeaturedItem();
                    }});
            }
        } , delayBetweenModification, delayBetweenModification);
    }


    /**
     * Must follow initFeaturedGamesCarousel, since featuredGames is set only there. An empty list
     * resets the index and leaves row 0 unchanged.
     */
    private void nextFeaturedItem(){

        int listSize = featuredGames.size();
        if(listSize == 0){
            currentFeaturedIndex = 0;
        }
        else{
            // Wraps forward; for example, with 3 games, index 2 becomes 0.
            currentFeaturedIndex = ++currentFeaturedIndex % listSize;
            MLog.d(TAG, "Next featured game: " + currentFeaturedIndex);
            Game currentFeaturedGame = featuredGames.get(currentFeaturedIndex);
            // Overwrites row 0 in place, so the adapter needs no add or remove, only a refresh.
            items.set(0, currentFeaturedGame);
            parentActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    notifyDataSetChanged();
                }});
        }
    }

    /**
     * Mirror of nextFeaturedItem, stepping backward.
     */
    private void previousFeaturedItem(){
        int listSize = featuredGames.size();
        if(listSize == 0){
            currentFeaturedIndex = 0;
        }
        else{
            // Wraps backward; for example, with 3 games, index 0 becomes -1 and then 2. The modulo
            // that follows leaves in-range values unchanged.
            currentFeaturedIndex = (currentFeaturedIndex - 1);
            if(currentFeaturedIndex < 0)
                currentFeaturedIndex = listSize -1;
            currentFeaturedIndex = currentFeaturedIndex % listSize;
            MLog.d(TAG, "Previous featured game: " + currentFeaturedIndex);
            Game currentFeaturedGame = featuredGames.get(currentFeaturedIndex);
            items.set(0, currentFeaturedGame);
            parentActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    notifyDataSetChanged();
                }});
        }
    }
}
