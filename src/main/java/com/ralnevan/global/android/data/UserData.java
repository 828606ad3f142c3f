package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is known of a person before they have an account: uid, username, name, email and picture.
 */
@PublicAPI
public class UserData {

    private String uid;
    private String username;
    private String name;
    private String email;
    private String picture;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uid", uid);
        json.put("username", username);
        json.put("name", name);
        json.put("email", email);
        json.put("picture", picture);
        return json;
    }
}
