package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ShardHostActivity;
import com.ralnevan.global.android.util.Ref;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This is a navigable interface for Ralnevan that lets us choose an avatar image for the user.
 * The activity finishes when the picker is done.
 */
public class USAvatarPickerActivity extends ShardHostActivity {

  public static final String ACTION_SHOW_AVATAR_PICKER = "ACTION_SHOW_AVATAR_PICKER";
  public static final String EXTRA_AVATAR_INTERFACE = "avatar_interface";

  /**
   * Supplies the avatar URLs and the pick handler to the picker.
   */
  public static interface IUSAvatarPickerActivity extends Serializable {
    /**
     * This handler is used by the picker to get your avatars. Once they are available, pass them
     * to the handler given as a parameter for this function.
     * 
     * @param onGetIconsComplete
     *          Used to deliver the ArrayList of Strings which represent downloadable Uri's for
     *          your icon images.
     */
    public ArrayList<String> getAvatarUrls(Activity parent,
        USAvatarPickerOnGetIconsComplete onGetIconsComplete);

    /**
     * @return The handler notified when an avatar is selected, or null.
     */
    public USAvatarPickerOnPick getAvatarOnPick();
  }

  /**
   * This interface allows you to transfer avatar results to Ralnevan to enter into the popup.
   */
  public static interface USAvatarPickerOnGetIconsComplete extends Serializable {
    /**
     * Delivers the list of avatar URIs to show in the picker.
     */
    public void onSuccess(ArrayList<String> avatars);

    /**
     * Reports a failure to obtain the avatar list.
     */
    public void onError(Error error);
  }

  /**
   * This provides the feedback from which avatar was selected.
   */
  public static interface USAvatarPickerOnPick extends Serializable {
    /**
     * Called when picking is cancelled.
     */
    public void onCancel();

    /**
     * This event is fired when the picker finishes choosing an image.
     * 
     * @param imageUri
     *          The URI or file path representing the image selected.
     */
    public void onSelect(String imageUri);
  }

  /**
   * Launches the Avatar Picker UI with the APIs that the user provides to get icons and called
   * when the user picks a new one.
   * 
   * @param parent
   *          The Activity hosting the picker.
   * @param avatarInterface
   *          The avatar interface. If null, USUserProfileImpl is used by default.
   */
  public static void openAvatarPicker(Activity parent, IUSAvatarPickerActivity avatarInterface) {

    // Retrieve the ActivityLifeCycleEmitter.
    ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(parent);
    // Without an emitter, host the picker in its own activity.
    if (emitter == null) {
      // With no emitter the picker runs in its own activity, so the interface must travel as a
      // Serializable extra, which is why the picker interfaces extend Serializable.
      Intent myIntent = new Intent(parent, USAvatarPickerActivity.class);
      myIntent.putExtra(EXTRA_AVATAR_INTERFACE, avatarInterface);
      parent.startActivity(myIntent);
    } else {
      // With an emitter the shard is hooked into the host activity's life cycle and started at
      // once. When it ends it leaves the host's listeners; no activity is closed.
      final Ref<USAvatarPickerShard> ref = new Ref<USAvatarPickerShard>(null);
      USAvatarPickerShard shard = new USAvatarPickerShard(parent, avatarInterface, new USAvatarPickerShard.IUSAvatarPickerCallback() {
        public void onFinish() {
          emitter.removeListener(ref.getValue());
        }
      });
      ref.setValue(shard);
      emitter.addListener(shard);
      shard.jumpstart();
    }
  }
  
  @Override
  protected void onPreCreate() {
    // Build the shard and add it as the listener
    setShard(new USAvatarPickerShard(this, (IUSAvatarPickerActivity)getIntent().getSerializableExtra(EXTRA_AVATAR_INTERFACE), new USAvatarPickerShard.IUSAvatarPickerCallback() {
      public void onFinish() {
        finish();
      }
    }));
    // The shard is set before the superclass runs, so it is already in place while the host
    // activity is created.
    super.onPreCreate();
  }
}
