/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here): com.facebook.AccessTokenSource,
 * where an access token came from. This project only passes the type around; the stand-in never
 * makes a token, so it names no source.
 */
package com.facebook;

public enum AccessTokenSource {
}
