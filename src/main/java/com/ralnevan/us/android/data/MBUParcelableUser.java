/*
 * Lets a user record travel between Android components as a Parcel by writing its fields in a
 * fixed order and reading them back in that same order in a private constructor. Instances come
 * either from JSON through createFromJson or from a parcel through CREATOR. The write and read
 * sequences must match field for field: seven strings, then fourteen booleans packed into one
 * array, then a mix of strings and ints.
 */
package com.ralnevan.us.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class MBUParcelableUser extends MBUUser {
    /**
     * CREATOR is typed to MBUUser, so callers unparceling get base-type references, though each
     * object built here is an MBUParcelableUser.
     */
    public static final Parcelable.Creator<MBUUser> CREATOR = new Parcelable.Creator<MBUUser>() {
        public MBUUser createFromParcel(Parcel in) {
            return new MBUParcelableUser(in);
        }

        public MBUUser[] newArray(int size) {
            return new MBUUser[size];
        }
    };

    /**
     * Fills the fields from the JSON through setFromJson and also keeps the JSONObject itself
     * through setJsonObject.
     */
    public static MBUParcelableUser createFromJson(JSONObject data) {
        MBUParcelableUser user = new MBUParcelableUser();
        user.setFromJson(data);
        user.setJsonObject(data);
        return user;
    }

    private MBUParcelableUser() {
    }

    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getId());
        out.writeString(getDisplayName());
        out.writeString(getNickname());
        out.writeString(getFirstName());
        out.writeString(getLastName());
        out.writeString(getThumbnailUrl());
        out.writeString(getBadgeId());
        // All fourteen flags go out as one array, and each flag's position must match its bParams
        // index in the reader; for example, isHidePresence is index 8 in both.
        out.writeBooleanArray(new boolean[] {
            isVerified(),
            isHasApp(),
            getIsAgeRestricted(),
            isOptIn(),
            isNuxComplete(),
            isRalnevanUser(),
            isGamehubUser(),
            isFullnamePrivacy(),
            isHidePresence(),
            isIgnoreFriendRequests(),
            isOnlyShowFriendNotifications(),
            isFilterWallPostsToFriendsOnly(),
            isMutualFriends(),
            isNewBuddy()
        });
        out.writeString(getAddresses());
        out.writeString(getAboutMe());
        out.writeInt(getAge());
        out.writeString(getGender());
        out.writeString(getDescription());
        out.writeString(getUuid());
        out.writeString(getPhotoUrl());
        out.writeString(getGamertag());
        out.writeString(getEmail());
        out.writeInt(getUnreadWallCount());
        out.writeInt(getGamerscore());
        out.writeInt(getLevelPosition());
        out.writeString(getLevelName());
        out.writeInt(getLevelPoints());
        out.writeInt(getNextLevelScore());
        out.writeInt(getSessionCount());
    }

    private MBUParcelableUser(Parcel in) {
        setId(in.readString());
        setDisplayName(in.readString());
        setNickname(in.readString());
        setFirstName(in.readString());
        setLastName(in.readString());
        setThumbnailUrl(in.readString());
        setBadgeId(in.readString());
        // The length of 14 must equal the written array's length, since readBooleanArray fills the
        // given array and rejects a parcel holding a different length.
        boolean[] bParams = new boolean[14];
        in.readBooleanArray(bParams);

        setIsVerified(bParams[0]);
        setHasApp(bParams[1]);
        setAgeRestricted(bParams[2]);
        setOptIn(bParams[3]);
        setNuxComplete(bParams[4]);
        setRalnevanUser(bParams[5]);
        setGamehubUser(bParams[6]);
        setFullnamePrivacy(bParams[7]);
        setHidePresence(bParams[8]);
        setIgnoreFriendRequests(bParams[9]);
        setOnlyShowFriendNotifications(bParams[10]);
        setFilterWallPostsToFriendsOnly(bParams[11]);
        setMutualFriends(bParams[12]);
        setNewBuddy(bParams[13]);

        // Reading resumes in write order after the flags, so moving or dropping any read here
        // would shift every later value into the wrong setter.
        setAddresses(in.readString());
        setAboutMe(in.readString());
        setAge(in.readInt());
        setGender(in.readString());
        setDescription(in.readString());
        setUuid(in.readString());
        setPhotoUrl(in.readString());
        setGamertag(in.readString());
        setEmail(in.readString());
        // These four ints and the later level fields are read in exactly the order writeToParcel
        // wrote them.
        setUnreadWallCount(in.readInt());
        setGamerscore(in.readInt());
        setLevelPosition(in.readInt());
        setLevelName(in.readString());
        setLevelPoints(in.readInt());
        setNextLevelScore(in.readInt());
        setSessionCount(in.readInt());
    }
}
