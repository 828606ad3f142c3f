/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here): com.facebook.HttpMethod,
 * the HTTP method of a Graph request. Only the members this project calls.
 */
package com.facebook;

public enum HttpMethod {
	GET,
	DELETE
}
