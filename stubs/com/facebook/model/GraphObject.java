/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here):
 * com.facebook.model.GraphObject, a Graph API object over its JSON. The stand-in's requests
 * answer with errors, so it makes none. Only the members this project calls.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();
}
