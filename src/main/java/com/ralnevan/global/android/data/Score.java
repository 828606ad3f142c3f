package com.ralnevan.global.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.util.TunnelTransmittableUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One leaderboard entry, sent as a Parcel, JSONObject or tunnel string. Keep the Parcel order and
 * the Field keys in step.
 */
@PublicAPI
public class Score implements Parcelable, TunnelTransmittable {

  /**
   * Fields start non-null, so a default-constructed Score gives "" and 0 rather than null.
   */
  private String uid = "";
  private String userId = "";
  private double scoreValue = 0.0;
  private String displayValue = "";
  private int rank = 0;

  public static final Parcelable.Creator<Score> CREATOR = new Parcelable.Creator<Score>() {
    @Override
    public Score createFromParcel(Parcel in) {
      return new Score(in);
    }

    @Override
    public Score[] newArray(int size) {
      return new Score[size];
    }
  };

  /**
   * Creates a new empty instance of a score
   */
  public Score() {
  }

  /**
   * Creates a new Score data object as defined by the given Parcels
   *
   * @param in
   */
  private Score(Parcel in) {
    // Must read in the same order and types as writeToParcel: two strings, a double, a string and
    // an int.
    uid = in.readString();
    userId = in.readString();
    scoreValue = in.readDouble();
    displayValue = in.readString();
    rank = in.readInt();
  }

  /**
   * Creates a new Score data object as defined by the given JSONObject
   *
   * @param obj Must not be null
   */
  public Score(JSONObject obj) {
    // A null obj throws NullPointerException.
    setFromJson(obj);
  }

  /**
   * Returns the ID (same as uid)
   *
   * @return uid ID
   */
  public String getId() {
    return this.uid;
  }

  /**
   * Sets the ID for the Score (same as uid)
   *
   * @param uid ID
   */
  public void setId(String uid) {
    this.uid = uid;
  }

  /**
   * Returns the UID
   *
   * @return uid of the score
   */
  public String getUid() {
    return this.uid;
  }

  /**
   * Sets the UID to the Score
   *
   * @param uid UID to the Score
   */
  public void setUid(String uid) {
    this.uid = uid;
  }

  /**
   * Returns the user ID
   *
   * @return user ID
   */
  public String getUserId() {
    return this.userId;
  }

  /**
   * Sets the user ID
   *
   * @param userId user ID
   */
  public void setUserId(String userId) {
    this.userId = userId;
  }

  /**
   * Returns the score value
   *
   * @return the score value
   */
  public double getScoreValue() {
    return this.scoreValue;
  }

  /**
   * Sets the score value
   *
   * @param scoreValue the score value
   */
  public void setScoreValue(double scoreValue) {
    this.scoreValue = scoreValue;
  }

  /**
   * Returns the display value
   *
   * @return the display value
   */
  public String getDisplayValue() {
    return this.displayValue;
  }

  /**
   * Sets the display value
   *
   * @param displayValue the display value
   */
  public void setDisplayValue(String displayValue) {
    this.displayValue = displayValue;
  }

  /**
   * Returns the rank
   *
   * @return the rank
   */
  public int getRank() {
    return this.rank;
  }

  /**
   * Sets the rank
   *
   * @param rank the rank
   */
  public void setRank(int rank) {
    this.rank = rank;
  }

  /**
   * Populates an empty object with results from the JSONObject
   *
   * @param json
   */
  public void setFromJson(JSONObject json) {
    // Unlike GameLeaderboard, there is no fallback to an "id" key here; a missing uid becomes "".
    this.uid = json.optString(Field.UID.getKey());
    this.userId = json.optString(Field.USER_ID.getKey());
    // A missing "value" gives 0.0, and a missing rank gives 0.
    this.scoreValue = json.optDouble(Field.SCORE_VALUE.getKey(), 0.0);
    this.displayValue = json.optString(Field.DISPLAY_VALUE.getKey());
    this.rank = json.optInt(Field.RANK.getKey());
  }

  /**
   * Converts this object to a JSONObject
   *
   * @return converted object
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put(Field.UID.getKey(), this.uid);
      json.put(Field.USER_ID.getKey(), this.userId);
      // A NaN or infinite scoreValue makes put throw, so the JSON stops after userId and holds
      // only uid and userId.
      json.put(Field.SCORE_VALUE.getKey(), this.scoreValue);
      json.put(Field.DISPLAY_VALUE.getKey(), this.displayValue);
      json.put(Field.RANK.getKey(), this.rank);

    } catch (JSONException e) {
      // Shouldn't happen, and its tough to deal with anyways
      e.printStackTrace();
    }
    return json;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writing order is the format that the Parcel constructor reads back.
    dest.writeString(this.uid);
    dest.writeString(this.userId);
    dest.writeDouble(this.scoreValue);
    dest.writeString(this.displayValue);
    dest.writeInt(this.rank);
  }

  /**
   * Converts a score object into a JSON string meant for sending over the tunnel.
   *
   * @return string representation
   */
  @Override
  public String toJsonStringForTunnel() {
    return TunnelTransmittableUtil.generateStringForTunnel("Score", this.toJson());
  }

  /**
   * Update the score object using the JSONObject gotten from the tunnel.
   *
   * @param jsonObject json
   */
  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
    // Overwrites every field, with defaults for any keys that are missing.
    this.setFromJson(jsonObject);
  }

  public enum Field {
    UID("uid"),
    USER_ID("userId"),
    /**
     * The score value is read and written under the key "value", not "scoreValue".
     */
    SCORE_VALUE("value"),
    DISPLAY_VALUE("displayValue"),
    RANK("rank");

    private String mKey;

    private Field(String key) {
      mKey = key;
    }

    public String getKey() {
      return mKey;
    }
  }
}
