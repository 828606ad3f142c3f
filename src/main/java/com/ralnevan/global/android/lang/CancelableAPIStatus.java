package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/** Outcome of an API call that the user can cancel; it crosses the tunnel as its ordinal. */
@PublicAPI
public enum CancelableAPIStatus {
	success,
	error,
	cancel
}
