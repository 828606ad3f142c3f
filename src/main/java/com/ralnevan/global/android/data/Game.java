/*
 * Holds one game's catalog entry and converts it to and from JSON in two key dialects: plugin keys
 * for the public toJson and setFromJson, tunnel keys for the tunnel methods. Field pairs each
 * property with both key names. The private toJson(boolean) and setFromJson(JSONObject, boolean)
 * pick one set of keys by a flag, so both paths share a single list of fields. Tunnel output is
 * tagged with the type name "Game" for the receiving side.
 */
package com.ralnevan.global.android.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ralnevan.global.android.data.util.TunnelTransmittableUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a game.
 */
public class Game implements Parcelable, TunnelTransmittable {

    private static final String TAG = "Game";

    private String uid;
    private String title;
    private String description;
    private String publisherName;
    private String app_store_url;
    private String iconUrl;
    private String large_icon_url;
    private boolean installed;
    private boolean featured;
    private String featuredImageUrl;
    private String packageName;
    /**
     * Ordering positions, set only through their setters; neither JSON form writes or reads them.
     */
    private int featured_index;
    private int list_index;
    private String appKey;

    /**
     * Note: SDK will use keys appropiate for the destination (plugin vs tunnel)
     */
    public enum Field {

        /**
         * The first key is for plugin JSON and the second for the tunnel, so UID is "id" in plugin
         * data and "uid" on the tunnel.
         */
        UID("id", "uid"),
        PUBLISHER("publisher", "publisherName"),
        APP_STORE_URL("app_store_url", "appStoreURL"),
        LARGE_ICON_URL("large_icon_url", "largeIconUrl"),
        /**
         * Single-key constants use one name on both sides, so INSTALLED is "installed" in either
         * form.
         */
        INSTALLED("installed"),
        TITLE("name"),
        DESCRIPTION("description", "longDescription"),
        PACKAGE_NAME("package_name", "packageName"),
        FEATURED_IMAGE_URL("promotion_image_url", "promotionImageUrl"),
        ICON_URL("icon_url", "iconUrl"),
        APP_KEY("app_key", "appKey"),
        FEATURED("featured");

        private String mKey;
        private String mKeyForTunnel;

        private Field(String key) {
            mKey = key;
            mKeyForTunnel = key;
        }

        private Field(String key, String keyForTunnel) {
            mKey = key;
            mKeyForTunnel = keyForTunnel;
        }

        /**
         * Returns the tunnel name when forTunnel is true; the same flag drives both writing and
         * parsing, so sender and receiver must use the same setting.
         */
        public String getKey(boolean forTunnel) {
            return forTunnel ? mKeyForTunnel : mKey;
        }

    }

    /**
     * Fields start as null, false and 0 until set or parsed.
     */
    public Game() {
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getDescription() {
        return description;
    }

    public void setPublisherName(String name) {
        this.publisherName = name;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setAppStoreURL(String appStoreURL) {
        this.app_store_url = appStoreURL;
    }

    public String getAppStoreURL() {
        return app_store_url;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setIconUrl(String url) {
        this.iconUrl = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setLargeIconUrl(String url) {
        this.large_icon_url = url;
    }

    public String getLargeIconUrl() {
        return large_icon_url;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean getInstalled() {
        return installed;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    /**
     * True only when the flag is set and featuredImageUrl is non-empty, so a game marked featured
     * with "" as its image reads as not featured. When the flag is true, featuredImageUrl must be
     * non-null because its length is read.
     */
    public boolean getFeatured() {
        return featured && featuredImageUrl.length() != 0;
    }

    public void setFeaturedImageUrl(String url) {
        this.featuredImageUrl = url;
    }

    public String getFeaturedImageUrl() {
        return featuredImageUrl;
    }

    public void setPackageName(String name) {
        this.packageName = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setFeaturedIndex(int index) {
        this.featured_index = index;
    }

    public int getFeaturedIndex() {
        return featured_index;
    }

    public void setListIndex(int index) {
        this.list_index = index;
    }

    public int getListIndex() {
        return list_index;
    }

    /**
     * Parses plugin-keyed JSON, such as the output of toJson().
     */
    public void setFromJson(final JSONObject json) {
        setFromJson(json, false);
    }

    /**
     * Every key except installed is required: getString and getBoolean throw JSONException on a
     * missing key, which is logged and rethrown as a RuntimeException. Fields read before the
     * failing key have already been overwritten, so a failed parse can leave the object partly
     * updated.
     */
    private void setFromJson(final JSONObject json, boolean fromTunnel) {
        try {
            Field f = null;
            f = Field.UID;                 setUid(json.getString(f.getKey(fromTunnel)));
            f = Field.TITLE;               setTitle(json.getString(f.getKey(fromTunnel)));
            f = Field.DESCRIPTION;         setDescription(json.getString(f.getKey(fromTunnel)));
            f = Field.PUBLISHER;           setPublisherName(json.getString(f.getKey(fromTunnel)));
            f = Field.APP_STORE_URL;       setAppStoreURL(json.getString(f.getKey(fromTunnel)));
            f = Field.APP_KEY;             setAppKey(json.getString(f.getKey(fromTunnel)));
            f = Field.ICON_URL;            setIconUrl(json.getString(f.getKey(fromTunnel)));
            f = Field.LARGE_ICON_URL;      setLargeIconUrl(json.getString(f.getKey(fromTunnel)));
            // Unlike the required reads around it, optBoolean accepts a missing key and yields
            // false.
            f = Field.INSTALLED;           setInstalled(json.optBoolean(f.getKey(fromTunnel)));
            f = Field.FEATURED;            setFeatured(json.getBoolean(f.getKey(fromTunnel)));
            f = Field.FEATURED_IMAGE_URL;  setFeaturedImageUrl(json.getString(f.getKey(fromTunnel)));
            f = Field.PACKAGE_NAME;        setPackageName(json.getString(f.getKey(fromTunnel)));
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing game", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // TODO not implemented
    }

    public static final Parcelable.Creator<Game> CREATOR
            = new Parcelable.Creator<Game>() {

        public Game createFromParcel(Parcel in) {
            return new Game(in);
        }

        public Game[] newArray(int size) {
            return new Game[size];
        }
    };

    private Game(Parcel in) {
        // TODO not implemented
    }

    /**
     * Serializes this object into a JSONObject.
     * @return JSONObject
     */
    public JSONObject toJson() {
        return toJson(false);
    }

    /**
     * Writes all twelve JSON fields with the raw featured flag rather than getFeatured(), so a
     * featured game with an empty image url still serializes featured as true.
     */
    private JSONObject toJson(boolean forTunnel) {
        JSONObject json = new JSONObject();
        try {
            // Writes plugin keys, or tunnel keys when forTunnel is set, matching the names that
            // the receiving side reads.
            json.put(Field.UID.getKey(forTunnel),                 uid);
            json.put(Field.TITLE.getKey(forTunnel),               title);
            json.put(Field.DESCRIPTION.getKey(forTunnel),         description);
            json.put(Field.PUBLISHER.getKey(forTunnel),           publisherName);
            json.put(Field.APP_STORE_URL.getKey(forTunnel),       app_store_url);
            json.put(Field.APP_KEY.getKey(forTunnel),             appKey);
            json.put(Field.ICON_URL.getKey(forTunnel),            iconUrl);
            json.put(Field.LARGE_ICON_URL.getKey(forTunnel),      large_icon_url);
            json.put(Field.INSTALLED.getKey(forTunnel),           installed);
            json.put(Field.FEATURED.getKey(forTunnel),            featured);
            json.put(Field.FEATURED_IMAGE_URL.getKey(forTunnel),  featuredImageUrl);
            json.put(Field.PACKAGE_NAME.getKey(forTunnel),        packageName);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    @Override
    public String toJsonStringForTunnel() {
        // Uses tunnel keys and wraps the JSON with the type name "Game" through
        // TunnelTransmittableUtil.
        return TunnelTransmittableUtil.generateStringForTunnel("Game", toJson(true));
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        // Expects tunnel keys, mirroring toJsonStringForTunnel; a missing required key makes this
        // call throw a RuntimeException.
        setFromJson(jsonObject,true);
    }
}
