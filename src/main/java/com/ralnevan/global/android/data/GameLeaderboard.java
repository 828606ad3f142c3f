package com.ralnevan.global.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.util.TunnelTransmittableUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leaderboard definition that travels three ways: Android Parcel, JSONObject and tunnel string.
 * Keep the field set, the Parcel order and the Field keys in step when adding a field.
 */
@PublicAPI
public class GameLeaderboard implements Parcelable, TunnelTransmittable {

  /**
   * Fields start as empty strings, zero or false, so a default-constructed object never holds null
   * until a setter or a Parcel read puts one there.
   */
  private String uid = "";
  private String appId = "";
  private String title = "";
  private String scoreFormat = "";
  private int scorePrecision = 0;
  private String iconUrl = "";
  private boolean allowLowerScore = false;
  private boolean reverse = false;
  private boolean archived = false;
  private double defaultScore = 0.0;
  private String published = "";
  private String updated = "";

  public static final Parcelable.Creator<GameLeaderboard> CREATOR = new Parcelable.Creator<GameLeaderboard>() {
    @Override
    public GameLeaderboard createFromParcel(Parcel in) {
      return new GameLeaderboard(in);
    }

    @Override
    public GameLeaderboard[] newArray(int size) {
      return new GameLeaderboard[size];
    }
  };

  /**
   * Creates a new empty instance of a GameLeaderboard
   */
  public GameLeaderboard() {
  }

  /**
   * Creates a new Leaderboard data object as defined by the given Parcels
   *
   * @param in
   */
  private GameLeaderboard(Parcel in) {
    // One-slot buffer reused for each boolean, because booleans go through the Parcel as
    // one-element arrays; it matches writeToParcel.
    boolean[] tmpBool = new boolean[1];

    // Reads must follow the exact order and types of writeToParcel, or every later field is read
    // from the wrong bytes.
    uid = in.readString();
    appId = in.readString();
    title = in.readString();
    scoreFormat = in.readString();
    scorePrecision = in.readInt();
    iconUrl = in.readString();
    // readBooleanArray needs the written array length to equal tmpBool.length, which is 1 on both
    // sides.
    in.readBooleanArray(tmpBool);
    allowLowerScore = tmpBool[0];
    in.readBooleanArray(tmpBool);
    reverse = tmpBool[0];
    in.readBooleanArray(tmpBool);
    archived = tmpBool[0];
    defaultScore = in.readDouble();
    published = in.readString();
    updated = in.readString();
  }

  /**
   * Creates a new Leaderboard data object as defined by the given JSONObject
   *
   * @param obj Must not be null
   */
  public GameLeaderboard(JSONObject obj) {
    // Same mapping and defaults as setFromJson; a null obj throws NullPointerException.
    setFromJson(obj);
  }

  /**
   * Returns the ID (same as uid)
   *
   * @return ID of the Leaderboard
   */
  public String getId() {
    return this.uid;
  }

  /**
   * Sets the ID to the Leaderboard (same as uid)
   *
   * @param uid ID
   */
  public void setId(String uid) {
    this.uid = uid;
  }

  /**
   * Returns the UID
   *
   * @return UID of the Leaderboard
   */
  public String getUid() {
    return this.uid;
  }

  /**
   * Sets the UID to the Leaderboard
   *
   * @param uid UID to the Leaderboard
   */
  public void setUid(String uid) {
    this.uid = uid;
  }

  /**
   * Returns the App ID
   *
   * @return App ID
   */
  public String getAppId() {
    return this.appId;
  }

  /**
   * Sets the App ID
   *
   * @param appId App ID
   */
  public void setAppId(String appId) {
    this.appId = appId;
  }

  /**
   * Returns the title
   *
   * @return the title
   */
  public String getTitle() {
    return this.title;
  }

  /**
   * Sets the title
   *
   * @param title the title
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Returns the score format
   *
   * @return the score format
   */
  public String getScoreFormat() {
    return this.scoreFormat;
  }

  /**
   * Sets the score format
   *
   * @param scoreFormat the score format
   */
  public void setScoreFormat(String scoreFormat) {
    this.scoreFormat = scoreFormat;
  }

  /**
   * Returns the score precision
   *
   * @return the score precision
   */
  public int getScorePrecision() {
    return this.scorePrecision;
  }

  /**
   * Sets the score precision
   *
   * @param scorePrecision the score precision
   */
  public void setScorePrecision(int scorePrecision) {
    this.scorePrecision = scorePrecision;
  }

  /**
   * Returns the Icon as a Url
   *
   * @return Icon URL
   */
  public String getIconUrl() {
    return this.iconUrl;
  }

  /**
   * Sets the Icon URL
   *
   * @param iconUrl Icon Url
   */
  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  /**
   * Returns allow lower score
   *
   * @return allow lower score
   */
  public boolean getAllowLowerScore() {
    return this.allowLowerScore;
  }

  /**
   * Sets allow lower score
   *
   * @param allowLowerScore allow lower score
   */
  public void setAllowLowerScore(boolean allowLowerScore) {
    this.allowLowerScore = allowLowerScore;
  }

  /**
   * Returns reverse
   *
   * @return reverse
   */
  public boolean getReverse() {
    return this.reverse;
  }

  /**
   * Sets reverse
   *
   * @param reverse reverse
   */
  public void setReverse(boolean reverse) {
    this.reverse = reverse;
  }

  /**
   * Returns archived
   *
   * @return archived
   */
  public boolean getArchived() {
    return this.archived;
  }

  /**
   * Sets archived
   *
   * @param archived archived
   */
  public void setArchived(boolean archived) {
    this.archived = archived;
  }

  /**
   * Returns default score
   *
   * @return the default score
   */
  public double getDefaultScore() {
    return this.defaultScore;
  }

  /**
   * Sets the default score
   *
   * @param defaultScore the default score
   */
  public void setDefaultScore(double defaultScore) {
    this.defaultScore = defaultScore;
  }

  /**
   * Returns the Published date
   *
   * @return the Published date
   */
  public String getPublished() {
    return this.published;
  }

  /**
   * Sets the Published date
   *
   * @param published Published date
   */
  public void setPublished(String published) {
    this.published = published;
  }

  /**
   * Returns the Updated date
   *
   * @return the Updated date
   */
  public String getUpdated() {
    return this.updated;
  }

  /**
   * Sets the Updated date
   *
   * @param updated Updated date
   */
  public void setUpdated(String updated) {
    this.updated = updated;
  }

  /**
   * Populates an empty object with results from the JSONObject
   *
   * @param json
   */
  public void setFromJson(JSONObject json) {
    // uid falls back to the "id" key when "uid" is missing, so either payload shape fills the id;
    // with neither key it becomes "".
    this.uid = json.optString(Field.UID.getKey(), json.optString("id"));
    this.appId = json.optString(Field.APP_ID.getKey());
    this.title = json.optString(Field.TITLE.getKey());
    this.scoreFormat = json.optString(Field.SCORE_FORMAT.getKey());
    // Missing or non-numeric values fall back to the optX defaults: "" for strings, 0 for ints,
    // false for booleans.
    this.scorePrecision = json.optInt(Field.SCORE_PRECISION.getKey());
    this.iconUrl = json.optString(Field.ICON_URL.getKey());
    this.allowLowerScore = json.optBoolean(Field.ALLOW_LOWER_SCORE.getKey());
    this.reverse = json.optBoolean(Field.REVERSE.getKey());
    this.archived = json.optBoolean(Field.ARCHIVED.getKey());
    // optDouble is given 0.0 as its fallback, since without one it returns NaN when the key is missing.
    this.defaultScore = json.optDouble(Field.DEFAULT_SCORE.getKey(), 0.0);
    this.published = json.optString(Field.PUBLISHED.getKey());
    this.updated = json.optString(Field.UPDATED.getKey());
  }

  /**
   * Converts this object to a JSONObject
   *
   * @return converted object
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      // Writes only the "uid" key, never "id"; setFromJson reads either one.
      json.put(Field.UID.getKey(), this.uid);
      json.put(Field.APP_ID.getKey(), this.appId);
      json.put(Field.TITLE.getKey(), this.title);
      json.put(Field.SCORE_FORMAT.getKey(), this.scoreFormat);
      json.put(Field.SCORE_PRECISION.getKey(), this.scorePrecision);
      json.put(Field.ICON_URL.getKey(), this.iconUrl);
      json.put(Field.ALLOW_LOWER_SCORE.getKey(), this.allowLowerScore);
      json.put(Field.REVERSE.getKey(), this.reverse);
      json.put(Field.ARCHIVED.getKey(), this.archived);
      // JSONObject.put rejects NaN or infinite doubles with JSONException, and the catch below
      // then returns the fields added so far.
      json.put(Field.DEFAULT_SCORE.getKey(), this.defaultScore);
      json.put(Field.PUBLISHED.getKey(), this.published);
      json.put(Field.UPDATED.getKey(), this.updated);

    } catch (JSONException e) {
      // Shouldn't happen, and its tough to deal with anyways
      e.printStackTrace();
    }
    return json;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so the flags are 0.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order is the wire format for the Parcel constructor; change both together.
    boolean[] tmpBool = new boolean[1];

    dest.writeString(this.uid);
    dest.writeString(this.appId);
    dest.writeString(this.title);
    dest.writeString(this.scoreFormat);
    dest.writeInt(this.scorePrecision);
    dest.writeString(this.iconUrl);
    tmpBool[0] = this.allowLowerScore;
    dest.writeBooleanArray(tmpBool);
    tmpBool[0] = this.reverse;
    dest.writeBooleanArray(tmpBool);
    tmpBool[0] = this.archived;
    dest.writeBooleanArray(tmpBool);
    dest.writeDouble(this.defaultScore);
    dest.writeString(this.published);
    dest.writeString(this.updated);
  }

  /**
   * Converts a game leaderboard object into a JSON string meant for sending over the tunnel.
   *
   * @return string representation
   */
  @Override
  public String toJsonStringForTunnel() {
    // "GameLeaderboard" is the type name passed with the JSON to the tunnel.
    return TunnelTransmittableUtil.generateStringForTunnel("GameLeaderboard", this.toJson());
  }

  /**
   * Update the game leaderboard object using the JSONObject gotten from the tunnel.
   *
   * @param jsonObject json
   */
  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
    // Overwrites every field, including those missing from the JSON, with the setFromJson
    // defaults.
    this.setFromJson(jsonObject);
  }

  /**
   * JSON key for each field, shared by toJson and setFromJson so both use the same names.
   */
  public enum Field {
    UID("uid"),
    APP_ID("appId"),
    TITLE("title"),
    SCORE_FORMAT("scoreFormat"),
    SCORE_PRECISION("scorePrecision"),
    ICON_URL("iconUrl"),
    ALLOW_LOWER_SCORE("allowLowerScore"),
    REVERSE("reverse"),
    ARCHIVED("archived"),
    DEFAULT_SCORE("defaultScore"),
    PUBLISHED("published"),
    UPDATED("updated");

    private String mKey;

    private Field(String key) {
      mKey = key;
    }

    public String getKey() {
      return mKey;
    }
  }
}
