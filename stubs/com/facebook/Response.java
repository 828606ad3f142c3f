/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here): com.facebook.Response,
 * the answer to a Graph request. The stand-in's requests always answer with an error, so a
 * response never carries a graph object. Only the members this project calls.
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return null;
	}

	public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		return null;
	}
}
