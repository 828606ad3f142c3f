/*
 * Turns raw response text into JSON and routes it to typed callbacks. JSON objects carrying an
 * error marker go to onError as a ServerError. Other objects go to onSuccess(JSONObject) and
 * arrays to onSuccess(JSONArray). Both default to an INVALID_DATA error unless a subclass
 * overrides the overload it expects. Transport failures are mapped to ErrorMap categories, and
 * completion is forwarded to an optional handler object.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.util.IFinishableReponseHandler;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class RalnevanJsonHttpResponseHandler extends
        AsyncHttpResponseHandler {
    /**
     * Optional; used only by onFinish, and stays null with the no-argument constructor.
     */
    private Object handler = null;
    
    public RalnevanJsonHttpResponseHandler(Object handler) {
		this.handler = handler;
	}
    
    public final static String TAG = "RalnevanJsonHttpResponseHandler";

    public RalnevanJsonHttpResponseHandler() {

    }

    /**
     * If the body parses to a plain value such as a string or number, neither branch matches and
     * no callback is invoked.
     */
    @Override
    public void onSuccess(String content, String cookie) {
    	MLog.d(TAG, "onSuccess");
        try {
            Object response = parseResponse(content);
            if (response instanceof JSONObject) {
                JSONObject jsonResponse = (JSONObject) response;
                // Example: {"success":false,"error":5,"error_msg":"bad"} is flagged by "success"
                // and becomes ServerError(5, "bad"); a non-numeric "error" or a missing
                // "error_msg" throws instead and goes to onFailure.
                if (isError(jsonResponse)) {
                	int code;
                	String msg;
                	
                	if(jsonResponse.has("error"))
                	{
                		code = jsonResponse.getInt("error");
                		msg = jsonResponse.getString("error_msg");
                        onError(new ServerError(code, msg), jsonResponse);
                	}
                	else if(jsonResponse.has("Error"))
                	{
                		JSONObject error = jsonResponse.getJSONObject("Error");
                		// Handles the nested "Error" form, whose "Code" is a string; a non-numeric
                		// code throws and is reported through onFailure.
                		code = error.getInt("Code");
                		msg = error.getString("Message");
                        onError(new ServerError(code, msg), jsonResponse);
                	}
                	else
                	{
                		// Reached for {"success":false} without error fields; the whole JSON text
                		// becomes the message, with code 0.
                		onError(new ServerError(0, jsonResponse.toString()), jsonResponse);
                	}
                } else {
                    onSuccess((JSONObject) response, cookie);
                }
            } else if (response instanceof JSONArray) {
                onSuccess((JSONArray) response, cookie);
            }
        } catch (JSONException e) {
            MLog.e(TAG, "fail to parse the response to JSON Object from the " +
            		"server response: " + content);
            // Unless overridden, onFailure receives a JSONException here, which is not an
            // IOException, so it ends as UNKNOWN_ERROR.
            onFailure(e, content);
        }
    }

    /**
     * The cookie-taking overload below forwards here, so subclasses may override either form.
     */
    public void onSuccess(JSONObject jsonObject) {
    	MLog.e(TAG, "onSuccess - got unexpected object.");
        onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), jsonObject);
    }
    
    public void onSuccess(JSONObject jsonObject, String cookie) {
    	onSuccess(jsonObject);
    }

    /**
     * The array is wrapped under the key "array" so onError still receives an object.
     */
    public void onSuccess(JSONArray arr) {
    	MLog.e(TAG, "onSuccess - got unexpected array.");
    	try {
    		onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), new JSONObject().put("array", arr));
    	} catch (JSONException e) {
            onError(new Error(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), new JSONObject());
    	}
    }

    public void onSuccess(JSONArray arr, String cookie) {
    	onSuccess(arr);
    }
    
    @Override
    public void onFailure(Throwable error, String content) {
    	MLog.e(TAG, "onFailure called with responseBody: " + content, error);
        try {
        	// Rethrowing lets the catch clauses dispatch on type; HttpResponseException is an
        	// IOException subtype, so its clause must come before the IOException one.
        	throw error;
        } catch(HttpResponseException e) {
        	if (e.getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
        		onError(new Error(ErrorMap.BAD_REQUEST), new JSONObject());
        	}
        	else if (e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                onError(new Error(ErrorMap.UNAUTHORIZED, e), new JSONObject());
            }
        	else if (e.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                onError(new Error(ErrorMap.PERMISSION_DENIED), new JSONObject());
            }
        	else if (content != null) {
                try {           	
	                Object response = parseResponse(content);
	                if (response instanceof JSONObject) {
	                    JSONObject jsonResponse = (JSONObject) response;
	                    onError(new Error(ErrorMap.SERVER_ERROR), jsonResponse);
	                } else
	                	onError(new Error(ErrorMap.SERVER_ERROR), new JSONObject());
                } catch (JSONException je) {
	                MLog.e(TAG, "fail to parse the response to JSON Object from the " +
	                		"server response: " + content);
	                onError(new Error(ErrorMap.SERVER_ERROR, je), new JSONObject());
                }
            } else {
                // An HTTP failure with no body also counts as network unavailable.
                onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error), new JSONObject());
            }
        } catch (IOException e) {
            onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e), new JSONObject());
        } catch (Throwable err) {
            onError(new Error(ErrorMap.UNKNOWN_ERROR, err), new JSONObject());
        }
    }

    public abstract void onError(Error error, JSONObject errorResponse);

    /**
     * Does nothing unless the constructor's handler implements IFinishableReponseHandler.
     */
    @Override
    public void onFinish() {
        if (handler != null
                && handler instanceof IFinishableReponseHandler) {
            IFinishableReponseHandler h = (IFinishableReponseHandler) handler;
            h.onFinish();
        }
    }

    /**
     * Checks "success", then "error", then "Error", stopping at the first present key. A "success"
     * that cannot be read as a boolean throws, and the reply counts as no error. For "error", a
     * boolean false means no error, while a number such as 0 falls back to true.
     */
    private
    boolean isError(JSONObject response) {
    	boolean isError = false;
    	
    	try {
            if (response.has("success")) {
                isError = !response.getBoolean("success");
            } else if (response.has("error")) {
            	isError = response.optBoolean("error", true);
            } else if (response.has("Error")) {
                isError = true;
            }
		} catch (JSONException e) {
		}

        return isError;
    }

    protected  Object parseResponse(String content)
            throws JSONException {
        // Parses only the first value; any text after it is ignored. A reply without a body
        // fails to parse, as an empty one does.
        return new JSONTokener(content == null ? "" : content).nextValue();
    }

}
