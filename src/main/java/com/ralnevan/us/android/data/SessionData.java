package com.ralnevan.us.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.global.android.data.User;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SessionData is like ralnevan user session pojo objects. It contains user and all necessary
 * accompanied information. It is implementing the parcel that could be transfer between
 * activities.
 */
public class SessionData implements Parcelable {
    /**
     * User Object
     */
    public User user = null;

    /**
     * Associated System Messages.
     */

    public ArrayList<SystemMessage> messages = new ArrayList<SystemMessage>();
    
    /**
     * Associated facebookData, used for facebook login.
     */
    public FacebookData facebookData = null;

    public static final Parcelable.Creator<SessionData> CREATOR = new Parcelable.Creator<SessionData>() {
        @Override
        public SessionData createFromParcel(Parcel in) {
            return new SessionData(in);
        }

        @Override
        public SessionData[] newArray(int size) {
            return new SessionData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in SessionData(Parcel) must match this write order exactly: user,
        // messages, then facebookData.
        dest.writeParcelable(this.user, 0);
        dest.writeSerializable(this.messages);
        dest.writeParcelable(this.facebookData, 0);

    }

    public SessionData() {
    }

    public SessionData(Parcel in) {
        // The app class loader is passed so the framework can rebuild these objects.
        this.user = in.readParcelable(User.class.getClassLoader());
        // Messages go through Java serialization, so SystemMessage must stay Serializable.
        this.messages = (ArrayList<SystemMessage>) in.readSerializable();
        this.facebookData = in.readParcelable(FacebookData.class.getClassLoader());
    }

    /**
     * Facebook data, used for processing facebook login.
     */
    public static class FacebookData implements Parcelable {
        /**
         * Stores permissions.
         */
        String permissions[];
        /**
         * The field order here must match writeToParcel: permissions first, then key.
         */
        String key;
        
        public FacebookData() {

        }

        /**
         * Json Converter that convert Json to FacebookData
         * 
         * @param json
         * @return valid FacebookData object.
         * @throws JSONException
         */
        public static FacebookData fromJson(JSONObject json) throws JSONException {
            FacebookData fbdata = new FacebookData();
            // Both keys are required and throw JSONException if absent. For example
            // "email,public_profile" becomes a two-item array with no trimming of spaces.
            String permissions = json.getString("permissions");
            String key = json.getString("key");
            fbdata.permissions = permissions.split(",");
            fbdata.key = key;
            return fbdata;
        }
        
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringArray(this.permissions);
            dest.writeString(this.key);
        }

        public FacebookData(Parcel in) {
            this.permissions = in.createStringArray();
            this.key = in.readString();
        }

        public static final Parcelable.Creator<FacebookData> CREATOR = new Parcelable.Creator<FacebookData>() {
            @Override
            public FacebookData createFromParcel(Parcel in) {
                return new FacebookData(in);
            }

            @Override
            public FacebookData[] newArray(int size) {
                return new FacebookData[size];
            }
        };
        
    }
}
