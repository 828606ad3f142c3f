package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/** Outcome of an API call that shows a screen the user dismisses; it crosses the tunnel as its ordinal. */
@PublicAPI
public enum DismissableAPIStatus {
	success,
	error,
	dismiss
}
