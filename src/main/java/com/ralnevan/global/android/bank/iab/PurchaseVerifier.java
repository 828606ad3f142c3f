package com.ralnevan.global.android.bank.iab;

import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.PayloadTranscoder;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.util.Pair;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies purchases made via iab
 *
 */
public class PurchaseVerifier implements IPurchaseVerifier {

    private static final String TAG = "PurchaseVerifier";

    public static class VerifiedPurchase {
        public static ConcurrentHashMap<VerifiedPurchase, VerifiedPurchaseState> cachedVerifiedPurchases = new ConcurrentHashMap<VerifiedPurchase, VerifiedPurchaseState>();
        
        public Consts.PurchaseState purchaseState;
        public String productId;
        public String notificationId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;

        public VerifiedPurchase(Consts.PurchaseState purchaseState, String notificationId,
                String productId, String orderId, long purchaseTime,
                String developerPayload) {
            this.purchaseState = purchaseState;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }

        @Override
        public boolean equals(Object purchaseData) {
            if (!(purchaseData instanceof VerifiedPurchase)) {
                return false;
            }
            VerifiedPurchase newPurchase = (VerifiedPurchase)purchaseData;

            if(purchaseState == newPurchase.purchaseState && 
                    sameString(notificationId, newPurchase.notificationId) && sameString(productId, newPurchase.productId) &&
                    sameString(orderId, newPurchase.orderId) && purchaseTime == newPurchase.purchaseTime &&
                    sameString(developerPayload, newPurchase.developerPayload)) {
                return true;
            }
            else {
                return false;
            }
        }

        // Null-safe string comparison; notificationId and developerPayload may be absent.
        private static boolean sameString(String first, String second) {
            return first == null ? second == null : first.equals(second);
        }
    }

    public enum VerifiedPurchaseState {
        SUCCESS(0)
        ,FAIL(1)
        ,INVALID_PAYMENT(2)
        ,ERROR(3);

        int state;

        private VerifiedPurchaseState(int state) {
            this.state = state;
        }
    }

    private final SecureRandom RANDOM = new SecureRandom();

    /**
     * A place to hold a set of nonces for the PURCHASE_STATE_CHANGED
     * intent.
     */
    private Stack<Long> sUnusedNonces = new Stack<Long>();

    /**
     * Generates pseudorandom numbers for the nonces, seeded with the
     * current time.
     */
    private Random sRandom;

    public PurchaseVerifier() {
        sRandom = new Random(new Date().getTime());
        sKnownNonces = new HashSet<Long>();
    }

    /**
     * A set of the nonces currently considered known.
     */
    protected HashSet<Long> sKnownNonces;


    public void removeNonce(long nonce) {
        sKnownNonces.remove(nonce);
    }

    public boolean isNonceKnown(long nonce) {
        return sKnownNonces.contains(nonce);
    }

    public ArrayList<VerifiedPurchase> decodePurchase(String jsonData) {
        MLog.e(TAG, "decoding purchase data:" + jsonData);
        return verifyPurchase(jsonData, null); 
    }
    
    /**
     * Decodes the response json data into purchase records. The signature is
     * not checked, and the nonce contained in the data is removed from the
     * known nonces once all records are decoded.
     *
     * Returning a list means the JSON data could be decoded, but does not
     * guarantee the content is accurate.
     *
     * @param signedData, Signed JSON-formatted purchase data. 
     * @param signature , Signature of the signed data
     * @return ArrayList<VerifiedPurchase> object with decoded data or null if decoding fails
     */
    public ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
        if (signedData == null || signedData == "" || signedData.length() == 0) {
            MLog.e(TAG, "data is null");
            return null;
        }

        JSONObject jObject;
        JSONArray jTransactionsArray = null;
        int numTransactions = 0;
        long nonce = 0L;
        if (Consts.DEBUG) {
            MLog.i(TAG, "signedData: " + signedData);
        }
        try {
            jObject = new JSONObject(signedData);

            // The nonce was generated by us but stored with the response
            nonce = jObject.optLong("nonce");
            MLog.d(TAG, "nonce: " + nonce);

            jTransactionsArray = jObject.optJSONArray("orders");
            if (jTransactionsArray != null) {
                numTransactions = jTransactionsArray.length();
            }
            else {
                // Check for older format for single payment
                numTransactions = 1;
            }
            MLog.d(TAG, "numTransactions: " + numTransactions);
        } catch (JSONException e) {
            MLog.e(TAG, "Signed data decode error", e);
            return null;
        }

        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        for (int i = 0; i < numTransactions; ++i) {
            try {
                MLog.d(TAG, "Transaction:# " + i);
                JSONObject jElement = jTransactionsArray != null ? jTransactionsArray.getJSONObject(i) : jObject;
                int response = jElement.getInt("purchaseState");
                MLog.d(TAG, "  response: " + response);
                Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(response);
                String productId = jElement.getString("productId");
                String packageName = jElement.getString("packageName");
                long purchaseTime = jElement.getLong("purchaseTime");
                String orderId = jElement.optString("orderId", "");
                String notifyId = null;

                if (jElement.has("notificationId")) {
                    notifyId = jElement.getString("notificationId");
                }

                // Store developer payload if there is one (will be null if not, according to JSONObject)
                String developerPayload = jElement.optString("developerPayload", null);

                MLog.d(TAG, "  productId: " + productId);
                MLog.d(TAG, "  packageName: " + packageName);
                MLog.d(TAG, "  purchaseTime: " + purchaseTime);
                MLog.d(TAG, "  orderId: " + orderId);
                MLog.d(TAG, "  notifyId: " + notifyId);
                MLog.d(TAG, "  developerPayload: " + developerPayload);

                VerifiedPurchase purchase =
                new VerifiedPurchase(purchaseState, notifyId, productId, orderId, purchaseTime, developerPayload);
                purchases.add(purchase);
            } catch (JSONException e) {
                MLog.e(TAG, "JSON exception: ", e);
                return null;
            }
        }
        removeNonce(nonce);
        return purchases;
    }

    /**
     * Sets the currently known noncesList to the parameters. Works as a union.
     *
     * @param currentNonces
     *        HashSet of nonces currently considered "known"
     */
    public void setKnownNonces(HashSet<Long> currentNonces) {
        Iterator<Long> iter = currentNonces.iterator();
        while (iter.hasNext()) {
            addToKnownNonces(iter.next());
        }
    }

    private void loadMoreNonces() {
        for (int i = 0; i < 10; ++i) {
            long timestamp = new Date().getTime();
            int random = sRandom.nextInt(1000); // 3 decimal places of randomness.
            long nonce = 1000L * timestamp + random;
            MLog.d(TAG, "Generated nonce: " + nonce);
            sUnusedNonces.push(nonce);
        }
    }

    /**
     * Gets a nonce for use with the PURCHASE_STATE_CHANGED request.
     */
    public long generateNonce() {
        if (sUnusedNonces.size() < 1) {
            MLog.e(TAG, "Nonce pool has no available nonces");
            loadMoreNonces();
        }
        long nonce = sUnusedNonces.pop();
        addToKnownNonces(nonce);

        MLog.d(TAG, "Nonce pool has " + sUnusedNonces.size() + " nonces");

        if (sUnusedNonces.size() < 5) {
            loadMoreNonces();
        }
        return nonce;
    }

    /**
     * Adds a nonce to the list of verified nonces.
     *
     * @param nonce
     *        Nonce to add to the list of known nonces.
     */
    
    @Override
    public void addToKnownNonces(long nonce) {
        sKnownNonces.add(nonce);
    }
    
    Stack<Long> getUnusedNonces() {
        return sUnusedNonces;
    }
    
    public static interface IPurchaseOperator {
        public void process(VerifiedPurchase verifiedPurchase, String storeVisitId, BankCreditItem item);
    }
    
    public static class DecodedPurchase {
        private VerifiedPurchase verifiedPurchase;
        private String storeVisitId;
        private BankCreditItem item;
        
        public DecodedPurchase(VerifiedPurchase verifiedPurchase, String storeVisitId, BankCreditItem item){
            this.verifiedPurchase = verifiedPurchase;
            this.storeVisitId = storeVisitId;
            this.item = item;
        }
        
        public VerifiedPurchase getVerifiedPurchase(){
            return verifiedPurchase;
        }
        
        public String getStoreVisitId(){
            return storeVisitId;
        }
        
        public BankCreditItem getItem(){
            return item;
        }
        
    }

    /**
     * Decode each purchase and perform per-purchase operator
     * @param signedData signed JSON-formatted purchase data
     * @param operator operator applied to every decoded purchase
     * @return true if at least one purchase was processed
     */
    public static boolean forEachPurchase(String signedData, IPurchaseOperator operator)
    {
        boolean ret = false;
        PurchaseVerifier pv = new PurchaseVerifier();
        ArrayList<VerifiedPurchase> purchases = pv.verifyPurchase(signedData, null);
        if (purchases != null) {
            for (VerifiedPurchase vPurchase : purchases) {
                ret = true;

                final Pair<String, BankCreditItem> payload = 
                        new PayloadTranscoder().decodePayload(vPurchase.developerPayload);
                
                String storeVisitId = payload.key;
                BankCreditItem item = payload.value;
                
                operator.process(vPurchase, storeVisitId, item);
            }
        } else {
            MLog.i(TAG, "purchases is null");
        }
        return ret;
    }
    
    public static List<DecodedPurchase> getDecodedPurchases(String signedData){
        final List<DecodedPurchase> purchases = new ArrayList<DecodedPurchase>();
        forEachPurchase(signedData, new IPurchaseOperator() {
            
            @Override
            public void process(VerifiedPurchase verifiedPurchase, String storeVisitId, BankCreditItem item) {
                purchases.add(new DecodedPurchase(verifiedPurchase, storeVisitId, item));
            }
        });
        return purchases;
    }
}
