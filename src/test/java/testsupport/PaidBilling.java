package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import platformserver.Bank;

/**
 * Test side only: a billing service that answers paid. Every buy is charged and owned until
 * consumed; its data is signed with the store's key the stand-in server checks (or forged).
 */
public final class PaidBilling extends IInAppBillingService.Stub {
	/** purchaseToken -> {purchase data, signature}, while owned. */
	public final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	public boolean forge;
	private String pending;
	private int orders;

	/** Makes this the service every later bind of the billing service gets. */
	public PaidBilling bind() {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", "InAppBillingService"), this);
		return this;
	}

	/** Charges for a sku: the purchase is owned from now on; returns its data. */
	public String buy(String sku, String developerPayload) throws Exception {
		orders++;
		String data = new JSONObject().put("orderId", "order-" + orders).put("packageName", RuntimeEnvironment.getApplication().getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", "token-" + orders).toString();
		owned.put("token-" + orders, new String[] { data, signature(data) });
		return data;
	}

	public String signature(String data) {
		return forge ? "forged" + data.hashCode() : Bank.storeSignature(data);
	}

	/** What the buy screen gives back when the user has paid for the last buy. */
	public Intent paidResult() {
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", pending).putExtra("INAPP_DATA_SIGNATURE", signature(pending));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		try {
			pending = buy(sku, developerPayload);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] p : owned.values()) {
			data.add(p[0]);
			signatures.add(p[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
