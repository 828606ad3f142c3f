/*
 * Holds the parts of an HTTP call (method, path, ordered query parameters, headers and body) and
 * turns them into an Apache request against a base URL in getUriRequest. The method defaults to
 * GET when unset or unrecognised, and only POST and PUT carry the body. The body entity is
 * transient, so custom serialization writes it as raw bytes plus its content type and reads it
 * back as a BasicHttpEntity.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.util.Pair;
import com.ralnevan.ww.android.network.util.FormEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;

/**
 * Http request wraper to avoid exposing and encapsulating httpclient detail.
 */
public class HttpRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String PUT = "PUT";
	public static final String DELETE = "DELETE";

	/**
	 * Appended straight after the base URL with no separator added, so a base ending in /api with
	 * path /users gives /api/users.
	 */
	private String requestPath;
	/**
	 * A list, so order is kept and repeated keys are all sent, unlike headers, where a later value
	 * for a key replaces the earlier one.
	 */
	private ArrayList<Pair<String, String>> queryParams;
	transient private HttpEntity requestBody;
	private ConcurrentHashMap<String, String> requestHeaders;
	private String requestMethod;

	public HttpRequest()
	{
		queryParams = new ArrayList<Pair<String, String>>();
		requestHeaders = new ConcurrentHashMap<String, String>();
		requestPath = "";

	}

	public void setBody(HttpEntity request)
	{
		requestBody = request;
	}

	public HttpEntity getBody()
	{
		return requestBody;
	}

	/**
	 * The form is encoded into an entity at once; an UnsupportedEncodingException becomes an
	 * unchecked exception.
	 */
	public void setBody(FormEntity request)
	{
		try
		{
			requestBody = request.toUrlEncodedFormEntity();
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			throw new RuntimeException("Used an unsupported enconding type in FormEntity");
		}
	}

	public void setPath(String path)
	{
		requestPath = path;
	}

	public String getPath()
	{
		return requestPath;
	}

	public void addQueryParam(String paramKey, String paramValue)
	{
		queryParams.add(new Pair<String, String>(paramKey, paramValue));
	}

	public ArrayList<Pair<String, String>> getQueryParams()
	{
		return queryParams;
	}

	public void clearQueryParams()
	{
		queryParams.clear();
	}

	public void setHeader(String key, String value)
	{
		requestHeaders.put(key, value);
	}

	public ConcurrentHashMap<String, String> getHeaders()
	{
		return requestHeaders;
	}

	public void removeHeader(String key)
	{
		requestHeaders.remove(key);
	}

	public void clearHeaders()
	{
		requestHeaders.clear();
	}


	public void setMethod(String method)
	{
		requestMethod = method;
	}

	public String getMethod()
	{
		return (requestMethod == null) ? HttpRequest.GET : requestMethod;
	}

	public HttpUriRequest getUriRequest(String baseURL)
	{
		StringBuffer uriString = new StringBuffer(baseURL);
		uriString.append(requestPath);

		// The question mark is added only when at least one parameter exists, which also keeps
		// getHttpParams from running on an empty list.
		if(queryParams != null && queryParams.size() != 0)
		{
			uriString.append("?");
			try
			{
				uriString.append(getHttpParams());
			}
			catch(UnsupportedEncodingException e)
			{
				throw new RuntimeException("Unsupported encoding used while encoding");
			}
		}
		HttpUriRequest HUR;
		// Matching is exact and case-sensitive against the raw field, so any other value,
		// including null or a lowercase post, builds a GET.
		if(HttpRequest.POST.equals(requestMethod))
		{
			HUR = addEntityToRequestBase(new HttpPost(uriString.toString()), requestBody);
		}
		else if(HttpRequest.PUT.equals(requestMethod))
		{
			HUR = addEntityToRequestBase(new HttpPut(uriString.toString()), requestBody);
		}
		else if(HttpRequest.DELETE.equals(requestMethod))
		{
			// DELETE and GET are built without the body even if one is set.
			HUR = new HttpDelete(uriString.toString());
		}
		else
		{
			HUR = new HttpGet(uriString.toString());
		}
		
		if (requestHeaders.size() > 0) {
			for(Map.Entry<String, String> entry : requestHeaders.entrySet()){
				HUR.setHeader(entry.getKey(), entry.getValue());
			}
		}
	
		return HUR;
	}

	/**
	 * Builds key=value pairs joined by &, each part form-encoded as UTF-8, so the pairs (q, a b)
	 * and (n, 1) give q=a+b&n=1.
	 */
	private String getHttpParams() throws UnsupportedEncodingException
	{
		StringBuilder queryString = new StringBuilder();
		Iterator<Pair<String, String>> it = queryParams.iterator();
		while(it.hasNext())
		{
			Pair<String, String> entry = it.next();
			queryString.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			queryString.append("=");
			queryString.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			queryString.append("&");
		}
		// Drops the trailing &; on an empty list the index would be -1 and throw, so callers must
		// check for parameters first.
		queryString.deleteCharAt(queryString.length() - 1);
		return queryString.toString();
	}

	private HttpEntityEnclosingRequestBase addEntityToRequestBase(HttpEntityEnclosingRequestBase requestBase, HttpEntity entity)
	{
		if(entity != null)
		{
			requestBase.setEntity(entity);
		}
		return requestBase;

	}

	/**
	 * Stream layout after the default fields is the body bytes or null, then, only when a body
	 * exists, its content type, with an empty string standing for none; readObject reads in the
	 * same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		if(requestBody != null)
		{
			ByteArrayOutputStream but = new ByteArrayOutputStream();
			requestBody.writeTo(but);
			out.writeObject(but.toByteArray());
			but.close();
			out.writeUTF(requestBody.getContentType() != null ? requestBody.getContentType().getValue() : "");
		}
		else
		{
			out.writeObject(null);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		byte[] body = (byte[])in.readObject();
		if(body != null)
		{
			requestBody = new BasicHttpEntity();
			// The content type is read only when body bytes were present, matching writeObject; an
			// empty value is restored as null.
			String contentType = in.readUTF();
			((BasicHttpEntity)requestBody).setContentType(contentType.length() > 0 ? contentType : null);
			ByteArrayInputStream bia = new ByteArrayInputStream(body);
			((BasicHttpEntity)requestBody).setContent(bia);
			// Closing a ByteArrayInputStream has no effect, so the entity can still read its
			// content; no content length is set on the rebuilt entity.
			bia.close();
		}
	}
}
