/*
 * Replaces a user's photo with two requests chained through callbacks: a DELETE on
 * users/{userId}/photo, then, only after the server reports success, a multipart POST to the same
 * path. RalnevanJsonHttpResponseHandler subclasses parse each server reply. Their outcomes are
 * passed on to the single AsyncHttpResponseHandler given to the constructor, either as onSuccess
 * with the new photo URL or as onFailure. The photo comes either from a File or from a file name
 * plus an InputStream, depending on which constructor was used.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.ww.android.network.util.SimpleMultipartEntity;

import java.io.File;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploadClient {
	
	// Fields
	private RalnevanHttpClient client;
	private String userId;
	private File photo;
	private InputStream in;
	private String fileName;
	private AsyncHttpResponseHandler responseHandler;
	
	/**
	 * Used when the photo is a File; fileName and in stay null, so uploadPhoto sends the file
	 * part.
	 */
	public PhotoUploadClient(RalnevanHttpClient client, 
			String userId, File photo,
			AsyncHttpResponseHandler responseHandler) {
        this.client = client;
        this.userId = userId;
        this.photo = photo;

    	this.responseHandler = responseHandler;
    }
	
	/**
	 * Used for stream sources; photo stays null, which makes uploadPhoto send the stream under
	 * fileName.
	 */
	public PhotoUploadClient(RalnevanHttpClient client, 
			String userId, String fileName, InputStream in,
			AsyncHttpResponseHandler responseHandler) {
        this.client = client;
        this.userId = userId;
        this.fileName = fileName;
        this.in = in;
        this.responseHandler = responseHandler;
    }
	
	/**
	 * Only starts the chain; the POST is issued from inside the delete handler's onSuccess, so the
	 * upload never starts before the delete reply has arrived.
	 */
	public void upload()
	{
		RalnevanJsonHttpResponseHandler postResponseHandler= 
   			 new RalnevanJsonHttpResponseHandler() {
   		 
				@Override
				public void onSuccess(JSONObject response) {
			        try {
			        	// A failed delete reports failure and stops, so the upload does not
			        	// run.
			        	if (!response.getBoolean("success"))
			        	{
			        		responseHandler.onFailure(
			        				new Throwable(response.getString("error_msg")), 
			        				response.getString("error_msg"));
			        		return;
			        	}
			        	uploadPhoto(new RalnevanJsonHttpResponseHandler() {
							
							@Override
							public void onSuccess(JSONObject response) {
								try {
						        	// After reporting failure, execution stops before reading
						        	// "photo_url", so success never follows failure.
						        	if (!response.getBoolean("success"))
						        	{
						        		responseHandler.onFailure(
						        				new Throwable(response.getString("error_msg")), 
						        				response.getString("error_msg"));
						        		return;
						        	}
						        	
						        	// Success is reported with just the URL string; a reply
						        	// lacking "photo_url" raises JSONException and is reported as
						        	// a failure instead.
						        	responseHandler.onSuccess(response.getString("photo_url"));
								}
								catch (JSONException e) {
									e.printStackTrace();
						        	responseHandler.onFailure(e, e.getMessage());
								}
							}
							
							@Override
							public void onError(Error e, JSONObject errorResponse) {
								responseHandler.onFailure(
				        				e, 
				        				errorResponse.toString());
							}
							
							@Override
							public void onFailure(Throwable error,
									String responseBody) {
								responseHandler.onFailure(
				        				error, 
				        				responseBody);
							}
						});
						} catch (JSONException e) {
				        	// Reached when the delete reply has no readable boolean "success", or
				        	// has no "error_msg" when success is false.
				        	e.printStackTrace();
				        	responseHandler.onFailure(e, e.getMessage());
				        }
							
				}
		
				@Override
				public void onError(Error e, JSONObject errorResponse) {
					responseHandler.onFailure(
	        				e, 
	        				errorResponse.toString());
				}
				
				// Overriding onFailure passes transport and parse failures on unchanged, bypassing
				// the base class's mapping of HTTP status codes to ErrorMap errors.
				@Override
				public void onFailure(Throwable error,
						String responseBody) {
					responseHandler.onFailure(
	        				error, 
	        				responseBody);
				}
			};
		
		deleteOldPhoto(postResponseHandler);
	}
	
	public void deleteOldPhoto(RalnevanJsonHttpResponseHandler responseHandler) {		
			HttpRequest request = new HttpRequest();
			
			request.setMethod("DELETE");
			request.setPath("users/" + userId + "/photo");
			client.sendRequest(request, responseHandler);
	}

	/**
	 * A non-null File takes precedence over the stream fields for the part named "photo".
	 */
	private void uploadPhoto(
			RalnevanJsonHttpResponseHandler responseHandler) {
		HttpRequest request = new HttpRequest();
		
		request.setMethod("POST");
		request.setPath("users/" + userId + "/photo");
		
		SimpleMultipartEntity body = new SimpleMultipartEntity();
		if (photo != null)
		{
			body.addPart("photo", photo, true);
		}
		else
		{
			body.addPart("photo", fileName, in, true);
		}
		request.setBody(body);
		
		client.sendRequest(request, responseHandler);
	}
}
