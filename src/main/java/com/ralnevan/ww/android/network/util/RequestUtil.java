package com.ralnevan.ww.android.network.util;

import com.ralnevan.global.android.util.MLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Generic utilities class for request handling and processing
 */
public class RequestUtil {
    
    private static final String TAG = "RequestUtil";
    
    /**
     * Static function for writing "fetch" URL with its GET parameters.
     * 
     * @param baseUrl the URL to append the parameters to
     * @param getParams the parameters to append, may be null
     * @return the URL with the parameters appended
     */
    public static String constructUrlWithGetParams(String baseUrl, HashMap<String, String> getParams)
    {
        String finalUrl = baseUrl;
        String getParamStartChar = "?";
        if (getParams != null) {
            
            // determine whether we are adding our own query string on the end of a url that already has one.
            if (baseUrl.contains("?")) {
                // If the base URL already has a query string, the parameters are joined with '&'
                // instead of starting a new '?'.
                getParamStartChar = "&";
            }
            
            for (String iter : getParams.keySet()) {
                // Keys and values are appended as given, without URL encoding, in the map's
                // iteration order.
                finalUrl += (getParamStartChar + iter + "=" + getParams.get(iter));
                getParamStartChar = "&";
            }
        }
        return finalUrl;
    }

    /**
     * Static function which concatenates a set of strings with commas.
     * 
     * @param params The map whose keys are concatenated.
     * @return The string resulting from a concatenation of the map's keys.
     */
    public static String concatKeysWithCommas(Map<String, String> params)
    {
        String resultString = "";
        boolean needsComma = false;
        for (String iter : params.keySet()) {
            // A comma goes before every key except the first. An empty map yields an empty string.
            resultString = resultString + (needsComma ? "," : "");
            resultString += iter;
            needsComma = true;
        }
        return resultString;
    }

    public static String concatKeysWithCommas(List<String> params)
    {
        String resultString = "";
        boolean needsComma = false;
        for (String iter : params) {
            resultString = resultString + (needsComma ? "," : "");
            resultString += iter;
            needsComma = true;
        }
        return resultString;
    }

    /**
     * Returns a string description of an HTTP Entity, used for debugging only. If it is not repeatable it cannot be inspected.
     * @param entity HTTP Entity to be inspected.
     * @return A string of the entity.
     */
    public static String entityAsStringForDebugging(HttpEntity entity)
    {
        BufferedReader in;
        String line = "";
        String stringedEntity = "";
        
        
        // A null entity skips this branch and produces an empty string.
        if (entity != null && !entity.isRepeatable()) {
            stringedEntity = "<Could not be inspected - unrepeatable>";
        }
        else {
            try {
                if (entity != null) {
                    in = new BufferedReader(new InputStreamReader(entity.getContent()));
                    while ((line=in.readLine()) != null) {
                        // readLine drops line breaks, so the lines of the entity are joined
                        // together without separators.
                        stringedEntity += line;
                    }
                    // An exception during reading skips close, leaving the stream open.
                    in.close();
                }
            }
            catch (IllegalStateException e) {
                MLog.e(TAG, "Error extracting string entity: ", e);
            }
            catch (IOException e) {
                MLog.e(TAG, "Error extracting string entity: ", e);
            }
            catch (Throwable e) {
                MLog.e(TAG, "Error extracting string entity: ", e);
            }
        }
        return stringedEntity;
    }
    
    
    /**
     * Counts only the characters of header names and values, excluding separators and line
     * endings. For example, "Host: a.b" counts 4 + 3 = 7.
     */
    public static int headerSize(HttpUriRequest uriRequest)
    {
        int result=0;
        for(Header entry: uriRequest.getAllHeaders() ) {
            result += entry.getName().length();
            result += entry.getValue().length();
        }
        return result;
    }
    

    public static String printHeader(HttpResponse response) {
        String header = new String();
        for(Header entry: response.getAllHeaders() ) {
            // Headers are joined with no separator between one header and the next.
            header += entry.getName() + ":" + entry.getValue();
        }
        return header;
    }


}
