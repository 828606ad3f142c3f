package com.ralnevan.global.android;

import java.io.Serializable;

/** A task handed to a service in an intent extra; the service runs it and may stop it. */
public interface IRalnevanTask extends Serializable {

	void runTask();

	void stopTask();
}
