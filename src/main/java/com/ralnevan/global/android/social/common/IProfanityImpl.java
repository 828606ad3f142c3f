/*
 * Contract for checking one keyword for profanity, with the result delivered through a callback.
 */
package com.ralnevan.global.android.social.common;

public interface IProfanityImpl {

	void checkProfanity(String keyword, Profanity.ICheckProfanityCallback onComplete);

}
