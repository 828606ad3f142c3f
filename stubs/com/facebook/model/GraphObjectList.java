/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here):
 * com.facebook.model.GraphObjectList, a list of Graph API objects. The stand-in makes none.
 * Only the members this project calls.
 */
package com.facebook.model;

import java.util.List;

public interface GraphObjectList<T> extends List<T> {
}
