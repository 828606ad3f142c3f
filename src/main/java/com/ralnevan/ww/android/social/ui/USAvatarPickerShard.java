package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.ui.AvatarAdapter;
import com.ralnevan.global.android.ui.RalnevanActivityLifeCycleListener;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.widget.ScaleImageFilter;
import com.ralnevan.ww.android.network.util.ImageDownloader;
import com.ralnevan.ww.android.social.ui.USAvatarPickerActivity.IUSAvatarPickerActivity;
import com.ralnevan.ww.android.social.ui.USAvatarPickerActivity.USAvatarPickerOnGetIconsComplete;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This is a functional horizontal Avatar picker to be used to query and apply an Avatar image to
 * the Ralnevan user.
 */
public class USAvatarPickerShard extends RalnevanActivityLifeCycleListener {

  /** Element representing the ability to access the camera. */
  public static final String AVATAR_CAMERA = "choose_camera";
  /** Element representing the ability to access the photo gallery. */
  public static final String AVATAR_GALLERY = "choose_picture";
  private static final String TAG = "USAvatarPickerActivity";
  /** The IUSAvatarPickerActivity interface used by the activity to get your avatars. */
  private IUSAvatarPickerActivity avatarPickerInterface;
  /** The {@link IUSAvatarPickerCallback} implementation provided to the shard. */
  private IUSAvatarPickerCallback callback;
  
  /**
   * Request codes identifying whether a result comes from the Camera or the Gallery.
   */
  private final int CAPTURE_IMAGE_REQUEST_CODE = 1;
  private final int IMAGE_REQUEST_CODE = 2;
  /** Displays the UI for the popup as it lists the drawables and Avatars. */
  private Dialog dialog = null;

  private Activity parentActivity = null;

  /** The callback, if given, is used to return control. */
  public USAvatarPickerShard(Activity parentActivity_, IUSAvatarPickerActivity avatarPickerInterface_,
      IUSAvatarPickerCallback callback_) {
    parentActivity = parentActivity_;
    avatarPickerInterface = avatarPickerInterface_;
    callback = callback_;
  }

  /**
   * Runs the body of onCreatePostOptionalNetworkCheck() directly, so the shard can be
   * instantiated and started when ready.
   */
  public void jumpstart() {
    // Passes no saved state and uses the parent activity as the host.
    onCreatePostOptionalNetworkCheck(null, parentActivity);
  }
  
  /**
   * Builds the dialog, loads the avatars and shows the picker.
   */
  @Override
  public void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState, Activity activity) {

    createDialog();

    // Fall back to the default profile implementation when no interface was given.
    if (avatarPickerInterface == null) {
      // Must run before obtainAvatars, which calls the interface.
      avatarPickerInterface = new USUserProfileImpl();
    }
    // This retrieves the avatars the user has registered for him or her with the server then populates the grid:
    obtainAvatars();
    // Place the dialog on display:
    dialog.show();
  }
  
  /**
   * Dismisses the picker and finishes when the network is unavailable.
   */
  @Override
  public void broadcastAndExitNetworkUnavailable(Activity activity) {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    if (callback != null) {
      callback.onFinish();
    }
  }

  /**
   * This creates the specific dialog for the Avatar picker.
   */
  private void createDialog() {
    dialog = new Dialog(parentActivity, RalnevanResource.getResourceStyle("Ralnevan.Theme.Transparent"));
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
    dialog.setOwnerActivity(parentActivity);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        // If we're finishing, we want to make sure to reflect a null intent result.
        if (parentActivity.getParent() == null) {
          parentActivity.setResult(Activity.RESULT_CANCELED, null);
        } else {
          parentActivity.getParent().setResult(Activity.RESULT_CANCELED, null);
        }
        if (callback != null) {
          // Any dismissal ends the picker, including a dismissal that follows a successful pick,
          // so onFinish can run more than once.
          callback.onFinish();
        }
      }
    });

    dialog.setContentView(RalnevanResource.getResourceLayout("ralnevan_avatar_picker"));

    View avatarPicker = dialog.findViewById(RalnevanResource.getResourceId("avatarPicker"));
    // Deferred until the layout is attached so the window and display sizes can be read.
    avatarPicker.post(new Runnable() {
      public void run() {
        fixWindow(parentActivity.getResources().getConfiguration().orientation);
      }
    });
  }
  
  /**
   * This retrieves the avatars the user has registered for him or her with the server then populates
   * the grid.
   */
  private void obtainAvatars() {
    avatarPickerInterface.getAvatarUrls(parentActivity, 
        new USAvatarPickerOnGetIconsComplete() {
          private static final long serialVersionUID = 1L;

          public void onSuccess(ArrayList<String> avatars) {
            setupAvatarGridView(avatars);
          }
          
          public void onError(Error error) {
            // On failure the grid is just left empty; the dialog stays open.
            MLog.e(TAG, error.toString());
          }
    });
  }

  /**
   * This is the callback for the avatar picker to get populated by a list of 'avatarUrls'
   * (String). Special entries show the camera and gallery buttons; the rest are downloaded for
   * display.
   */
  void setupAvatarGridView(ArrayList<String> avatarUrls) {

    // Skips the grid update when the async result arrives after the activity started finishing.
    if (!parentActivity.isFinishing()) {
      GridView gridview = (GridView) dialog.findViewById(RalnevanResource
          .getResourceId("avatarImagesGrid"));

      AvatarAdapter avatarAdapter = new AvatarAdapter(parentActivity, 0, avatarUrls,
          new AvatarAdapter.GetAvatarData() {
            
            public View.OnClickListener getOnClickListener(String uri) {
              return createOnClickForUri(uri);
            }

            public void setImageViewUri(ImageView avatarImage, String uri) {
              if (uri != null) {
                // Compares references, not string contents, so only the AVATAR_CAMERA and
                // AVATAR_GALLERY constants themselves get the buttons; an equal string from
                // elsewhere is downloaded as a URL.
                if (uri == AVATAR_CAMERA) {
                  avatarImage.setImageResource(RalnevanResource
                      .getResourceDrawable("ralnevan_button_outcamera"));
                } else if (uri == AVATAR_GALLERY) {
                  avatarImage.setImageResource(RalnevanResource
                      .getResourceDrawable("ralnevan_button_outgallery"));
                } else {
                  ImageDownloader imageDownloader = new ImageDownloader();
                  Bitmap defaultBitmap = BitmapFactory.decodeResource(parentActivity.getResources(),
                      RalnevanResource.getResourceDrawable("ralnevan_no_user_icon"));
                  imageDownloader.download(uri, avatarImage, defaultBitmap, 
                      new ScaleImageFilter(192, 0));                           
                }
              }
            }
          });
          
      gridview.setAdapter(avatarAdapter);
    }
  }
  
  /**
   * User selected an avatar, set the onClick handler for a selected avatar in the grid.
   */
  private View.OnClickListener createOnClickForUri(final String uri) {
    if (uri == AVATAR_CAMERA) {
      return new View.OnClickListener() {
        public void onClick(View view) {
          Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
          // Pass the request's keycode back to the requestor via the activity.
          parentActivity.startActivityForResult(intent, CAPTURE_IMAGE_REQUEST_CODE);
        }
      };
    } else if (uri == AVATAR_GALLERY) {
      return new View.OnClickListener() {
        public void onClick(View view) {
          Intent intent = new Intent(Intent.ACTION_PICK,
              android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
          // Pass the request's keycode back to the requestor via the activity.
          parentActivity.startActivityForResult(intent, IMAGE_REQUEST_CODE);
        }
      };
    } else {
      return new View.OnClickListener() {
        public void onClick(View view) {
          // Render the displayed drawable into a bitmap to pass along with the result.
          Bitmap bmp = null;
          ImageView imageEntry = (ImageView) view;
          Drawable drawable = imageEntry.getDrawable();
          // Drawables with no intrinsic size, such as a placeholder still loading, give no bitmap;
          // the URI alone is returned.
          if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
          }

          Intent resultData = new Intent().setData(Uri.parse(uri));
          if (bmp != null)
            resultData.putExtra("bmp", bmp);
          // Request code 0 matches neither the camera nor the gallery code, so the result is
          // routed to the grid branch.
          onActivityResult(0, Activity.RESULT_OK, resultData);
        }
      };
    }
  }
  
  /**
   * Handles results from the camera, the gallery and clicks on avatars in the grid.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      MLog.d(TAG,
          "Got result from intent. Path: " + data.getDataString());
      String avatarAssignedUri = null;

      if (requestCode == CAPTURE_IMAGE_REQUEST_CODE) {
        Bundle extras = data.getExtras();
        // The camera returns a thumbnail bitmap in the "data" extra, which has no stored
        // orientation, so no rotation is applied.
        Bitmap bmp = (Bitmap) extras.get("data");
        Bitmap proc = bmp;
        avatarAssignedUri = cropAndSaveTempBitmap(proc, 0);
      }
      // For gallery picks, look up the file path and decode the file as a bitmap.
      else if (requestCode == IMAGE_REQUEST_CODE) {
        Uri selectedImage = data.getData();
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = parentActivity.getContentResolver().query(selectedImage, filePathColumn,
            null, null, null);
        if (cursor != null) {
          try {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String imageFilePath = cursor.getString(columnIndex);
            cursor.close();

            // Read the size of the bitmap without creating an instance to be efficient
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilePath, o);

            if (o.outWidth == -1) {
              MLog.e(TAG, "Invalid path/bitmap: " + imageFilePath);
              return;
            }

            // Ratio of the image width to the target width
            float ratio = o.outWidth / 256.0F;
            // Round this down to a whole ratio we can decode.
            int decodeRatio = (int) Math.floor(ratio);
            BitmapFactory.Options scaling = new BitmapFactory.Options();

            // Reduce the ratio to a power of two for the sample size
            for (int decodePower = 0; decodePower < 10; decodePower++) {
              if (decodeRatio < (1 << decodePower)) {
                decodeRatio = 1 << (decodePower - 1);
                break;
              }
            }
            scaling.inSampleSize = decodeRatio;

            Bitmap unrotatedBmp = BitmapFactory.decodeFile(imageFilePath, scaling);

            // Read the stored orientation so the image is rotated when cropped.
            String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
            cursor = parentActivity.getContentResolver().query(selectedImage, orientationColumn,
                null, null, null);
            cursor.moveToFirst();
            int orientation = cursor.getInt(0);
            cursor.close();
            avatarAssignedUri = cropAndSaveTempBitmap(unrotatedBmp, orientation);
          } catch (Exception e) {
            MLog.e(TAG, "Exception while decoding bitmap", e);
          } finally {
            if (cursor != null && !cursor.isClosed()) {
              cursor.close();
            }
          }
        }
      } else { // Avatar chosen from the grid.
        avatarAssignedUri = data.getDataString();
      }

      // Gallery or file-write failures leave this null, so nothing is reported and the dialog
      // stays open.
      if (avatarAssignedUri != null) {
        // Only grid clicks carry a "bmp" extra; for camera and gallery results the broadcast
        // bitmap is null.
        Parcelable parcel = data.getParcelableExtra("bmp");
        Bitmap bmp = (Bitmap)parcel;
        if (avatarPickerInterface.getAvatarOnPick() != null)
          avatarPickerInterface.getAvatarOnPick().onSelect(avatarAssignedUri);
        
        // Notify listeners of the chosen avatar.
        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(
            new Intent(USAvatarPickerActivity.ACTION_SHOW_AVATAR_PICKER).putExtra("RESULT_EXTRA_URL", avatarAssignedUri)
                .putExtra("RESULT_EXTRA_BMP", bmp));
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
        if (callback != null) {
          callback.onFinish();
        }
      }
    }
  }

  /**
   * Handle the scaling, export to tmp and return path part of the problem.
   */
  private String cropAndSaveTempBitmap(Bitmap srcbmp, int rotation) {
    // The output is scaled to 128 and rotated by the given degrees.
    ScaleImageFilter proc = new ScaleImageFilter(128, rotation);
    Bitmap bmp = proc.apply(srcbmp);
    // Every pick overwrites the same private file, so the returned path stays valid only until the
    // next pick.
    String filename = ".tmp_avatar.png";
    try {
      FileOutputStream out = parentActivity.openFileOutput(filename, Context.MODE_PRIVATE);
      MLog.d(TAG, "Writing file: " + filename);
      bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
      out.flush();
      out.close();
      bmp.recycle();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    // The path is returned only when the file was written.
    return parentActivity.getFilesDir().getAbsolutePath() + "/" + filename;
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    fixWindow(newConfig.orientation);
    super.onConfigurationChanged(newConfig);        
  }
  
  private void fixWindow(int orientation) {
    Display display = parentActivity.getWindowManager().getDefaultDisplay();
    int width = display.getWidth();
    int height = display.getHeight();      
    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
    lp.windowAnimations = RalnevanResource
        .getResourceStyle("Ralnevan.bottomDrawerDialogAnimationNoFade"); 
    
    if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
      if ( height > width ) {
        int temp = height;
        height = width;
        width = temp;
      }
      
      Rect visibleFrame= new Rect();
      Window window= dialog.getWindow();
      window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
      int statusBarHeight= visibleFrame.top;

      // In landscape the dialog is a square-width panel on the right edge, below the status bar.
      // Example: 1280x720 gives x 560, width 720.
      lp.x = width - height;
      lp.y = 0;
      lp.height = height - statusBarHeight;
      lp.width = height;
    } else {
      if ( width > height ) {
          int temp = height;
          height = width;
          width = temp;
      }
      // In portrait the picker fills the lower 80% of the screen
      lp.x = 0;
      // Example: a height of 1280 gives y 256 and a dialog height of 1024.
      lp.y = (int)(height * 0.2);
      lp.height = height - lp.y;
      lp.width = width;
    }
    dialog.getWindow().setAttributes(lp);        
  }

  interface IUSAvatarPickerCallback {
    void onFinish();
  }
}
