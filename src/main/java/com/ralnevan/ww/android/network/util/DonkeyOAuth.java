/*
 * Signs a single request with OAuth 1.0 HMAC-SHA1 and renders the matching Authorization header.
 * completeRequest copies the caller's parameters and the generated oauth_* parameters into one
 * list and builds the signature base string from it. It signs that with the consumer secret and
 * token secret taken from the Credentials, then appends oauth_signature. getAuthorizationHeader
 * then writes out the oauth_* pairs. setCredentials has to be called before completeRequest, and
 * getAuthorizationHeader after it. Neither list is ever emptied, so each instance serves one
 * request.
 */
package com.ralnevan.ww.android.network.util;

import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class DonkeyOAuth
{
    private static final String TAG = "OAuth";

    /**
     * oauth_* pairs that end up in the header, with oauth_signature last.
     */
    private ArrayList<Pair<String, String>> mOAuthParams;
    /**
     * All pairs that are signed: the request parameters followed by the oauth_* pairs;
     * getBaseString sorts this list in place.
     */
    private List<NameValuePair> mBaseStringParams;
    private Credentials credentials;

    public DonkeyOAuth() {
        this.mOAuthParams = new ArrayList<Pair<String, String>>();
        this.mBaseStringParams = new ArrayList<NameValuePair>();
    }

    public void setCredentials(Credentials cred) {
        credentials = cred;
    }

    public void completeRequest(String httpMethod, String url,
        ArrayList<Pair<String, String>> params) {
        // パラメータを追加
        for (@SuppressWarnings("rawtypes")Iterator ite = params.iterator(); ite.hasNext();) {
            @SuppressWarnings("unchecked")
            Pair<String, String> pair = (Pair<String, String>) ite.next();
            String key = pair.getKey();
            String val = pair.getValue();

            // Request parameters only join the signed list; they are not written into the header.
            mBaseStringParams.add(new NameValuePair(key, val));
        }

        mOAuthParams.add(new Pair<String, String>("oauth_consumer_key",
            credentials.getConsumerKey()));
        mOAuthParams.add(new Pair<String, String>("oauth_nonce", getNonce()));
        mOAuthParams.add(new Pair<String, String>("oauth_signature_method", "HMAC-SHA1"));
        // Whole seconds since the epoch, truncated: 5,999 ms gives "5".
        String ts = Long.toString(TimeUnit.SECONDS.convert(new Date().getTime(),
            TimeUnit.MILLISECONDS));
        mOAuthParams.add(new Pair<String, String>("oauth_timestamp", ts));
        // Added even when no token is held, as oauth_token with an empty value.
        mOAuthParams.add(new Pair<String, String>("oauth_token", credentials.getOAuthToken()));
        mOAuthParams.add(new Pair<String, String>("oauth_version", "1.0"));

        // baseString用にoauthパラメータを追加
        for (@SuppressWarnings("rawtypes")
        Iterator ite = mOAuthParams.iterator(); ite.hasNext();) {
            @SuppressWarnings("unchecked")
            Pair<String, String> pair = (Pair<String, String>) ite.next();
            String key = pair.getKey();
            String val = pair.getValue();

            mBaseStringParams.add(new NameValuePair(key, val));
        }

        // Signature
        String baseString = getBaseString(httpMethod, url, mBaseStringParams);
        MLog.v(TAG, "BaseString:" + baseString);
        String signatures = getSignature(baseString);
        mOAuthParams.add(new Pair<String, String>("oauth_signature", signatures));
    }

    public String getAuthorizationHeader() {
        // The result looks like OAuth
        // oauth_consumer_key="k",oauth_nonce="aB3xYz",...,oauth_signature="...", with commas and
        // no spaces.
        String mAuthorizationHeader = "OAuth ";

        @SuppressWarnings("rawtypes")
        Iterator ite = mOAuthParams.iterator();
        int idx = 0;

        try {
            while (ite.hasNext()) {
                @SuppressWarnings("unchecked")
                Pair<String, String> pair = (Pair<String, String>) ite.next();
                String key = pair.getKey();
                String val = pair.getValue();

                // Only keys containing "oauth" are written; every key completeRequest adds to
                // mOAuthParams contains it.
                if (key.indexOf("oauth") > -1) {
                    // idx counts the pairs written so far, so a comma goes before every pair
                    // except the first.
                    if (idx != 0) {
                        mAuthorizationHeader += ",";
                    }
                    // URLEncoder writes a space as "+" and leaves letters, digits and . - * _
                    // unchanged.
                    mAuthorizationHeader += key + "=\"" + URLEncoder.encode(val, "UTF-8") + "\"";
                    idx++;
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return mAuthorizationHeader;
    }

    /**
     * Signature Base Stringを生成する
     */
    private String getBaseString(String httpMethod, String url, List<NameValuePair> mParams) {
        String baseString = "";

        String sParams = "";

        // パラメータをキーの昇順にソートする
        Collections.sort(mParams, new Comparator<NameValuePair>() {
            // Compares the encoded name and value joined by a space, so equal names fall back to
            // value order. The space is lower than any other printable ASCII character, so "a"
            // sorts before "ab" ("a x" against "ab y"). Nulls compare as "", and if encoding fails
            // the raw strings are compared.
            public int compare(NameValuePair lhs, NameValuePair rhs) {
                String lName = lhs.getName() != null ? lhs.getName() : "";
                String lVal = lhs.getValue() != null ? lhs.getValue() : "";
                String rName = rhs.getName() != null ? rhs.getName() : "";
                String rVal = rhs.getValue() != null ? rhs.getValue() : "";

                try {
                    lName = OAuth.encodeOnce(lName) + " "
                        + OAuth.encodeOnce(lVal);
                    rName = OAuth.encodeOnce(rName) + " "
                        + OAuth.encodeOnce(rVal);

                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return lName.compareTo(rName);
            }
        });

        int idx = 0;

        try {
            // パラメータ部分のSignature Base String生成
            @SuppressWarnings("rawtypes")
            Iterator ite = mParams.iterator();
            while (ite.hasNext()) {
                // The first pair gets no "&" before it.
                if (idx != 0) {
                    sParams += "&";
                }

                NameValuePair pair = (NameValuePair) ite.next();

                String key = pair.getName() != null ? pair.getName() : "";
                String val = pair.getValue() != null ? pair.getValue() : "";

                // Each name and value is encoded once here; nulls become "", so a null value gives
                // "name=".
                sParams += OAuth.encodeOnce(key) + "=" + OAuth.encodeOnce(val);

                idx++;
            }


            // Method and URL go through URLEncoder, so ":" and "/" in the URL become %3A and %2F.
            baseString = URLEncoder.encode(httpMethod, "UTF-8") + "&";
            baseString += URLEncoder.encode(url, "UTF-8") + "&";
            // The joined parameter string is encoded a second time, so "=" and "&" inside it
            // become %3D and %26. OAuth.encodeOnce writes spaces as "%20".
            baseString += OAuth.encodeOnce(sParams);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // On an encoding failure this holds whatever was built up to that point, possibly "".
        return baseString;
    }

    /**
     * HMAC-SHA1のSignatureを生成する
     */
    private String getSignature(String baseString) {
        // The HMAC key is the consumer secret, "&", then the token secret; with no token secret it
        // ends in "&", e.g. "abc&".
        String key = credentials.getConsumerSecret() + "&" + credentials.getOAuthTokenSecret();

        return Crypt.hmacSHA1(key, baseString);
    }

    /**
     * @return Returns a nonce
     */
    private String getNonce() {
        String source =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        final int random_num = 6;
        StringBuffer nonce = new StringBuffer(random_num);
        Random random = new Random();

        for (int i = 0; i < random_num; i++) {
            // nextInt may be negative, so the remainder lies in -61..61 and Math.abs maps it to
            // 0..61. For example, -125 % 62 is -1, giving index 1, "b". The nonce is six of these
            // 62 characters.
            nonce.append(source.charAt(Math.abs(random.nextInt() % source.length())));
        }

        return new String(nonce);
    }

    /**
     * Holder of one name and value; either may be null, which getBaseString reads as "".
     */
    public class NameValuePair {
        private String name;
        private String value;

        public NameValuePair(String key, String val) {
            this.name = key;
            this.value = val;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

}
