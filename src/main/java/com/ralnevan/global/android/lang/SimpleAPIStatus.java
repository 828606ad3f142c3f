package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/** Outcome of an API call; it crosses the tunnel as its ordinal. */
@PublicAPI
public enum SimpleAPIStatus {
	success,
	error
}
