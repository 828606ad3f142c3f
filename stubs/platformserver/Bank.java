package platformserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform's bank service, part of the stand-in platform server: the game's items
 * (inventory), the coin packs sold through in-app billing, debit transactions and their states,
 * coin credits from store receipts, and each user's balance. The balance is computed from the
 * credits and the open and closed debits it holds: a debit's price leaves the balance when it is
 * opened and comes back when an opened debit is canceled.
 *
 * A receipt is credited only when its signature verifies with the store's key (the key the stand-in
 * store signs with: see sign), it names the sku that was sent, its purchase state is 0 (purchased)
 * and the sku is a coin pack. A receipt it can't verify gets error 121 with
 * "bank.errors.invalid_payment", the form both purchase paths read as a permanent refusal. The same
 * order credited again answers the first credit's id and adds nothing.
 */
public final class Bank {
	static final int INVALID_RECEIPT = 121;
	static final int NOT_FOUND = 404;
	static final int INVALID_STATE = 40001;
	static final int INSUFFICIENT_BALANCE = 402;
	static final String CURRENCY = "MobaCoin";

	/** An item of the game's inventory. */
	static final class Item {
		final String id;
		final String name;
		final int price;

		Item(String id, String name, int price) {
			this.id = id;
			this.name = name;
			this.price = price;
		}

		JSONObject json() throws Exception {
			return new JSONObject().put("id", id).put("name", name).put("value", price).put("description", name)
					.put("imageUrl", "").put("iapEnabled", true);
		}
	}

	/** A coin pack sold through the store, for one product id and os. */
	static final class CoinPack {
		final String sku;
		final String displayPrice;
		final int value;
		final String productId;
		final String os;

		CoinPack(String sku, String displayPrice, int value, String productId, String os) {
			this.sku = sku;
			this.displayPrice = displayPrice;
			this.value = value;
			this.productId = productId;
			this.os = os;
		}
	}

	static final class Debit {
		final String id;
		final String userId;
		final String comment;
		final List<Object[]> items = new ArrayList<Object[]>(); // {Item, quantity}
		final String published;
		String updated;
		String state = "new";

		Debit(String id, String userId, String comment, String now) {
			this.id = id;
			this.userId = userId;
			this.comment = comment;
			this.published = now;
			this.updated = now;
		}

		int total() {
			int total = 0;
			for (Object[] i : items) {
				total += ((Item) i[0]).price * (Integer) i[1];
			}
			return total;
		}

		JSONObject json() throws Exception {
			JSONArray list = new JSONArray();
			for (Object[] i : items) {
				list.put(new JSONObject().put("item", ((Item) i[0]).json()).put("quantity", i[1]));
			}
			return new JSONObject().put("id", id).put("comment", comment).put("state", state).put("published", published)
					.put("updated", updated).put("items", list);
		}
	}

	/** One credit: coins added to a user. */
	static final class Credit {
		final String id;
		final String userId;
		final int value;
		final String orderId;
		String state = "open";

		Credit(String id, String userId, int value, String orderId) {
			this.id = id;
			this.userId = userId;
			this.value = value;
			this.orderId = orderId;
		}
	}

	private static Bank current;

	private final byte[] storeKey = new byte[32];
	private int nextId = 5001;
	final Map<String, Item> items = new LinkedHashMap<String, Item>();
	final Map<String, CoinPack> coinPacks = new LinkedHashMap<String, CoinPack>();
	final Map<String, Debit> debits = new LinkedHashMap<String, Debit>();
	final Map<String, Credit> credits = new LinkedHashMap<String, Credit>();

	Bank() {
		new SecureRandom().nextBytes(storeKey);
	}

	void routes(PlatformServer.Router r) {
		current = this;
		r.add("GET", "bank/balance", true, c -> PlatformServer.ok(new JSONObject().put("success", true)
				.put("balance", balance(c.session.user.id)).put("currency", CURRENCY)
				.put("currency_icon", "https://assets-sandbox.platform.example/bank/coin.png")));
		r.add("GET", "bank/items", true, this::coinPacks);
		r.add("GET", "bank/inventory/@app/([^/]+)", true, this::inventory);
		r.add("POST", "bank/debit/@app", true, this::createDebit);
		r.add("GET", "bank/debit/@app/([^/]+)", true, c -> {
			Debit d = debit(c);
			return d == null ? PlatformServer.error(NOT_FOUND, "No such transaction") : PlatformServer.ok(d.json());
		});
		r.add("PUT", "bank/debit/@app/([^/]+)", true, this::changeDebit);
		r.add("GET", "bank/debit", true, this::unfinishedDebits);
		r.add("POST", "bank/credit", true, this::credit);
		r.add("PUT", "bank/credit/([^/]+)", true, c -> {
			Credit credit = credits.get(c.group(1));
			if (credit == null || !credit.userId.equals(c.session.user.id)) {
				return PlatformServer.error(NOT_FOUND, "No such transaction");
			}
			credit.state = "closed";
			return PlatformServer.ok(new JSONObject().put("success", true));
		});
	}

	int balance(String userId) {
		int balance = 0;
		for (Credit credit : credits.values()) {
			balance += credit.userId.equals(userId) ? credit.value : 0;
		}
		for (Debit d : debits.values()) {
			balance -= d.userId.equals(userId) && (d.state.equals("open") || d.state.equals("closed")) ? d.total() : 0;
		}
		return balance;
	}

	private PlatformServer.Response coinPacks(PlatformServer.Call c) throws Exception {
		JSONArray list = new JSONArray();
		for (CoinPack p : coinPacks.values()) {
			if (!p.productId.equals(c.p("product_id")) || !p.os.equals(c.p("os"))) {
				continue;
			}
			list.put(new JSONObject().put("sku", p.sku).put("display_origin_price", p.displayPrice)
					.put("value", String.valueOf(p.value)).put("currency", CURRENCY));
		}
		return PlatformServer.ok(new JSONObject().put("success", true).put("items", list));
	}

	private PlatformServer.Response inventory(PlatformServer.Call c) throws Exception {
		JSONArray entry = new JSONArray();
		for (String id : c.group(1).split(",")) {
			Item item = items.get(id);
			if (item == null) {
				return PlatformServer.error(NOT_FOUND, "No such item: " + id);
			}
			entry.put(item.json());
		}
		return PlatformServer.ok(new JSONObject().put("entry", entry));
	}

	private PlatformServer.Response createDebit(PlatformServer.Call c) throws Exception {
		JSONObject body = new JSONObject(c.body);
		JSONArray list = body.getJSONArray("items");
		Debit d = new Debit(String.valueOf(nextId++), c.session.user.id, body.optString("comment"), now());
		for (int i = 0; i < list.length(); i++) {
			JSONObject pair = list.getJSONObject(i);
			Item item = items.get(pair.getJSONObject("item").getString("sku"));
			if (item == null) {
				return PlatformServer.error(NOT_FOUND, "No such item: " + pair.getJSONObject("item").getString("sku"));
			}
			d.items.add(new Object[] { item, pair.optInt("quantity", 1) });
		}
		debits.put(d.id, d);
		return PlatformServer.ok(d.json());
	}

	private Debit debit(PlatformServer.Call c) {
		Debit d = debits.get(c.group(1));
		return d == null || !d.userId.equals(c.session.user.id) ? null : d;
	}

	/** new -> authorized -> open -> closed; any unfinished one may be canceled. Opening takes the price. */
	private PlatformServer.Response changeDebit(PlatformServer.Call c) throws Exception {
		Debit d = debit(c);
		if (d == null) {
			return PlatformServer.error(NOT_FOUND, "No such transaction");
		}
		String to = String.valueOf(c.p("state"));
		String next;
		boolean allowed;
		if (to.equals("authorized")) {
			next = "authorized";
			allowed = d.state.equals("new");
		} else if (to.equals("open")) {
			next = "open";
			allowed = d.state.equals("authorized");
		} else if (to.equals("close") || to.equals("closed")) {
			next = "closed";
			allowed = d.state.equals("open");
		} else if (to.equals("cancel") || to.equals("canceled")) {
			next = "canceled";
			allowed = d.state.equals("new") || d.state.equals("authorized") || d.state.equals("open");
		} else {
			return PlatformServer.error(INVALID_STATE, "Unknown state: " + to);
		}
		if (!allowed) {
			return PlatformServer.error(INVALID_STATE, "A " + d.state + " transaction can't become " + next);
		}
		if ((next.equals("authorized") || next.equals("open")) && d.total() > balance(d.userId)) {
			return PlatformServer.error(INSUFFICIENT_BALANCE, "bank.errors.insufficient_balance");
		}
		d.state = next;
		d.updated = now();
		return PlatformServer.ok(d.json());
	}

	private PlatformServer.Response unfinishedDebits(PlatformServer.Call c) throws Exception {
		JSONArray ids = new JSONArray();
		for (Debit d : debits.values()) {
			if (d.userId.equals(c.session.user.id) && !d.state.equals("closed") && !d.state.equals("canceled")) {
				ids.put(d.id);
			}
		}
		return PlatformServer.ok(new JSONObject().put("success", true).put("transactions", ids));
	}

	private PlatformServer.Response credit(PlatformServer.Call c) throws Exception {
		JSONObject body = new JSONObject(c.body);
		String sku = body.getJSONObject("item").getString("sku");
		JSONObject receipt = new JSONObject(body.getString("receipt"));
		String data = receipt.optString("data");
		JSONObject purchase = data.startsWith("{") ? new JSONObject(data) : new JSONObject();
		CoinPack pack = coinPacks.get(sku);
		if (!sign(storeKey, data).equals(receipt.optString("signature")) || !sku.equals(purchase.optString("productId"))
				|| purchase.optInt("purchaseState", -1) != 0 || pack == null) {
			return PlatformServer.error(INVALID_RECEIPT, "bank.errors.invalid_payment");
		}
		String orderId = purchase.optString("orderId");
		for (Credit done : credits.values()) {
			if (done.orderId.equals(orderId)) {
				return PlatformServer.ok(new JSONObject().put("success", true).put("transaction_id", done.id));
			}
		}
		Credit credit = new Credit(String.valueOf(nextId++), c.session.user.id, pack.value, orderId);
		credits.put(credit.id, credit);
		return PlatformServer.ok(new JSONObject().put("success", true).put("transaction_id", credit.id));
	}

	private static String sign(byte[] key, String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	// What tests may tell or ask the bank (only JDK types, as in PlatformServer).

	/** Adds an item to the game's inventory. */
	public static void addItem(String id, String name, int price) {
		synchronized (PlatformServer.class) {
			current.items.put(id, new Item(id, name, price));
		}
	}

	/** Adds a coin pack the store sells for the game's product (id 0) on Android. */
	public static void addCoinPack(String sku, String displayPrice, int value) {
		synchronized (PlatformServer.class) {
			current.coinPacks.put(sku, new CoinPack(sku, displayPrice, value, "0", "Android"));
		}
	}

	/** Credits coins to a user as a verified credit would. */
	public static void grant(String userId, int coins) {
		synchronized (PlatformServer.class) {
			Credit credit = new Credit(String.valueOf(current.nextId++), userId, coins, "grant-" + current.nextId);
			current.credits.put(credit.id, credit);
		}
	}

	/** Makes a debit of one item for a user, held in the given state; returns its id. */
	public static String debit(String userId, String itemId, int quantity, String state) {
		synchronized (PlatformServer.class) {
			Debit d = new Debit(String.valueOf(current.nextId++), userId, "", now());
			d.items.add(new Object[] { current.items.get(itemId), quantity });
			d.state = state;
			current.debits.put(d.id, d);
			return d.id;
		}
	}

	public static int balanceOf(String userId) {
		synchronized (PlatformServer.class) {
			return current.balance(userId);
		}
	}

	/** The signature the store gives this purchase data (the store's side of the receipt check). */
	public static String storeSignature(String purchaseData) {
		synchronized (PlatformServer.class) {
			try {
				return sign(current.storeKey, purchaseData);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
