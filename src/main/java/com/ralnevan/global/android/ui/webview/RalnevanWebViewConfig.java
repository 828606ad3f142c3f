package com.ralnevan.global.android.ui.webview;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.util.Platform;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that stores RalnevanWebView configuration parameters such as initial experience and
 * appearance.
 *
 */
public class RalnevanWebViewConfig implements Parcelable {
  
  /**
   * LogCat support.
   */
  private static final String TAG = "RalnevanWebViewConfig";
  
  /**
   * All three presentation fields are non-null from construction on; writeToParcel calls name() on
   * each of them.
   */
  private RalnevanWebViewExperience.PresentationStyle mLandscapePresentationStyle =
      RalnevanWebViewExperience.DEFAULT_PRESENTATION_STYLE;
  private RalnevanWebViewExperience.PresentationStyle mPortraitPresentationStyle = 
      RalnevanWebViewExperience.DEFAULT_PRESENTATION_STYLE;
  private RalnevanWebViewExperience.PresentationMode mPresentationMode = 
      RalnevanWebViewExperience.PresentationMode.None;

  private boolean mTransparentBackground = false;

  private boolean mDismissOnTouchOutside = true;

  private boolean mDisableImplicitDismiss = false;
  
  /**
   * Opaque background color to paint the webview when not <tt>transparentBackground</tt>.
   */
  private int mBackgroundColor = Color.BLACK;

  private String mStartExperienceName = null;
  
  private String mStartExperienceTabName = null;

  /**
   * Holds the sitemap experiences plus accepted extras; setExtraExperiences never replaces an
   * entry already present, so sitemap definitions take precedence.
   */
  private HashMap<String, RalnevanWebViewExperience.Experience> mExperiences =
      new HashMap<String, RalnevanWebViewExperience.Experience>();
  
  private JSONObject mExperienceOptions = null;

  /**
   * Each new instance gets its own map filled from the sitemap, so extras added to one config do
   * not show up in another.
   */
  public RalnevanWebViewConfig() {
    // initialize experiences map with sitemap experiences
    HashMap<String, RalnevanWebViewExperience.Experience> sitemapExperiences =
        RalnevanWebViewSitemap.experiences();

    if (sitemapExperiences != null) {
      for (String experienceName : sitemapExperiences.keySet()) {
        mExperiences.put(experienceName, sitemapExperiences.get(experienceName));
      }
    }
  }

  /**
   * Fields must be read in exactly the order writeToParcel writes them; a changed order or an
   * extra field on only one side misreads every value after it.
   */
  private RalnevanWebViewConfig(Parcel source) {
    // Note: must read presentation settings first
    try {
      mLandscapePresentationStyle =
          RalnevanWebViewExperience.PresentationStyle.valueOf(source.readString());
    } catch (IllegalArgumentException iae) {
      // When a stored name no longer matches an enum constant, the field keeps its default and
      // reading continues; the string has already been consumed, so later fields stay aligned.
      MLog.e(TAG, "Unable to read landscape presentation style from parcel", iae);
    }
    try {
      mPortraitPresentationStyle =
          RalnevanWebViewExperience.PresentationStyle.valueOf(source.readString());
    } catch (IllegalArgumentException iae) {
      MLog.e(TAG, "Unable to read portrait presentation style from parcel", iae);
    }
    try {
      mPresentationMode = RalnevanWebViewExperience.PresentationMode.valueOf(source.readString());
    } catch (IllegalArgumentException iae) {
      MLog.e(TAG, "Unable to read presentation mode from parcel", iae);
    }

    setBackgroundColor(source.readInt());
    // Booleans are written as 1 or 0, and any value other than 1 reads back as false.
    setTransparentBackground(source.readInt() == 1);
    setDismissOnTouchOutside(source.readInt() == 1);
    setDisableImplicitDismiss(source.readInt() == 1);
    setStartExperience(source.readString(), source.readString());

    // Note: we do in-place read of experiences from parcel rather than
    // merging these into the builtin set read from sitemap
    int numExperiences = source.readInt();
    HashMap<String, RalnevanWebViewExperience.Experience> experiences =
        new HashMap<String, RalnevanWebViewExperience.Experience>(numExperiences);
    for (int i = 0; i < numExperiences; i++) {
      String key = source.readString();
      RalnevanWebViewExperience.Experience experience =
          source.readParcelable(RalnevanWebViewExperience.Experience.class.getClassLoader());

      // A duplicate key in the parcel leaves only its last experience in the map.
      experiences.put(key, experience);
    }
    mExperiences = experiences;
    
    try {
      // Options are always written as a JSON string, at least "{}", so a parse failure only logs
      // and leaves the options null, which experienceOptions turns into an empty object.
      setExperienceOptions(new JSONObject(source.readString()));
    } catch (JSONException e) {
      MLog.e(TAG, "Unable to read experience options from parcel");
    }
  }

  public static final Parcelable.Creator<RalnevanWebViewConfig> CREATOR =
      new Parcelable.Creator<RalnevanWebViewConfig>() {
        public RalnevanWebViewConfig createFromParcel(Parcel source) {
          return new RalnevanWebViewConfig(source);
        }

        public RalnevanWebViewConfig[] newArray(int size) {
          return new RalnevanWebViewConfig[size];
        }
      };

  /**
   * Sets the presentation mode for the SDK. The presentation mode controls all aspects of
   * how the SDK sizes and rotates, such as to support phone and tablet layouts. This overrides any
   * presentation style settings for both portrait and landscape.
   * 
   * <p>Example use:</p>
   * <pre>
   * ((RalnevanWebViewConfig)Ralnevan.globalService().getUIService().getDefaultWebViewConfig())
   * .setPresentationMode(RalnevanWebViewExperience.PresentationMode.Dialog);
   * </pre>
   * 
   * @param presentationMode the new presentation mode
   * @return this
   */
  public RalnevanWebViewConfig setPresentationMode(
      RalnevanWebViewExperience.PresentationMode presentationMode) {
    mPresentationMode = presentationMode;
    // Mode None resets both orientation styles to the default; any other mode takes its styles
    // from the mode, overwriting styles set earlier.
    if (mPresentationMode == RalnevanWebViewExperience.PresentationMode.None) {
      mLandscapePresentationStyle = RalnevanWebViewExperience.DEFAULT_PRESENTATION_STYLE;
      mPortraitPresentationStyle = RalnevanWebViewExperience.DEFAULT_PRESENTATION_STYLE;
      MLog.i(TAG, "Presentation styles: landscape " + mLandscapePresentationStyle + ", portrait "
          + mPortraitPresentationStyle + " (reset based on presentation mode None)");
    } else {
      mLandscapePresentationStyle = mPresentationMode.landscapePresentationStyle();
      mPortraitPresentationStyle = mPresentationMode.portraitPresentationStyle();
      MLog.i(TAG, "Presentation styles: landscape " + mLandscapePresentationStyle + ", portrait "
          + mPortraitPresentationStyle + " (based on presentation mode " + mPresentationMode + " on "
          + (Platform.isTablet(RalnevanImpl.__private.getContext()) ? "xlarge" : "non-xlarge") + ")");
    }
    return this;
  }

  /**
   * 
   * @return the presentation mode for this instance.
   */
  public RalnevanWebViewExperience.PresentationMode presentationMode() {
    return mPresentationMode;
  }

  /**
   * Sets the presentation style for the landscape orientation explicitly. This removes any use
   * of presentation mode.
   * 
   * <p>Example custom dialog with landscape presentation applied:</p>
   * <pre>
   * ((RalnevanWebViewConfig)Ralnevan.globalService().getUIService().getDefaultWebViewConfig())
   * .setLandscapePresentationStyle(RalnevanWebViewExperience.PresentationStyle.Custom)
   * .setBackgroundColor("#80000000")
   * .setTransparentBackground(true)
   * .setDismissOnTouchOutside(false);
   * </pre>
   * 
   * @param presentationStyle The new landscape presentation style. Cannot be null.
   * @return this
   */
  public RalnevanWebViewConfig setLandscapePresentationStyle(
      RalnevanWebViewExperience.PresentationStyle presentationStyle) {
    mLandscapePresentationStyle = presentationStyle;
    // Setting a single style explicitly drops the mode to None; a later setPresentationMode call
    // overwrites both styles again.
    mPresentationMode = RalnevanWebViewExperience.PresentationMode.None;
    return this;
  }

  /**
   * Sets the presentation style for the portrait orientation explicitly. This removes any use
   * of presentation mode.
   * 
   * <p>Example custom dialog with portrait presentation applied:</p>
   * <pre>
   * ((RalnevanWebViewConfig)Ralnevan.globalService().getUIService().getDefaultWebViewConfig())
   * .setPortraitPresentationStyle(RalnevanWebViewExperience.PresentationStyle.Custom)
   * .setBackgroundColor("#80000000")
   * .setTransparentBackground(true)
   * .setDismissOnTouchOutside(false);
   * </pre>

   * @param presentationStyle The new portrait presentation style. Cannot be null.
   * @return this
   */
  public RalnevanWebViewConfig setPortraitPresentationStyle(
      RalnevanWebViewExperience.PresentationStyle presentationStyle) {
    mPortraitPresentationStyle = presentationStyle;
    mPresentationMode = RalnevanWebViewExperience.PresentationMode.None;
    return this;
  }

  /**
   * 
   * @return the presentation style currently defined for the landscape orientation.
   */
  public RalnevanWebViewExperience.PresentationStyle landscapePresentationStyle() {
    return mLandscapePresentationStyle;
  }

  /**
   * 
   * @return the presentation style currently defined for the portrait orientation.
   */
  public RalnevanWebViewExperience.PresentationStyle portraitPresentationStyle() {
    return mPortraitPresentationStyle;
  }

  /**
   * Sets whether background behind webview should be transparent or not.
   * 
   * @param transparentBackground if true, sets transparent background, otherwise opaque.
   * @return this
   */
  public RalnevanWebViewConfig setTransparentBackground(boolean transparentBackground) {
    mTransparentBackground = transparentBackground;
    return this;
  }

  /**
   * 
   * @return if true, background behind webview is transparent, otherwise it is opaque.
   */
  public boolean transparentBackground() {
    return mTransparentBackground;
  }

  /**
   * Sets whether touching outside the dialog should dismiss it.
   * 
   * @param dismissOnTouchOutside if true, dismiss on touch outside, otherwise do nothing.
   * @return this
   */
  public RalnevanWebViewConfig setDismissOnTouchOutside(boolean dismissOnTouchOutside) {
    mDismissOnTouchOutside = dismissOnTouchOutside;
    return this;
  }

  /**
   * 
   * @return if true, dialog will dismiss upon touching outside of the dialog bounds, otherwise
   *         it will do nothing.
   */
  public boolean getDismissOnTouchOutside() {
    return mDismissOnTouchOutside;
  }

  /**
   * Set whether implicit dismissal of the dialog should be disabled.
   * 
   * @param disableImplicitDismiss if true, implicit dismissal is disabled
   * @return this
   */
  public RalnevanWebViewConfig setDisableImplicitDismiss(boolean disableImplicitDismiss) {
    mDisableImplicitDismiss = disableImplicitDismiss;
    return this;
  }

  /**
   * 
   * @return if true, implicit dismissal is disabled, otherwise it is enabled
   */
  public boolean getDisableImplicitDismiss() {
    return mDisableImplicitDismiss;
  }

  /**
   * Sets background color to use. Defaults to black. For best practices, this should not have an
   * alpha channel less than full.
   * 
   * <p>See {@link Color#parseColor(String)} for the format of <tt>backgroundColor</tt>.</p>
   * 
   * @param backgroundColor color to use
   * @return this
   */
  public RalnevanWebViewConfig setBackgroundColor(String backgroundColor) {
    try {
      // An unparseable string, such as "red!", only logs and keeps the previous color. Example:
      // "#80000000" parses to 0x80000000, which is black at about half alpha.
      setBackgroundColor(Color.parseColor(backgroundColor));
    } catch (IllegalArgumentException iae) {
      MLog.e(TAG, "Unable to set background color from " + backgroundColor);
    }
    return this;
  }

  /**
   * Sets background color to use. Defaults to black. For best practices, this should not have an
   * alpha channel less than full.
   * 
   * @param backgroundColor color to use
   * @return this
   */
  public RalnevanWebViewConfig setBackgroundColor(int backgroundColor) {
    mBackgroundColor = backgroundColor;
    return this;
  }

  /**
   * 
   * @return the background color to use
   */
  public int backgroundColor() {
    return mBackgroundColor;
  }
  
  /**
   * Sets the name of the start experience to be opened instead of the platform's configured
   * start experience. This variant does not specify an initial tab.
   * 
   * @param startExperienceName the name of the start experience
   * @return this
   */
  public RalnevanWebViewConfig setStartExperience(String startExperienceName) {
    return setStartExperience(startExperienceName, null);
  }
  
  /**
   * Sets the name of the start experience to be opened instead of the platform's configured
   * start experience and an explicit initial tab.
   * 
   * @param startExperienceName the name of the start experience
   * @param startExperienceTabName the name of the start experience tab
   * @return this
   */
  public RalnevanWebViewConfig setStartExperience(String startExperienceName,
      String startExperienceTabName) {
    mStartExperienceName = startExperienceName;
    mStartExperienceTabName = startExperienceTabName;
    return this;
  }
  
  /**
   * 
   * @return the name of the start experience or null if not set
   */
  public String startExperienceName() {
    return mStartExperienceName;
  }
  
  /**
   * 
   * @return the name of the start experience tab or null if not set
   */
  public String startExperienceTabName() {
    return mStartExperienceTabName;
  }

  /**
   * Set extra experiences to add to the ones already defined by the sitemap, with the respective
   * names. Experiences already defined, null experiences and experiences without a tab are not added.
   * 
   * @param extraExperiences The experiences to add
   * @return this
   */
  public RalnevanWebViewConfig setExtraExperiences(
      HashMap<String, RalnevanWebViewExperience.Experience> extraExperiences) {
    if (extraExperiences != null) {
      for (String key : extraExperiences.keySet()) {
        // A key already in the map, whether from the sitemap or an earlier call, is skipped, so
        // the first definition of a name wins.
        if (mExperiences.containsKey(key)) {
          MLog.w(TAG, "Extra experience " + key
              + " was not added because sitemap already defines it.");
        } else {
          RalnevanWebViewExperience.Experience experience = extraExperiences.get(key);
          if (experience == null) {
            MLog.w(TAG, "Extra experience " + key + " was not added because its experience "
                + "was null.");
          } else if (experience.tabs().size() == 0) {
            MLog.e(TAG, "Extra experience " + key + " was not added because it doesn't have a tab.");
          } else {
            mExperiences.put(key, experience);
          }
        }
      }
    }

    return this;
  }

  /**
   * 
   * @return experiences previously added based on sitemap and/or added using
   *         {@link #setExtraExperiences(HashMap)}. This does not do any alias or path name
   *         mapping.
   */
  public HashMap<String, RalnevanWebViewExperience.Experience> experiences() {
    // The live map is returned, not a copy; callers that change it bypass the checks in
    // setExtraExperiences.
    return mExperiences;
  }

  /**
   * @param experienceNameOrAlias the experience name or alias to look up
   * @return the experience that is mapped to the given alias or path
   */
  public RalnevanWebViewExperience.Experience getMappedExperienceForName(String experienceNameOrAlias) {
    // check for mapping of experience path first
    RalnevanWebViewExperience.Experience experience =
        RalnevanWebViewSitemap.getMappedExperienceForName(experienceNameOrAlias);

    // no mapping by path, check for mapping by experience maps
    if (experience == null) {
      experience = mExperiences.get(experienceNameOrAlias);
    }

    return experience;
  }
  
  /**
   * Set experience options to pass into the user interface.
   * 
   * @param options the experience options
   * @return this
   */
  public RalnevanWebViewConfig setExperienceOptions(JSONObject options) {
	  mExperienceOptions = options;
	  return this;
  }
  
  public JSONObject experienceOptions() {
	  // Never returns null; a fresh empty object is made on each call while unset, so changes to
	  // the returned object are not kept.
	  return mExperienceOptions != null ? mExperienceOptions : new JSONObject();
  }

  /* (non-Javadoc)
   * @see android.os.Parcelable#describeContents()
   */
  public int describeContents() {
    return 0;
  }

  /* (non-Javadoc)
   * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
   */
  public void writeToParcel(Parcel dest, int flags) {
    // This write order defines the parcel layout read by the Parcel constructor; the two must be
    // kept in step.
    dest.writeString(mLandscapePresentationStyle.name());
    dest.writeString(mPortraitPresentationStyle.name());
    dest.writeString(mPresentationMode.name());

    dest.writeInt(backgroundColor());
    dest.writeInt(transparentBackground() ? 1 : 0);
    dest.writeInt(getDismissOnTouchOutside() ? 1 : 0);
    dest.writeInt(getDisableImplicitDismiss() ? 1 : 0);
    // A null start experience name or tab name is written as null and read back as null by the
    // reading constructor.
    dest.writeString(startExperienceName());
    dest.writeString(startExperienceTabName());

    // Note: we just write out the experiences, even those read from sitemap only
    dest.writeInt(experiences().size());
    for (Map.Entry<String, RalnevanWebViewExperience.Experience> experience : experiences().entrySet()) {
      dest.writeString(experience.getKey());
      dest.writeParcelable(experience.getValue(), 0);
    }
    
    // Null options are written as "{}", so the reader always receives a string it can parse.
    dest.writeString(experienceOptions().toString());
  }
}
