// Stand-in for Google Play services' exception, part of the advertising-id stand-in.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		super("Google Play services are not available (" + errorCode + ")");
		this.errorCode = errorCode;
	}
}
