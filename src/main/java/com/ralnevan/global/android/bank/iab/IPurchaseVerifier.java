package com.ralnevan.global.android.bank.iab;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Low-level Purchase Verifier (in-app purchase fulfillment) interface.
 */
public interface IPurchaseVerifier {

	/**
	 * Removes the specified nonce from the list of currently known nonces.
	 * 
	 * @param nonce
	 *        The nonce to remove
	 */
	public abstract void removeNonce(long nonce);

	/**
	 * Indicates if the specified nonce is known.
	 * 
	 * @param nonce
	 *            Nonce to check the status of
	 * @return True if nonce is known, false otherwise.
	 */
	public abstract boolean isNonceKnown(long nonce);

	/**
	 * Decodes a signed JSON-formatted VerifiedPurchase from PlayStore
	 * @param jsonData
	 *      Signed JSON-formatted string returned by PlayStore
	 * @return ArrayList of VerifiedPurchase records decoded from the JSON data, or null
	 * on failure.
	 */
	public abstract ArrayList<PurchaseVerifier.VerifiedPurchase> decodePurchase(String jsonData);

	/**
	 * Decodes the response json data into purchase records.
	 *
	 * Returning a list means the JSON data could be decoded, but does not
	 * guarantee the content is accurate.
	 *
	 * @param signedData
	 *      Signed JSON-formatted purchase data.
	 * @param signature
	 *      Signature of the signed data
	 * @return
	 *      ArrayList of VerifiedPurchase records, or null on failure.
	 */
	public abstract ArrayList<PurchaseVerifier.VerifiedPurchase> verifyPurchase(String signedData, String signature);

	/**
	 * Sets the currently known noncesList to the parameters. Works as a union.
	 *
	 * @param currentNonces
	 *        HashSet of nonces currently considered "known"
	 */
	public abstract void setKnownNonces(HashSet<Long> currentNonces);

	/**
	 * Gets a nonce for use with the PURCHASE_STATE_CHANGED request.
	 */
	public abstract long generateNonce();

	/**
	 * Adds a nonce to the list of verified nonces.
	 *
	 * @param nonce
	 *        Nonce to add to the list of known nonces.
	 */
	public abstract void addToKnownNonces(long nonce);

}
