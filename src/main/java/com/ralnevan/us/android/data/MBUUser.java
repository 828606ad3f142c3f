/*
 * Models one user profile on top of User, filling its profile, level, privacy and account fields
 * from a server JSON object and writing them back out as JSON. createFromJson builds an instance,
 * copies values in through setFromJson and then keeps the raw object through setJsonObject. toJson
 * and toJsonForUnity write most of the same fields, and both they and setFromJson look up their
 * keys through the nested Field enum, so one key string governs reading and writing alike. A set
 * of static helpers keeps a guest nickname and password in a private SharedPreferences file named
 * "guest_user", and needs no user instance.
 */
package com.ralnevan.us.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.global.android.data.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * String fields begin as "" and setFromJson fills them through optString, which gives "" for a
 * missing key, so the length() checks in getThumbnailUrl and toJson expect non-null values;
 * passing null to a setter would make those calls throw.
 */
public class MBUUser extends User {

	/**
	 * Read from and written under the "gamertag" key; it also serves as the nickname when the JSON
	 * has no "nickname" key.
	 */
	private String gamertag;
	private String firstName;
	private String lastName;
	private String addresses;
	private String birthday;

	private String badgeId;
	/**
	 * None of these four token fields is read by setFromJson or written by either serializer; they
	 * change only through their setters.
	 */
	private String oauth2Token;
	private String oauthToken;
	private String authToken;
	private String oauthSecret;

	private int recordId;
	private String description;
	private String uuid;
	private boolean optIn;
	private String photoUrl;
	private String email;

	private String gender;

	/**
	 * Filled from the "unread_wall_count" key and written back under it; 0 when the key is
	 * missing.
	 */
	private int unreadWallCount;

	private int gamerscore;
	private int grade;
	private int levelPoints;
	private int nextLevelScore;
	private String levelName;
	/**
	 * Stored under the key of Field.LEVEL_NUMBER, "level_position", so the Java name and the enum
	 * constant name differ.
	 */
	private int levelPosition;

	/**
	 * Each privacy flag maps to its own key, for example fullnamePrivacy to "fullname_privacy" and
	 * onlyShowFriendNotifications to "friend_only_notification"; a missing key reads as false.
	 */
	private boolean filterWallPostsToFriendsOnly;
	private boolean onlyShowFriendNotifications;
	private boolean ignoreFriendRequests;
	private boolean hidePresence;
	private boolean fullnamePrivacy;
	private boolean gamehubUser;

	private int sessionCount;
	private boolean nuxComplete;
	private boolean ralnevanUser;

	private boolean mutualFriends;
	private boolean newBuddy;
	private boolean verified;

	/**
	 * Sets every String field to "" so that length() checks work on a fresh instance; int fields
	 * stay 0 and boolean fields stay false by Java default.
	 */
	public MBUUser() {
		super();
		this.gamertag = "";
		this.firstName = "";
		this.lastName = "";
		this.addresses = "";
		this.birthday = "";

		this.badgeId = "";
		this.oauth2Token = "";
		this.oauthToken = "";
		this.authToken = "";
		this.oauthSecret = "";

		this.description = "";
		this.uuid = "";
		this.optIn = false;
		this.photoUrl = "";
		this.email = "";

		this.gender = "";
		this.levelName = "";
	}

	// Prefers the photo URL, then the badge id, then the inherited thumbnail
	@Override
	public String getThumbnailUrl() {
		// An empty string counts as absent here, so a photo URL of "" falls through to the badge
		// id, and then to the value stored in User.
		if (photoUrl.length() != 0) {
			return photoUrl;
		} else if (badgeId.length() != 0) {
			return badgeId;
		} else {
			return super.getThumbnailUrl();
		}
	}

	@Override
	public String getBirthday() {
		return birthday;
	}

	@Override
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * @return the <code>isVerified</code> marker of the user
	 */
	public boolean isVerified() {
		return verified;
	}

	/**
	 * Sets the <code>isVerified</code> marker of the user.
	 * 
	 * @param isVerified
	 */
	public void setIsVerified(boolean isVerified) {
		this.verified = isVerified;
	}

	/**
	 * setFromJson runs before setJsonObject, so the typed fields are filled before the raw object
	 * is attached; dictionary must be non-null because setFromJson reads from it straight away.
	 */
	public static MBUUser createFromJson(JSONObject dictionary) {
		MBUUser result = new MBUUser();
		result.setFromJson(dictionary);
		result.setJsonObject(dictionary);
		return result;
	}

	@Override
	public void setFromJson(JSONObject json) {
		super.setFromJson(json);

		setId(json.optString(Field.USER_ID.getKey()));
		// Falls back to the "id" key only when "user_id" is missing or empty: {"id":"42"} gives id
		// "42", while {"user_id":"7","id":"42"} gives "7".
		if (getId() == null || getId().length() == 0) {
			setId(json.optString(Field.ID.getKey()));
		}

		setGamertag(json.optString(Field.GAMERTAG.getKey()));
		// The display name is the two name parts joined with a space, so "Ann" and "Lee" give
		// "Ann Lee"; a missing part adds nothing.
		String first = json.optString(Field.FIRST_NAME.getKey());
		String last = json.optString(Field.LAST_NAME.getKey());
		setDisplayName(first.length() > 0 && last.length() > 0 ? first + " " + last
				: first + last);
		// The parts are read again here, so firstName and lastName keep "" for a missing key even
		// though the display name above leaves it out.
		setFirstName(json.optString(Field.FIRST_NAME.getKey()));
		setLastName(json.optString(Field.LAST_NAME.getKey()));

		// Nickname can fall back to Gamertag
		setNickname(json.optString(Field.NICKNAME.getKey(),
				json.optString(Field.GAMERTAG.getKey())));

		setThumbnailUrl(json.optString(Field.THUMBNAIL_URL.getKey()));
		setBadgeId(json.optString(Field.BADGE_ID.getKey()));
		// The "validated" key feeds the verified flag read by isVerified.
		setIsVerified(json.optBoolean(Field.VALIDATED.getKey()));
		setAddresses(json.optString(Field.ADDRESSES.getKey()));
		setAboutMe(json.optString(Field.ABOUT_ME.getKey()));
		// optInt gives 0 for a missing key or a value that cannot be read as a number, so 0 also
		// stands for an unknown age, score or count.
		setAge(json.optInt(Field.AGE.getKey()));
		setGender(json.optString(Field.GENDER.getKey()));
		setHasApp(json.optBoolean(Field.HAS_APP.getKey()));

		setDescription(json.optString(Field.DESCRIPTION.getKey()));
		setUuid(json.optString(Field.UUID.getKey()));
		setOptIn(json.optBoolean(Field.OPTIN.getKey()));
		setPhotoUrl(json.optString(Field.PHOTO_URL.getKey()));
		setEmail(json.optString(Field.EMAIL.getKey()));
		setGender(json.optString(Field.GENDER.getKey()));
		setAgeRestricted(json.optBoolean(Field.AGE_RESTRICTED.getKey()));
		setUnreadWallCount(json.optInt(Field.UNREAD_WALL_POST_COUNT.getKey()));

		setGamerscore(json.optInt(Field.GAMERSCORE.getKey()));
		setGrade(json.optInt(Field.GRADE.getKey()));
		setLevelPosition(json.optInt(Field.LEVEL_NUMBER.getKey()));
		setLevelName(json.optString(Field.LEVEL_NAME.getKey()));
		setLevelPoints(json.optInt(Field.LEVEL_POINTS.getKey()));
		setNextLevelScore(json.optInt(Field.NEXT_LEVEL_SCORE.getKey()));

		setSessionCount(json.optInt(Field.SESSION_COUNT.getKey()));

		setNuxComplete(json.optBoolean(Field.IS_NUX_COMPLETE.getKey()));
		setRalnevanUser(json.optBoolean(Field.IS_RALNEVAN_USER.getKey()));

		setGamehubUser(json.optBoolean(Field.IS_GAMEHUB_USER.getKey()));
		// fields related to privacy settings
		setFullnamePrivacy(json.optBoolean(Field.PRIVACY_FLAG.getKey()));
		setHidePresence(json.optBoolean(Field.HIDE_PRESENCE_FLAG.getKey()));
		setIgnoreFriendRequests(json
				.optBoolean(Field.IGNORE_FRIEND_REQUESTS_FLAG.getKey()));
		setOnlyShowFriendNotifications(json
				.optBoolean(Field.ONLY_SHOW_FRIEND_NOTIFICATIONS.getKey()));
		setFilterWallPostsToFriendsOnly(json
				.optBoolean(Field.FILTER_WALL_POSTS_TO_FRIENDS_ONLY.getKey()));

		setMutualFriends(json.optBoolean(Field.MUTUAL_FRIENDS.getKey()));
		setNewBuddy(json.optBoolean(Field.IS_NEW_BUDDY.getKey()));
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			// The id goes under "user_id", the key setFromJson tries first, so reading the output
			// back gives the same id.
			result.put(Field.USER_ID.getKey(), getId());
			// The display name is written, but setFromJson rebuilds it from the first and last
			// names and does not read this key.
			result.put(Field.DISPLAY_NAME.getKey(), getDisplayName());
			result.put(Field.FIRST_NAME.getKey(), getFirstName());
			result.put(Field.LAST_NAME.getKey(), getLastName());

			if (getNickname().length() > 0) {
				result.put(Field.NICKNAME.getKey(), getNickname());
			}

			// Writes the resolved value of getThumbnailUrl, so a user with a photo URL is written
			// with that URL as "thumbnailUrl", and reading it back stores it as the thumbnail in
			// User.
			result.put(Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());
			result.put(Field.VALIDATED.getKey(), isVerified());
			result.put(Field.HAS_APP.getKey(), isHasApp());
			// toJson writes "badge_id" and toJsonForUnity does not, so a badge id kept only there
			// is lost when the Unity form is read back.
			result.put(Field.BADGE_ID.getKey(), getBadgeId());

			result.put(Field.AGE_RESTRICTED.getKey(), getIsAgeRestricted());

			result.put(Field.VALIDATED.getKey(), isVerified());
			result.put(Field.ADDRESSES.getKey(), getAddresses());
			result.put(Field.ABOUT_ME.getKey(), getAboutMe());
			result.put(Field.AGE.getKey(), getAge());
			result.put(Field.GENDER.getKey(), getGender());
			result.put(Field.DESCRIPTION.getKey(), getDescription());
			result.put(Field.UUID.getKey(), getUuid());
			result.put(Field.OPTIN.getKey(), isOptIn());
			result.put(Field.PHOTO_URL.getKey(), getPhotoUrl());

			// getGamertag must be non-null here; an empty gamertag leaves the key out, and
			// setFromJson then reads it back as "".
			if (getGamertag().length() > 0) {
				result.put(Field.GAMERTAG.getKey(), getGamertag());
			}
			result.put(Field.EMAIL.getKey(), getEmail());

			result.put(Field.UNREAD_WALL_POST_COUNT.getKey(),
					getUnreadWallCount());

			result.put(Field.GAMERSCORE.getKey(), getGamerscore());
			result.put(Field.GRADE.getKey(), getGrade());
			result.put(Field.LEVEL_NUMBER.getKey(), getLevelPosition());
			result.put(Field.LEVEL_NAME.getKey(), getLevelName());
			result.put(Field.LEVEL_POINTS.getKey(), getLevelPoints());
			result.put(Field.NEXT_LEVEL_SCORE.getKey(), getNextLevelScore());
			result.put(Field.SESSION_COUNT.getKey(), getSessionCount());

			result.put(Field.IS_NUX_COMPLETE.getKey(), isNuxComplete());
			result.put(Field.IS_RALNEVAN_USER.getKey(), isRalnevanUser());
			result.put(Field.IS_GAMEHUB_USER.getKey(), isGamehubUser());
			result.put(Field.PRIVACY_FLAG.getKey(), isFullnamePrivacy());
			result.put(Field.HIDE_PRESENCE_FLAG.getKey(), isHidePresence());
			result.put(Field.IGNORE_FRIEND_REQUESTS_FLAG.getKey(),
					isIgnoreFriendRequests());
			result.put(Field.ONLY_SHOW_FRIEND_NOTIFICATIONS.getKey(),
					isOnlyShowFriendNotifications());
			result.put(Field.FILTER_WALL_POSTS_TO_FRIENDS_ONLY.getKey(),
					isFilterWallPostsToFriendsOnly());

			result.put(Field.MUTUAL_FRIENDS.getKey(), isMutualFriends());
			result.put(Field.IS_NEW_BUDDY.getKey(), isNewBuddy());

		} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return result;
	}

	// Serialization for Unity: always writes every key, including an empty
	// nickname and gamertag.
	@Override
	public JSONObject toJsonForUnity() {
		// For a key put more than once, the later put replaces the earlier value in the
		// JSONObject, so the result has one entry per key.
		JSONObject result = new JSONObject();
		try {
			result.put(Field.USER_ID.getKey(), getId());
			result.put(Field.DISPLAY_NAME.getKey(), getDisplayName());
			result.put(Field.FIRST_NAME.getKey(), getFirstName());
			result.put(Field.LAST_NAME.getKey(), getLastName());
			result.put(Field.NICKNAME.getKey(), getNickname());
			result.put(Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());
			result.put(Field.VALIDATED.getKey(), isVerified());
			result.put(Field.HAS_APP.getKey(), isHasApp());

			result.put(Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());

			result.put(Field.AGE_RESTRICTED.getKey(), getIsAgeRestricted());

			result.put(Field.VALIDATED.getKey(), isVerified());
			result.put(Field.ADDRESSES.getKey(), getAddresses());
			result.put(Field.ABOUT_ME.getKey(), getAboutMe());
			result.put(Field.AGE.getKey(), getAge());
			result.put(Field.GENDER.getKey(), getGender());

			result.put(Field.HAS_APP.getKey(), super.isHasApp());
			result.put(Field.DESCRIPTION.getKey(), getDescription());
			result.put(Field.UUID.getKey(), getUuid());
			result.put(Field.OPTIN.getKey(), isOptIn());
			result.put(Field.PHOTO_URL.getKey(), getPhotoUrl());
			// Unlike toJson, an empty gamertag is still written, as "".
			result.put(Field.GAMERTAG.getKey(), getGamertag());
			result.put(Field.EMAIL.getKey(), getEmail());
			result.put(Field.AGE_RESTRICTED.getKey(), getIsAgeRestricted());

			result.put(Field.UNREAD_WALL_POST_COUNT.getKey(),
					getUnreadWallCount());

			result.put(Field.GAMERSCORE.getKey(), getGamerscore());
			result.put(Field.GRADE.getKey(), getGrade());
			result.put(Field.LEVEL_NUMBER.getKey(), getLevelPosition());
			result.put(Field.LEVEL_NAME.getKey(), getLevelName());
			result.put(Field.LEVEL_POINTS.getKey(), getLevelPoints());
			result.put(Field.NEXT_LEVEL_SCORE.getKey(), getNextLevelScore());
			result.put(Field.SESSION_COUNT.getKey(), getSessionCount());

			result.put(Field.IS_NUX_COMPLETE.getKey(), isNuxComplete());
			result.put(Field.IS_RALNEVAN_USER.getKey(), isRalnevanUser());
			result.put(Field.IS_GAMEHUB_USER.getKey(), isGamehubUser());
			result.put(Field.PRIVACY_FLAG.getKey(), isFullnamePrivacy());
			result.put(Field.HIDE_PRESENCE_FLAG.getKey(), isHidePresence());
			result.put(Field.IGNORE_FRIEND_REQUESTS_FLAG.getKey(),
					isIgnoreFriendRequests());
			result.put(Field.ONLY_SHOW_FRIEND_NOTIFICATIONS.getKey(),
					isOnlyShowFriendNotifications());
			result.put(Field.FILTER_WALL_POSTS_TO_FRIENDS_ONLY.getKey(),
					isFilterWallPostsToFriendsOnly());

			result.put(Field.MUTUAL_FRIENDS.getKey(), isMutualFriends());
			result.put(Field.IS_NEW_BUDDY.getKey(), isNewBuddy());

		} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return result;
	}

	public String getOauth2Token() {
		return oauth2Token;
	}

	public void setOauth2Token(String oauth2Token) {
		this.oauth2Token = oauth2Token;
	}

	public String getOauthToken() {
		return oauthToken;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getOauthSecret() {
		return oauthSecret;
	}

	public void setOauthSecret(String oauthSecret) {
		this.oauthSecret = oauthSecret;
	}

	public String getAddresses() {
		return addresses;
	}

	public void setAddresses(String addresses) {
		this.addresses = addresses;
	}

	public int getRecordId() {
		return recordId;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isOptIn() {
		return optIn;
	}

	public void setOptIn(boolean optIn) {
		this.optIn = optIn;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGamertag() {
		return gamertag;
	}

	public void setGamertag(String gamertag) {
		this.gamertag = gamertag;
	}

	public String getBadgeId() {
		return badgeId;
	}

	public void setBadgeId(String badgeId) {
		this.badgeId = badgeId;
	}

	public int getUnreadWallCount() {
		return unreadWallCount;
	}

	public void setUnreadWallCount(int unreadWallCount) {
		this.unreadWallCount = unreadWallCount;
	}

	public int getGamerscore() {
		return gamerscore;
	}

	public void setGamerscore(int gamerscore) {
		this.gamerscore = gamerscore;
	}

	@Override
	public int getGrade() {
		return grade;
	}

	@Override
	public void setGrade(int grade) {
		this.grade = grade;
	}

	public int getLevelPosition() {
		return levelPosition;
	}

	public void setLevelPosition(int levelPosition) {
		this.levelPosition = levelPosition;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public int getNextLevelScore() {
		return nextLevelScore;
	}

	public void setNextLevelScore(int nextLevelScore) {
		this.nextLevelScore = nextLevelScore;
	}

	public boolean isFilterWallPostsToFriendsOnly() {
		return filterWallPostsToFriendsOnly;
	}

	public void setFilterWallPostsToFriendsOnly(
			boolean filterWallPostsToFriendsOnly) {
		this.filterWallPostsToFriendsOnly = filterWallPostsToFriendsOnly;
	}

	public boolean isOnlyShowFriendNotifications() {
		return onlyShowFriendNotifications;
	}

	public void setOnlyShowFriendNotifications(
			boolean onlyShowFriendNotifications) {
		this.onlyShowFriendNotifications = onlyShowFriendNotifications;
	}

	public boolean isIgnoreFriendRequests() {
		return ignoreFriendRequests;
	}

	public void setIgnoreFriendRequests(boolean ignoreFriendRequests) {
		this.ignoreFriendRequests = ignoreFriendRequests;
	}

	public boolean isHidePresence() {
		return hidePresence;
	}

	public void setHidePresence(boolean hidePresence) {
		this.hidePresence = hidePresence;
	}

	public boolean isFullnamePrivacy() {
		return fullnamePrivacy;
	}

	public void setFullnamePrivacy(boolean fullnamePrivacy) {
		this.fullnamePrivacy = fullnamePrivacy;
	}

	public boolean isGamehubUser() {
		return gamehubUser;
	}

	public void setGamehubUser(boolean gamehubUser) {
		this.gamehubUser = gamehubUser;
	}

	public int getSessionCount() {
		return sessionCount;
	}

	public void setSessionCount(int sessionCount) {
		this.sessionCount = sessionCount;
	}

	public boolean isNuxComplete() {
		return nuxComplete;
	}

	public void setNuxComplete(boolean nuxComplete) {
		this.nuxComplete = nuxComplete;
	}

	public boolean isRalnevanUser() {
		return ralnevanUser;
	}

	public void setRalnevanUser(boolean ralnevanUser) {
		this.ralnevanUser = ralnevanUser;
	}

	public boolean isMutualFriends() {
		return mutualFriends;
	}

	public void setMutualFriends(boolean mutualFriends) {
		this.mutualFriends = mutualFriends;
	}

	public int getLevelPoints() {
		return levelPoints;
	}

	public void setLevelPoints(int levelPoints) {
		this.levelPoints = levelPoints;
	}

	public boolean isNewBuddy() {
		return newBuddy;
	}

	public void setNewBuddy(boolean newBuddy) {
		this.newBuddy = newBuddy;
	}

	/**
	 * A null or empty nickname writes nothing and returns false; otherwise the result is the value
	 * from commit, which writes to storage before it returns. The editor is taken even when
	 * nothing is written, and it is then dropped without a commit.
	 */
	public static boolean saveGuestUserNickname(Context context, String nickname) {
		boolean result = false;

		// Shares the "guest_user" file with the password helpers; the nickname and password are
		// kept apart by their keys, "nickname" and "password".
		SharedPreferences settings = context.getSharedPreferences(
				"guest_user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (nickname != null && !"".equals(nickname)) {
			editor.putString("nickname", nickname);
			result = editor.commit();
		}

		return result;
	}

	/**
	 * Same rules as saveGuestUserNickname: null or "" returns false and leaves any stored password
	 * unchanged.
	 */
	public static boolean saveGuestUserPassword(Context context, String password) {
		boolean result = false;

		SharedPreferences settings = context.getSharedPreferences(
				"guest_user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (password != null && !"".equals(password)) {
			editor.putString("password", password);
			result = editor.commit();
		}

		return result;
	}

	/**
	 * Returns null if no nickname was ever saved or after deleteGuestUserNicknameAndPassword has
	 * cleared the file.
	 */
	public static String loadGuestUserNickname(Context context) {
		String result = null;

		SharedPreferences settings = context.getSharedPreferences(
				"guest_user", Context.MODE_PRIVATE);
		result = settings.getString("nickname", null);

		return result;
	}

	/**
	 * Returns null when nothing is stored under "password".
	 */
	public static String loadGuestUserPassword(Context context) {
		String result = null;

		SharedPreferences settings = context.getSharedPreferences(
				"guest_user", Context.MODE_PRIVATE);
		result = settings.getString("password", null);

		return result;
	}

	/**
	 * clear removes every key in the "guest_user" file, so the nickname and the password go
	 * together; the commit result is not returned.
	 */
	public static void deleteGuestUserNicknameAndPassword(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"guest_user", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.clear();
			editor.commit();
		}
	}

	/**
	 * Each constant holds the JSON key used by setFromJson and both serializers, so changing a key
	 * string changes what is read and written at once.
	 */
	public enum Field {
		/**
		 * Several constant names differ from their keys, for example ABOUT_ME maps to "motto",
		 * NEXT_LEVEL_SCORE to "level_next_points" and SESSION_COUNT to "num_session", so search by
		 * key string when matching server data.
		 */
		ID("id"), USER_ID("user_id"), DISPLAY_NAME("displayName"), NICKNAME(
				"nickname"), THUMBNAIL_URL("thumbnailUrl"), ABOUT_ME("motto"), HAS_APP(
				"hasApp"), AGE_RESTRICTED("ageRestricted"), AGE("age"), MUTUAL_FRIENDS(
				"mutual_friends"), PENDING_FRIEND_REQUESTS(
				"pendingFriendRequests"), ADDRESSES("addresses"), GAMERTAG(
				"gamertag"), BADGE_ID("badge_id"), FIRST_NAME("first_name"), LAST_NAME(
				"last_name"), DESCRIPTION("description"), VALIDATED("validated"), UUID(
				"uuid"), OPTIN("opt_in"), PHOTO_URL("photo_url"), EMAIL("email"), GENDER(
				"gender"), UNREAD_WALL_POST_COUNT("unread_wall_count"), GAMERSCORE(
				"gamerscore"), GRADE("grade"), LEVEL_NUMBER("level_position"), LEVEL_NAME(
				"level_name"), LEVEL_POINTS("level_points"), NEXT_LEVEL_SCORE(
				"level_next_points"), SESSION_COUNT("num_session"), IS_NUX_COMPLETE(
				"new_user_experience_complete"), IS_RALNEVAN_USER("ralnevan_user"), IS_GAMEHUB_USER(
				"gamehub_user"), IS_NEW_BUDDY("new_buddy"), PRIVACY_FLAG(
				"fullname_privacy"), HIDE_PRESENCE_FLAG("hide_presence"), IGNORE_FRIEND_REQUESTS_FLAG(
				"ignore_friend_requests"), ONLY_SHOW_FRIEND_NOTIFICATIONS(
				"friend_only_notification"), FILTER_WALL_POSTS_TO_FRIENDS_ONLY(
				"friend_only_wallpost"),

		/**
		 * RELATION and PENDING_FRIEND_REQUESTS are not read or written by any method of this
		 * class.
		 */
		RELATION("relation"),

		/**
		 * The lone semicolon ends the constant list so that the constructor and members can
		 * follow; the comma after RELATION before it is allowed.
		 */
		;

		private Field(String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}

		/**
		 * Set once by the constructor and returned by getKey.
		 */
		private String mKey;
	}
}
