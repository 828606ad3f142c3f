/*
 * Builds an OAuth 1.0 HMAC-SHA1 Authorization header value for one request by signing the request
 * parameters together with protocol parameters taken from a Credentials object.
 * getAuthorizationHeader drives the flow: it clears the lists, then addAuthenticationHeader
 * encodes the request parameters and seven protocol parameters into mParams and hParams, builds
 * the base string and signs it with the consumer and token secrets. The joined header is cached in
 * headerString, so later calls return it unchanged, whatever their arguments, until resetSettings
 * clears it. The nonce and timestamp are drawn fresh unless fixed through setNonce and
 * setTimestamp.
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
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

public class OAuth {
    public static final String m_oauth_consumer_key = "oauth_consumer_key";
    public static final String m_oauth_nonce = "oauth_nonce";
    public static final String m_oauth_signature = "oauth_signature";
    public static final String m_oauth_signature_method = "oauth_signature_method";
    public static final String m_oauth_timestamp = "oauth_timestamp";
    public static final String m_oauth_token = "oauth_token";
    public static final String m_oauth_verifier = "oauth_verifier";
    public static final String m_oauth_version = "oauth_version";
    public static final String URLENCODE = "UTF-8";
    private static final String TAG = "OAuth";
    /**
     * Fixed timestamp; while null, getTimestamp reads the clock on every call.
     */
    private String timestamp;
    /**
     * Cached header; null means the next getAuthorizationHeader call rebuilds and re-signs it.
     */
    private String headerString;
    /**
     * Protocol parameters in header order, values already URL-encoded; the signature is appended
     * last.
     */
    private ArrayList<Pair<String, String>> hParams;
    /**
     * Every signed parameter: the encoded request parameters plus the same Pair objects held in
     * hParams; it is sorted in place while the base string is built and then receives the
     * signature.
     */
    private ArrayList<Pair<String, String>> mParams;

    /**
     * Fixed nonce; while null, getNonce draws a new random value on every call.
     */
    private String nonce;

    private Credentials credentials;

    /**
     * Starts with empty lists and no cached header; the timestamp is left null, so the current
     * time is used.
     */
    public OAuth(Credentials cred) {
        setParams(new ArrayList<Pair<String, String>>());
        this.hParams = new ArrayList<Pair<String, String>>();
        setCredentials(cred);
        headerString = null;
        nonce = null;
    }

    private void setCredentials(Credentials cred) {
        this.credentials = cred;
    }

    /**
     * Drops the cached header and both parameter lists so the next getAuthorizationHeader call
     * signs again; a fixed nonce, timestamp and the credentials are kept.
     */
    public void resetSettings() {
        headerString = null;
        setParams(new ArrayList<Pair<String, String>>());
        this.hParams = new ArrayList<Pair<String, String>>();

    }

    public String getAuthorizationHeader(String requestMethod, String url, ArrayList<Pair<String, String>> parameters) {
        // Only the first call after construction or resetSettings builds the header; later calls
        // ignore their arguments.
        if (headerString == null)   {
            resetSettings();
            addAuthenticationHeader(requestMethod, url, parameters);
            headerString = "OAuth ";
            int index = 0;
            for (Pair<String,String> p: hParams)  {
                String key = p.getKey();
                // A comma with no space goes before every pair but the first, so pairs a=1 and b=2
                // give OAuth a="1",b="2".
                if (index != 0) {
                    headerString += ",";
                }
                headerString += key + "=" + "\"" + p.getValue() + "\"";
                index++;
            }
        }
        return headerString;
    }

    private void addAuthenticationHeader(String requestMethod, String url, ArrayList<Pair<String, String>> parameters) {
        try {
            // This is the live mParams list, so after signing, getParams exposes every signed
            // parameter plus the signature.
            ArrayList<Pair<String, String>> params = getParams();
            // Enc(k, v)
            for (Pair<String,String> p: parameters) {
                String key = p.getKey();
                String value = p.getValue();
                // A null value stays null instead of being encoded; the key is always encoded.
                if (value != null) {
                    value = URLEncoder.encode(value, "UTF-8");
                }
                params.add(new Pair<String, String>(URLEncoder.encode(key,"UTF-8") , value));
            }
            // Authorization Header
            hParams.add(new Pair<String, String>(m_oauth_consumer_key, URLEncoder.encode(getCredentials().getConsumerKey(), "UTF-8")));
            // getNonce is called once here, so the header carries a single nonce even when none is
            // fixed.
            hParams.add(new Pair<String, String>(m_oauth_nonce, URLEncoder.encode(
                    getNonce(), "UTF-8")));
            hParams.add(new Pair<String, String>(m_oauth_signature_method, URLEncoder.encode("HMAC-SHA1", "UTF-8")));
            hParams.add(new Pair<String, String>(m_oauth_timestamp, URLEncoder.encode(getTimestamp(), "UTF-8")));
            hParams.add(new Pair<String, String>(m_oauth_token, URLEncoder.encode(getCredentials().getOAuthToken(), "UTF-8")));
            hParams.add(new Pair<String, String>(m_oauth_verifier, URLEncoder.encode(getCredentials().getOAuthVerifier(), "UTF-8")));
            hParams.add(new Pair<String, String>(m_oauth_version, URLEncoder.encode("1.0", "UTF-8")));
            //Enc(_k, _v)
            for (Pair<String,String> p: hParams) {
                params.add(p);
            }
            //Normalized Parameters
            String baseString = getBaseString(requestMethod, url, params);
            //Signature  - SIG(B,EK)
            Pair<String, String> sig = new Pair(m_oauth_signature, URLEncoder.encode(getSignature(baseString), "UTF-8"));
            params.add(sig);
            hParams.add(sig);
        } catch (UnsupportedEncodingException e) {
            MLog.d(TAG,"addAuthenticationHeader: the UTF-8 isn't available on the host system", e);
        }
    }

    private String getBaseString(String requestMethod,  String url, ArrayList<Pair<String, String>> encodedParameters) {
        String normalizedParameterString = "";
        //Comparator to sort the list using Parameter name concat value string
        Comparator<Pair<String,String>> cmp = new Comparator<Pair<String, String>>() {
            public int compare(Pair<String, String> object1, Pair<String, String> object2) {
                // The space joins key and value, and it sorts below every character URL-encoded
                // text can hold, so pairs order by key first; "a 1" precedes "ab 1" because a
                // space is lower than b.
                String s1 = object1.getKey() + " " + object1.getValue();
                String s2 = object2.getKey() + " " + object2.getValue();
                return s1.compareTo(s2);
            }
        };
        // Sorts the caller's list in place, which is mParams, so its order changes as a side
        // effect.
        Collections.sort(encodedParameters, cmp);
        int index = 0;
        for (Pair<String,String> p: encodedParameters) {
            if (index != 0) {
                normalizedParameterString = normalizedParameterString + "&";
            }
            String key = p.getKey();
            normalizedParameterString = normalizedParameterString + key + "=" + p.getValue();
            index++;
        }
        String baseString = "";
        try {
            baseString = (URLEncoder.encode(requestMethod, "UTF-8") + "&");
            baseString += (URLEncoder.encode(url, "UTF-8") + "&");
            baseString += (percentEncode(normalizedParameterString, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            MLog.d(TAG,"getBaseString: the UTF-8 isn't available on the host system",e);
        }
        return baseString;
    }

    public String getSignature(String baseString) throws UnsupportedEncodingException {
        // Secrets "cs" and "ts" give the key cs&ts; a secret containing a space is encoded as %20,
        // never as +.
        String keyBuffer
                = encodeOnce(getCredentials().getConsumerSecret())
                + '&' + encodeOnce(getCredentials()
                .getOAuthTokenSecret());

        return Crypt.hmacSHA1(keyBuffer, baseString);
    }

    private String getNonce() {
        String nonce;
        if (this.nonce != null) {
            nonce = this.nonce;
        } else {
            // Six characters are drawn independently with SecureRandom; the result is not stored
            // in this.nonce, so each unfixed call gives a new value.
            int length = 6;
            String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXTZabcdefghiklmnopqrstuvwxyz";
            StringBuffer sb = new StringBuffer(length);
            SecureRandom rnd = new SecureRandom();
            for (int i = 0; i < length; i++) {
                sb.append(AB.charAt(rnd.nextInt(AB.length())));
            }
            nonce = new String(sb);
        }
        return nonce;
    }

    void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getTimestamp() {
        if (this.timestamp != null) {
            return this.timestamp;
        } else {
            // Milliseconds since the epoch are truncated to whole seconds, e.g. 5500 ms gives "5".
            return Long.toString(TimeUnit.SECONDS.convert(new Date().getTime(), TimeUnit.MILLISECONDS));
        }
    }

    void setTimestamp(String t) {
        this.timestamp = t;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public ArrayList<Pair<String, String>> getParams() {
        return mParams;
    }

    public void setParams(ArrayList<Pair<String, String>> mParams) {
        this.mParams = mParams;
    }

    /**
     * Encodes a raw value once, using "%20" for spaces, "%2A" for "*" and a literal "~".
     */
    static String encodeOnce(String raw) throws UnsupportedEncodingException {
        // Example: "a b*c~" is first encoded as a+b*c%7E and then becomes a%20b%2Ac~.
        return URLEncoder.encode(raw, "UTF-8")
                .replace("+", "%20")
                .replace("*", "%2A")
                .replace("%7E", "~");
    }

    /**
     * Pre-replaces characters that URLEncoder would leave literal or turn into "+". The whole
     * string is then encoded, so an inserted "%20" comes out as "%2520", and a "~" that the first
     * encoding made "%7E" is put back as a literal "~".
     */
    private static String percentEncode(String string, String encoding) throws UnsupportedEncodingException {
        // Example: "a=1&b=x*y" becomes a=1&b=x%2Ay before encoding and a%3D1%26b%3Dx%252Ay after
        // it, so separators and the inserted escape are encoded once more.
        return URLEncoder.encode(string
                        .replaceAll("\\+", "\\%20")
                        .replaceAll("!", "\\%21")
                        .replaceAll("\\*", "\\%2A")
                        .replaceAll("'", "\\%27")
                        .replaceAll("\\(", "\\%28")
                        .replaceAll("\\)", "\\%29")
                ,encoding).replace("%257E", "~");
    }

}
