package com.ralnevan.ww.android.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralnevan.global.android.util.MLog;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Used to intercept and handle the responses from requests made using
 * {@link RalnevanHttpClient}.
 */
public class AsyncHttpResponseHandler
{

	private static final String TAG = "AsyncHttpResponseHandler";

	/**
	 * Message codes dispatched by handleMessage. Success carries {body, sessionId} and failure
	 * carries {error, body, request}; both must match the casts there.
	 */
	private static final int SUCCESS_MESSAGE = 0;
	private static final int FAILURE_MESSAGE = 1;
	private static final int START_MESSAGE = 2;
	private static final int FINISH_MESSAGE = 3;

	private final boolean logNetworkData = false;
	

	private Handler handler;

	/**
	 * Constructor
	 */
	public AsyncHttpResponseHandler()
	{
		// Set up a handler to post events back to the creating thread's
		// looper, if it has one.
		if (Looper.myLooper() != null)
		{
			// The Handler is bound to the constructing thread's looper, so callbacks run on that
			// thread. If that thread has no looper, every callback runs synchronously on the
			// thread that executes the request.
			handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					AsyncHttpResponseHandler.this.handleMessage(msg);
				}
			};
		}
	}
	
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Fired when the request is started, override to handle in your own code
	 */
	public void onStart()
	{
	}

	/**
	 * Fired in all cases when the request is finished, after both success and
	 * failure, override to handle in your own code
	 */
	public void onFinish()
	{
	}

	/**
	 * Fired when a request returns successfully, override to handle in your own
	 * code
	 * 
	 * @param content
	 *            the body of the HTTP response from the server
	 */
	public void onSuccess(String content)
	{

		// The default only logs. A subclass must override one success overload, because the
		// two-argument form delegates here.
		MLog.e(TAG, "Empty onSuccess!");
	}

	/**
	 * Fired when a request returns successfully, Override to specifically handle the sessionId given.
	 * 
	 * @param content
	 *              content the body of the HTTP response from the server
	 *              
	 * @param sessionId
	 * 				the session cookie returned by the server
	 */
	public void onSuccess(String content, String sessionId)
	{
		onSuccess(content);
	}


	/**
	 * Fired when a request fails and throws an error, override to handle in
	 * your own code
	 * 
	 * @param error
	 *            the underlying cause of the failure
	 */
	public void onFailure(Throwable error)
	{

		// The failure overloads chain from three arguments to two to one, so overriding any one of
		// them catches every failure.
		MLog.e(TAG, "Empty onFailure!");
	}

	/**
	 * Fired when a request fails and throws an error, override to handle in
	 * your own code
	 * 
	 * @param error
	 *            the underlying cause of the failure
	 * @param content
	 *            the response body, if any
	 */
	public void onFailure(Throwable error, String content)
	{
		// By default, delegate to onFailure(Throwable)
		onFailure(error);
	}

	/**
	 * Fired when a request fails and throws an error, override to handle in
	 * your own code
	 * 
	 * @param error
	 *            the underlying cause of the failure
	 * @param content
	 *            the response body, if any
	 * @param cause
	 * 			  The underlying request cause.
	 */
	public void onFailure(Throwable error, String content, HttpRequest cause)
	{
		// By default, delegate to onFailure(Throwable, String)
		onFailure(error,content);
	}

	/**
	 * Sends a message to the Handler if one has been set up, otherwise
	 * handles it directly
	 */
	protected void sendSuccessMessage(String responseBody, String sessionId)
	{
		sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] { responseBody, sessionId }));
	}

	/**
	 * Sends a message to the Handler if one has been set up, otherwise
	 * handles it directly
	 */
	protected void sendFailureMessage(Throwable e, String responseBody, HttpRequest request)
	{
		sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { e, responseBody, request }));
	}

	/**
	 * Sends a message to the Handler if one has been set up, otherwise
	 * handles it directly
	 */
	protected void sendStartMessage()
	{
		sendMessage(obtainMessage(START_MESSAGE, null));
	}

	/**
	 * Sends a message to the Handler if one has been set up, otherwise
	 * handles it directly
	 */
	protected void sendFinishMessage()
	{
		sendMessage(obtainMessage(FINISH_MESSAGE, null));
	}

	// Methods which emulate android's Handler and Message methods
	private void handleSuccessMessage(String responseBody, String sessionId)
	{
		onSuccess(responseBody, sessionId);
	}

	private void handleFailureMessage(Throwable e, String responseBody, HttpRequest request)
	{
		onFailure(e, responseBody, request);
	}

	/**
	 * Meant to be overridden for behavior. Called from handler created on
	 * instantiaton.
	 * 
	 * @param msg
	 */
	protected void handleMessage(Message msg)
	{
		// An exception from a callback is logged and rethrown. With a Handler it is thrown on the
		// looper thread, not on the request thread.
		try {
		Object[] response;
		switch (msg.what)
		{
			case SUCCESS_MESSAGE:
				response = (Object[]) msg.obj;
				handleSuccessMessage((String) response[0], (String) response[1]);
				break;
			case FAILURE_MESSAGE:
				response = (Object[]) msg.obj;
				handleFailureMessage((Throwable) response[0], (String) response[1], (HttpRequest) response[2]);
				break;
			case START_MESSAGE:
				onStart();
				break;
			case FINISH_MESSAGE:
				onFinish();
				break;
		}
		}
		catch (RuntimeException e) {
			MLog.e(TAG, "Exception thrown while handling HTTP response: ", e);
			throw e;
		}
	}

	/**
	 * Calls send(Message message), which causes Handler to receive/handle the
	 * given message
	 * 
	 * @param msg
	 */
	protected void sendMessage(Message msg)
	{
		Looper looper = Looper.myLooper();
		if (looper == null) {
			 looper = Looper.getMainLooper();
		}
		
		if(handler != null)
		{
			try {
				MLog.v(TAG, "Send message using handler: " + msg.what);
				handler.sendMessage(msg);
			}
			catch (RuntimeException e) {
				MLog.e(TAG, "Exception thrown while handling HTTP response: ", e);
				throw e;
			}
		}
		else
		{

			MLog.v(TAG, "Handle message: " + msg.what);
			handleMessage(msg);
		}
	}

	/**
	 * Returns a message object, retrieved from the handler instance if
	 * available
	 * 
	 * @param responseMessage
	 * @param response
	 * @return {@link android.os.Message}
	 */
	protected Message obtainMessage(int responseMessage, Object response)
	{
		
		Message msg = null;
		// A Handler-obtained message is targeted at that Handler. Without one, a plain Message
		// carries only what and obj for direct dispatch.
		if (handler != null) {
			msg = this.handler.obtainMessage(responseMessage, response);
		}
		else {
			msg = new Message();
			msg.what = responseMessage;
			msg.obj = response;
		}
		
		return msg;
	}

	/**
	 * The entity is buffered so the whole body is read before the status is checked. Any status of
	 * 300 or more becomes a failure carrying the body and a null request.
	 */
	void sendResponseMessage(HttpResponse response)
	{
		StatusLine status = response.getStatusLine();
		String responseBody = null;
		try
		{
			HttpEntity rawEntity = response.getEntity();
			HttpEntity entity = null;
			if (rawEntity != null)
			{
				entity = new BufferedHttpEntity(rawEntity);
			}
			responseBody = (entity != null) ? EntityUtils.toString(entity) : null;

			if (status.getStatusCode() >= 300)
			{
				MLog.e(TAG, "HTTP status indicated error: " + status.getStatusCode());
				sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), responseBody,null);
			}
			else
			{
				// This stays "" when no cookie matches. Only the inner loop breaks, so a match in
				// a later Set-Cookie header replaces an earlier one.
				String sessionId = "";
				Header[] cookies = response.getHeaders("Set-Cookie");
				if(cookies != null){
					for(int i = 0; i < cookies.length; i++){
						String cookieString = cookies[i].getValue();
						// The kept piece is the whole segment, including any leading space. For
						// example, "a=1; _gserver_session=xyz; Path=/" yields "
						// _gserver_session=xyz".
						String[] cookieKeyValues = cookieString.split(";");
						for(int a = 0 ; a < cookieKeyValues.length;a++){
							if(cookieKeyValues[a].indexOf("_gserver_session") != -1){
								sessionId = cookieKeyValues[a];
								break;
							}
						}
					}
				}
				MLog.d(TAG, "Sending success message: ");
				sendSuccessMessage(responseBody, sessionId);
			}
		}
		catch(IOException e)
		{
			MLog.e(TAG, "Exception thrown while sending response message: ", e);
			// A body that cannot be read is reported as a failure with a null body.
			sendFailureMessage(e, null,null);
		}

	}

}
