/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here):
 * com.facebook.model.GraphMultiResult, a Graph API answer holding a "data" list. The stand-in
 * makes none. Only the members this project calls.
 */
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {
	GraphObjectList<GraphObject> getData();
}
