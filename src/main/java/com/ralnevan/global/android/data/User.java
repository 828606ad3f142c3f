/*
 * Holds one user's profile fields and converts them between several forms: org.json objects read
 * through setFromJson, JSON written by toJson or toJsonForUnity, an Android Parcel via
 * writeToParcel and the private Parcel constructor, and a tunnel string built from toJson. The
 * Field enum supplies the JSON keys, so a key change there affects reading and writing at once.
 * createFromJson also keeps its source object, which toString then prefers over a freshly built
 * one. Tunnel updates copy "uid" into "id" before going through the same setFromJson path.
 */
package com.ralnevan.global.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.util.TunnelTransmittableUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User class is used for storing and retrieving information about users.
 */
@PublicAPI
public class User implements Parcelable, TunnelTransmittable {
	
	/**
	 * Internal use only.
	 */
	@PrivateAPI
	public static class __private {
		/**
		 * Grade levels; a grade missing from incoming JSON is read as 0 by optInt, the same value
		 * as GRADE_NOT_LOGGED_IN.
		 */
		public static final int GRADE_NOT_LOGGED_IN = 0;
		public static final int GRADE_GUEST_USER = 1;
		public static final int GRADE_REGISTERED_USER = 2;
		public static final int GRADE_VERIFIED_USER = 3;
	}

	/**
	 * Maps each profile attribute to its JSON key string; setFromJson, toJson and toJsonForUnity
	 * look their keys up here.
	 */
	public static enum Field {
		ID("id"),
		USER_ID("user_id"),
		DISPLAY_NAME("displayName"),
		NICKNAME("nickname"),
		THUMBNAIL_URL("thumbnailUrl"),
		ABOUT_ME("aboutMe"),
		HAS_APP("hasApp"),
		AGE_RESTRICTED("ageRestricted"),
		IS_FAMOUS("isFamous"),
		AGE("age"),
		MUTUAL_FRIENDS("mutualFriends"),
		PENDING_FRIEND_REQUESTS("pendingFriendRequests"),
		ADDRESSES("addresses"),
		BIRTHDAY("birthday"),
		GAMERTAG("gamertag"),
		BADGE_ID("badge_id"),
		OAUTH2_TOKEN("oauth2_token"),
		OAUTH_TOKEN("oauth_token"),
		AUTH_TOKEN("auth_token"),
		OAUTH_SECRET("oauth_secret"),
		RECORDID("recordId"),
		FIRST_NAME("first_name"),
		LAST_NAME("last_name"),
		DESCRIPTION("description"),
		MESSAGES("messages"),
		VALIDATED("validated"),
		UUID("uuid"),
		OPTIN("optin"),
		PHOTO_URL("photo_url"),
		EMAIL("email"),
		GRADE("grade"),
		GENDER("gender"),
		JOB_TYPE("jobType"),
		BLOOD_TYPE("bloodType"),
		IS_VERIFIED("isVerified");

		private String mKey;

		private Field(String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}
	}
	
	/**
	 * Turns the requested fields into a JSON array of their keys in the given order, e.g. {AGE,
	 * GENDER} gives ["age","gender"]; null selects the four defaults below, while an empty array
	 * yields an empty JSON array.
	 */
	public static JSONArray fieldsToJsonArray(Field[] fields) {
		JSONArray array = new JSONArray();
		if (null == fields) {
			// Default set of fields when none are requested
			fields = new Field[] {
					Field.ID,
					Field.DISPLAY_NAME,
					Field.HAS_APP,
					Field.THUMBNAIL_URL
			};
		}
		for (Field f : fields) {
			array.put(f.getKey());
		}
		return array;
	}
	
	private String id = "";
	private String password = "";
	private String displayName = "";
	private String nickname = "";
	private String thumbnailUrl = "";
	private String aboutMe = "";
	
	private boolean hasApp = false;
	private boolean ageRestricted = false;
	private boolean isFamous = false;
	private int age = 0;
	private int grade;
	
	/**
	 * Unlike the string fields above, these start as null; setFromJson replaces them with "" when
	 * the key is absent, but a default-constructed User keeps null until they are set.
	 */
	private String mutualFriends;
	private String pendingFriendRequests;
	private String birthday = "";
	/**
	 * Source object kept by createFromJson so that toString can echo the input; the setters do not
	 * update it.
	 */
	private JSONObject jsonObject;

	/**
	 * Default constructor.
	 */
	public User() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * This method is functionally equivalent to {@link #getId()}. It exists as
	 * an alias because the "uid" is the same as the id field, so we should
	 * return the same value whether this value is requested as id or uid.
	 * 
	 * @return the Ralnevan User's ID
	 */
	public String getUid() {
		return id;
	}

	/**
	 * This method is functionally equivalent to {@link #setId(String)}. It exists as
	 * an alias because the "uid" is the same as the id field.
	 * 
	 * @param id the Ralnevan User's ID
	 */
	public void setUid(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public String getAboutMe() {
		return aboutMe;
	}
	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}

	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}

	public boolean isHasApp() {
		return hasApp;
	}
	
	public boolean getHasApp() {
		return hasApp;
	}

	public void setHasApp(boolean hasApp) {
		this.hasApp = hasApp;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public boolean getIsAgeRestricted() {
		return ageRestricted;
	}
	
	public void setAgeRestricted(boolean ageRestricted) {
		this.ageRestricted = ageRestricted;
	}

	public boolean getIsFamous() {
		return isFamous;
	}

	public void setIsFamous(boolean isFamous) {
		this.isFamous = isFamous;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	/**
	 * A string containing the Ralnevan User's birthday.
	 */
	public String getBirthday() {
		return birthday;
	}
	
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	
	/**
	 * Parses the object and also keeps it, so toString on the result prints the original JSON even
	 * after later setter calls.
	 */
	public static User createFromJson(JSONObject json) {
		User me = new User();
		me.setFromJson(json);
		me.setJsonObject(json);
		return me;
	}

	public String getMutualFriends() {
		return mutualFriends;
	}

	public void setMutualFriends(String mutualFriends) {
		this.mutualFriends = mutualFriends;
	}

	public String getPendingFriendRequests() {
		return pendingFriendRequests;
	}

	public void setPendingFriendRequests(String pendingFriendRequests) {
		this.pendingFriendRequests = pendingFriendRequests;
	}

	/**
	 * Every field handled here is overwritten, not merged: optString yields "" and optBoolean and
	 * optInt yield false and 0 for absent keys. "user_id" takes priority; for {"id":"7"} the first
	 * lookup gives "", so the fallback sets the id to "7". aboutMe, password and birthday are not
	 * read here.
	 */
	public void setFromJson(JSONObject json) {
		setId(json.optString(User.Field.USER_ID.getKey()));
		// Fall back to the "id" key when "user_id" is missing
		if (getId() == null || getId().length() == 0) {
			setId(json.optString(User.Field.ID.getKey()));
		}
		setDisplayName(json.optString(User.Field.DISPLAY_NAME.getKey()));
		setNickname(json.optString(User.Field.NICKNAME.getKey()));
		setThumbnailUrl(json.optString(User.Field.THUMBNAIL_URL.getKey()));
		
		setHasApp(json.optBoolean(User.Field.HAS_APP.getKey()));
		setAgeRestricted(json.optBoolean(User.Field.AGE_RESTRICTED.getKey()));
		setIsFamous(json.optBoolean(User.Field.IS_FAMOUS.getKey(), false));
		setAge(json.optInt(User.Field.AGE.getKey()));
		setGrade(json.optInt(User.Field.GRADE.getKey()));
		
		setMutualFriends(json.optString(User.Field.MUTUAL_FRIENDS.getKey()));
		setPendingFriendRequests(json.optString(User.Field.PENDING_FRIEND_REQUESTS.getKey()));
	}
	
	/**
	 * The id goes under "user_id", the key setFromJson checks first, so this output parses back to
	 * the same id. A null value, such as mutualFriends on a default-constructed User, makes
	 * org.json remove that key instead of writing null.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(User.Field.USER_ID.getKey(), getId());
			json.put(User.Field.DISPLAY_NAME.getKey(), getDisplayName());
			json.put(User.Field.NICKNAME.getKey(), getNickname());
			json.put(User.Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());

			json.put(User.Field.HAS_APP.getKey(), isHasApp());
			json.put(User.Field.AGE_RESTRICTED.getKey(), getIsAgeRestricted());
			json.put(User.Field.IS_FAMOUS.getKey(), getIsFamous());
			json.put(User.Field.AGE.getKey(), getAge());
			json.put(User.Field.GRADE.getKey(), getGrade());

			json.put(User.Field.MUTUAL_FRIENDS.getKey(), getMutualFriends());
			json.put(User.Field.PENDING_FRIEND_REQUESTS.getKey(), getPendingFriendRequests());
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return json;
	}
	
	/**
	 * Same content as toJson, except that the id goes under "id" rather than "user_id" and aboutMe
	 * is included.
	 */
	public JSONObject toJsonForUnity() {
		JSONObject json = new JSONObject();
		try {
			json.put(User.Field.ID.getKey(), getId());
			json.put(User.Field.DISPLAY_NAME.getKey(), getDisplayName());
			json.put(User.Field.NICKNAME.getKey(), getNickname());
			json.put(User.Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());
			json.put(User.Field.ABOUT_ME.getKey(), getAboutMe());

			json.put(User.Field.HAS_APP.getKey(), isHasApp());
			json.put(User.Field.AGE_RESTRICTED.getKey(), getIsAgeRestricted());
			json.put(User.Field.IS_FAMOUS.getKey(), getIsFamous());
			json.put(User.Field.AGE.getKey(), getAge());
			json.put(User.Field.GRADE.getKey(), getGrade());

			json.put(User.Field.MUTUAL_FRIENDS.getKey(), getMutualFriends());
			json.put(User.Field.PENDING_FRIEND_REQUESTS.getKey(), getPendingFriendRequests());
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return json;
	}
	
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Uses the JSON stored by createFromJson or setJsonObject; only when none was stored does it
	 * serialize the current fields.
	 */
	public String toString() {
		JSONObject json = getJsonObject();
		return (json != null ? json : toJson()).toString();
	}

	private JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	// Parcelable Functions
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is the read order in User(Parcel); adding or reordering a value means
	 * changing both, or every later read gets the wrong value.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getId());
		dest.writeString(getDisplayName());
		dest.writeString(getNickname());
		dest.writeString(getThumbnailUrl());
		dest.writeString(getAboutMe());
		
		dest.writeBooleanArray(new boolean[] { isHasApp(), getIsAgeRestricted(),
				getIsFamous() });
		dest.writeInt(getAge());
		
		dest.writeString(getMutualFriends());
		dest.writeString(getPendingFriendRequests());
	}

	/**
	 * A static field required to generate Android objects that could be stored
	 * in an Intent.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	private User(Parcel in) {
		setId(in.readString());
		setDisplayName(in.readString());
		setNickname(in.readString());
		setThumbnailUrl(in.readString());
		setAboutMe(in.readString());

		// The length must match the three flags written in writeToParcel, because readBooleanArray
		// fails when the array length differs from the stored one.
		boolean[] bools = new boolean[3];
		in.readBooleanArray(bools);
		setHasApp(bools[0]);
		setAgeRestricted(bools[1]);
		setIsFamous(bools[2]);
		
		setAge(in.readInt());

		setMutualFriends(in.readString());
		setPendingFriendRequests(in.readString());
	}

	/**
	 * Wraps the toJson output under the name "User", e.g.
	 * UserFactory_delayed({"user_id":"42",...}).
	 */
	public String toJsonStringForTunnel() {
        return TunnelTransmittableUtil.generateStringForTunnel("User", toJson());
	}
	

    /**
     * Copies "uid" into "id" on the caller's object, which is modified in place, before parsing.
     * For {"uid":"42"} the id becomes "42", but a non-empty "user_id" in the same object still
     * takes priority in setFromJson. isNull is true for a missing key or JSON null, so those cases
     * leave the object unchanged. As with setFromJson, fields absent from the update reset to
     * their defaults.
     */
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("uid")) {

                // Special handling for UID to ID mapping
                jsonObject.put(Field.ID.getKey(), jsonObject.optString("uid"));
            }
        } catch (JSONException e) {
            // ignore
        }
        
        this.setFromJson(jsonObject);
    }
}
