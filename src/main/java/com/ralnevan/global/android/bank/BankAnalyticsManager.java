/*
 * Builds revenue analytics events for purchase, transaction and receipt steps and sends them
 * through an analytics activity. Each public report method turns its arguments into a small JSON
 * object and passes it, with an event id, to reportEvent. reportEvent adds the visit id, the
 * credit store fields, the replay flag and the persistent payload, then reports a RevenueEvent.
 * start opens a visit and stop ends it, so the events sent between those calls share one
 * storvisitid and the payload set by setPayloadJson. The serialization hooks keep the credit flag,
 * the visit id and the payload, and a restored instance opens a new analytics activity.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.RevenueEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.MLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to report analytic events.
 */
public class BankAnalyticsManager implements IBankAnalyticsManager
{
  private static final String TAG = "BankAnalyticsManager";
	
  private static final long serialVersionUID = 1L;

  /**
   * One generator is shared by all instances, and startVisit draws each random visit id from it.
   */
  private static SecureRandom secureRandom = new SecureRandom();

  /**
   * Formats order timestamps for the order events; the static block below makes the output UTC
   * whatever the device's default zone is.
   */
  private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
  static {
    TimeZone tz = TimeZone.getTimeZone("UTC");
    Calendar cal = Calendar.getInstance(tz);
    // setCalendar replaces the formatter's calendar, and with it the time zone that format uses.
    dateFormat.setCalendar(cal);
  }

  /**
   * When true, every event carries the fixed storid and storver fields, and start and stop report
   * IAPSHOW and IAPCLOSE.
   */
  protected boolean isCredit;
  /**
   * Copied into every event while it is non-null; startVisit sets it and stop clears it.
   */
  protected String storvisitid = null;
  protected boolean replay;

  /**
   * Opened in init or readObject; reportEvent sends nothing while it is null.
   */
  private IAnalyticsActivity analytics;

  /**
   * Merged into every event after the base fields, so its keys can override them, until stop
   * clears it.
   */
  JSONObject persistentPayload = null;

  /**
   * Defaults to credit mode, with no visit id until start or startVisit sets one.
   */
  public BankAnalyticsManager(boolean replay)
  {
    init(true, null, replay);
  }

  public BankAnalyticsManager(boolean isCredit, String storvisitid, boolean replay)
  {
    init(isCredit, storvisitid, replay);
  }

  public BankAnalyticsManager(boolean isCredit, boolean replay)
  {
    init(isCredit, null, replay);
  }

  public String getStorVisitId() {
    return storvisitid;
  }

  public boolean isReplay() {
    return replay;
  }

  /**
   * Each constructor calls init, which opens a fresh analytics activity named "BankAnalytics" and
   * starts it before any event can be reported.
   */
  protected void init(boolean isCredit, String storvisitid, boolean replay)
  {
    this.isCredit = isCredit;
    this.storvisitid = storvisitid;
    this.replay = replay;

    this.analytics = Ralnevan.getInstance().newAnalyticsActivity("BankAnalytics");
    this.analytics.onStart();
  }

  /**
   * Builds the base fields as JSON text, adds replay and merges the two payloads, then reports.
   * For example, with isCredit false and storvisitid "abc" the text is {"storvisitid":"abc"}, and
   * with both unset it is {}, an empty object. With isCredit true a leading comma is prefixed so
   * the id follows storver inside the same object.
   */
  protected void reportEvent(String eventId, JSONObject additionalPayload)
  {
    try
    {
      String storvisitidJson = "";
      if (storvisitid != null) {
        storvisitidJson = "\"storvisitid\":\"" + storvisitid + "\"";
      }

      JSONObject params;
      if (isCredit) {
        if (storvisitid != null) {
          // The comma is added only in credit mode, because otherwise the id is the first and only
          // field.
          storvisitidJson = ", " + storvisitidJson;
        }
        params = new JSONObject("{\"storid\":\"MobacoinBank\", \"storver\":1.0" + storvisitidJson + "}");
      } else {
        params = new JSONObject("{" + storvisitidJson + "}");
      }

      if (replay) {
        params.put("replay", true);
      }

      // Persistent payload goes in first and the call-specific payload second, so on a duplicate
      // key the call's value wins. Persistent {"sku":"a"} plus additional {"sku":"b"} gives "b".
      addToPayload(params, persistentPayload);
      addToPayload(params, additionalPayload);

      if (analytics != null)
      {
        analytics.report(new RevenueEvent(eventId, params));
      }
    }
    catch (IEventReporter.EventReportException e)
    {
    	// Both failure kinds are logged and swallowed, so no report method throws to its caller
    	// and the event is dropped.
    	MLog.e(TAG, "Error reporting revenue event:", e);
    }
    catch (JSONException e)
    {
    	MLog.e(TAG, "Error creating revenue event:", e);
    }
  }

  private void reportEvent(String eventId)
  {
    reportEvent(eventId, null);
  }

  /**
   * Copies each key of add into payload, replacing existing values. A null add, such as the one
   * getItemPayload returns after an error, is skipped.
   */
  private void addToPayload(JSONObject payload, JSONObject add) throws JSONException
  {
    if (add != null) {
      for (Iterator i = add.keys(); i.hasNext(); ) {
        String key = (String) i.next();
        payload.put(key, add.get(key));
      }
    }
  }

  /**
   * Writes the credit flag, the visit id and the payload as JSON text, or null, because the
   * analytics activity is not written. readObject must read these in the same order.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.writeBoolean(isCredit);
    out.writeObject(storvisitid);
    String payloadJson = persistentPayload == null ?
                         null :
                         persistentPayload.toString();
    out.writeObject(payloadJson);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // A restored instance needs its own activity; it is resumed here, not started as in init.
    analytics = Ralnevan.getInstance().newAnalyticsActivity("BankAnalytics");  // create a new analytics activity for continuing to report
    analytics.onResume();
    
    // The reads mirror writeObject's order: boolean, visit id, then payload text.
    isCredit = in.readBoolean();
    storvisitid = (String)in.readObject();
    String payloadJson = (String)in.readObject();
    try
    {
      persistentPayload = payloadJson == null ?
                          null :
                          new JSONObject(payloadJson);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      // A payload that does not parse is surfaced as an IOException, so deserialization fails
      // instead of producing a half-restored object.
      throw new IOException("Deserialization failed: " + e.getMessage());
    }
  }

  /**
   * Stores the caller's object itself; later changes to it show up in later events until stop
   * clears the field.
   */
  public void setPayloadJson(JSONObject payload) {
    persistentPayload = payload;
  }

  public void startVisit() {
    // The random 128-bit value, from 0 to 2^128−1, is written in base 36. That is at most 25
    // characters, and fewer when high digits are zero.
    storvisitid = new BigInteger(128, secureRandom).toString(36);
  }

  /**
   * Keeps an existing visit id, so calling start twice does not change the visit, and then reports
   * the show event in credit mode.
   */
  public void start()
  {
    if (storvisitid == null) {
      startVisit();
    }

    if (isCredit) {
      reportIapShow();
    }
  }

  /**
   * The close event is reported before the payload and id are cleared, so it still carries them;
   * swapping the order would send it without either.
   */
  public void stop()
  {
    if (isCredit) {
      reportIapClose();
    }

    persistentPayload = null;
    storvisitid = null;
  }

  public void reportIapShow()
  {
    reportEvent("IAPSHOW");
  }

  public void reportIapClose()
  {
    reportEvent("IAPCLOSE");
  }

  public void reportIapIntentShow()
  {
    reportEvent("IAPINTENTSHOW");
  }

  public void reportIapIntentShowFail(String err)
  {
    reportErrEvent("IAPINTENTSHOWFAIL", err);
  }

  public void reportIapIntentOk(BankCreditItem item)
  {
    reportEvent("IAPINTENTOK", getItemPayload(item));
  }

  public void reportIapShowFail(String err)
  {
    reportErrEvent("IAPSHOWFAIL", err);
  }

  /**
   * Maps the item's fields to sku, itemamt, amt and cur, with a fixed vcur. A null item logs an
   * error and gives an empty object, and a JSON error gives null; either way the event is still
   * reported with only the base fields.
   */
  private JSONObject getItemPayload(BankCreditItem item)
  {
    try
    {
      if (item == null) {
    	  MLog.e(TAG, "No item available for analytics event");
        return new JSONObject();
      }

      // Null getters become "", because org.json's put drops a key whose value is null, which
      // would leave the field out of the event.
      String sku = item.getSku() == null ? "" : item.getSku();
      String itemamt = item.getValue() == null ? "" : item.getValue();
      String amt = item.getPrice() == null ? "" : item.getPrice();
      String cur = item.getCurrency() == null ? "" : item.getCurrency();
      return new JSONObject().put("sku", sku).put("vcur", "MobaCoin")
                             .put("itemamt", itemamt).put("amt", amt).put("cur", cur);
    }
    catch (JSONException e)
    {
    	MLog.e(TAG, "Error creating JSONObject", e);
    	return null;
    }
  }

  public void reportIapInterest(BankCreditItem item)
  {
    reportEvent("IAPINTEREST",getItemPayload(item));
  }

  public void reportIapIntentCncl(BankCreditItem item)
  {
    reportEvent("IAPINTENTCNCL",getItemPayload(item));
  }

  public void reportIapSuccess(BankCreditItem item)
  {
    reportEvent("IAPSUCCESS", getItemPayload(item));
  }

  public void reportIapFail(BankCreditItem item)
  {
    reportEvent("IAPFAIL",getItemPayload(item));
  }

  public void reportBankBalanceButtonClick()
  {
    reportEvent("BANKBALANCEBUTTONCLICK");
  }

  public void reportBankRalnevanHomeBankClick()
  {
    reportEvent("BANKMOBAGEHOMEBANKCLICK");
  }

  public void reportBankNeedMobaDlgShow()
  {
    reportEvent("BANKNEEDMOBADLGSHOW");
  }

  public void reportBankNeedMobaSentToBank()
  {
    reportEvent("BANKNEEDMOBASENTTOBANK");
  }

  /**
   * orderts is formatted with the UTC dateFormat; a JSON error is logged and the event is not
   * sent.
   */
  public void reportNgIabReceived(String orderid, Date orderts)
  {
    try
    {
      reportEvent("NGIABRECEIVED", new JSONObject().put("orderid", orderid).put("orderts", dateFormat.format(orderts)));
    }
    catch (JSONException e)
    {
      MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  public void reportNgNilReceipt(String err)
  {
    reportErrEvent("NGNILRECEIPT", err);
  }

  public void reportNgNilReceipt2(String err)
  {
    reportErrEvent("NGNILRECEIPT2", err);
  }

  public void reportMobaReceivedTxn()
  {
    reportEvent("MOBARECEIVEDTXN");
  }

  public void reportMobaForwardedTxn()
  {
    reportEvent("MOBAFORWARDEDTXN");
  }

  public void reportMobaForwardedTxnOk()
  {
    reportEvent("MOBAFORWARDEDTXNOK");
  }

  public void reportMobaCreditFailed(String err)
  {
    reportErrEvent("MOBACREDITFAILED", err);
  }

  public void reportMobaRetryTxn2()
  {
    reportEvent("MOBARETRYTXN2");
  }

  public void reportMobaForwardedTxn2()
  {
    reportEvent("MOBAFORWARDEDTXN2");
  }

  public void reportMobaIap2Ok()
  {
    reportEvent("MOBAIAP2OK");
  }

  public void reportMobaIap2Failed(String err)
  {
    reportErrEvent("MOBAIAP2FAILED", err);
  }

  /**
   * Same orderid and UTC orderts fields as NGIABRECEIVED, under the valid acknowledgement event
   * id.
   */
  public void reportMobaIabAckValid(String orderid, Date orderts)
  {
    try
    {
      reportEvent("MOBAIABACKVALID", new JSONObject().put("orderid", orderid).put("orderts", dateFormat.format(orderts)));
    }
    catch (JSONException e)
    {
      MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  public void reportMobaIabAckInvalid(String orderid, Date orderts)
  {
    try
    {
      reportEvent("MOBAIABACKINVALID", new JSONObject().put("orderid", orderid).put("orderts", dateFormat.format(orderts)));
    }
    catch (JSONException e)
    {
      MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  public void reportMobaNilReceipt(String err)
  {
    reportErrEvent("MOBANILRECEIPT", err);
  }

  public void reportMobaNilReceipt2(String err)
  {
    reportErrEvent("MOBANILRECEIPT2", err);
  }

  public void reportMobaNilReceipt3(String err)
  {
    reportErrEvent("MOBANILRECEIPT3", err);
  }

  /**
   * Arguments are passed through unchanged; any null one leaves its key out of the payload,
   * because put drops null values.
   */
  public void reportMobaIapIntentOk(String pymntmd, String sku, String vcur, String itemamt)
  {
    try
    {
      reportEvent("MOBAIAPINTENTOK", new JSONObject().put("pymntmd", pymntmd).put("sku", sku).put("vcur", vcur).put("itemamt", itemamt));
    }
    catch (JSONException e)
    {
    	MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  public void reportMobaIapIntentCncl(String pymntmd, String sku, String vcur, String itemamt)
  {
    try
    {
      reportEvent("MOBAIAPINTENTCNCL", new JSONObject().put("pymntmd", pymntmd).put("sku", sku).put("vcur", vcur).put("itemamt", itemamt));
    }
    catch (JSONException e)
    {
    	MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  public void reportOpenTransactionOk(String transactionId, String sku)
  {
    reportTransactionIdSkuEvent("OPENTRANSACTIONOK", transactionId, sku);
  }

  public void reportAuthorizeTransactionOk(String transactionId, String sku)
  {
    reportTransactionIdSkuEvent("AUTHORIZETRANSACTIONOK", transactionId, sku);
  }

  public void reportCancelTransactionOk(String transactionId, String sku)
  {
    reportTransactionIdSkuEvent("CANCELTRANSACTIONOK", transactionId, sku);
  }

  public void reportCloseTransactionOk(String transactionId, String sku)
  {
    reportTransactionIdSkuEvent("CLOSETRANSACTIONOK", transactionId, sku);
  }

  public void reportContinueTransactionOk(String transactionId, String sku)
  {
    reportTransactionIdSkuEvent("CONTINUETRANSACTIONOK", transactionId, sku);
  }

  /**
   * A null or empty transactionId picks the variant that leaves the transactionId key out; both
   * variants send the same event id with sku and comment.
   */
  public void reportCreateTransactionLocked(String transactionId, BillingItem item, String comment)
  {
    if (transactionId != null && transactionId.length() > 0) {
      reportTransactionIdLockedEvent("CREATETRANSACTIONLOCKED", transactionId, item, comment);
    } else {
      // no transactionId available, report without it
      reportTransactionLockedEvent("CREATETRANSACTIONLOCKED", item, comment);
    }
  }

  public void reportCreateTransactionOk(String transactionId, String sku)
  {
    reportTransactionIdSkuEvent("CREATETRANSACTIONOK", transactionId, sku);
  }

  public void reportOpenTransactionFail(String transactionId, String sku, String err)
  {
    reportTransactionIdSkuErrEvent("OPENTRANSACTIONFAIL", transactionId, sku, err);
  }

  public void reportAuthorizeTransactionFail(String transactionId, String sku, String err)
  {
    reportTransactionIdSkuErrEvent("AUTHORIZETRANSACTIONFAIL", transactionId, sku, err);
  }

  public void reportCancelTransactionFail(String transactionId, String sku, String err)
  {
    reportTransactionIdSkuErrEvent("CANCELTRANSACTIONFAIL", transactionId, sku, err);
  }

  public void reportCloseTransactionFail(String transactionId, String sku, String err)
  {
    reportTransactionIdSkuErrEvent("CLOSETRANSACTIONFAIL", transactionId, sku, err);
  }

  public void reportContinueTransactionLocked(String transactionId)
  {
    reportTransactionIdEvent("CONTINUETRANSACTIONLOCKED", transactionId);
  }

  public void reportContinueTransactionFail(String transactionId, String sku, String err)
  {
    reportTransactionIdSkuErrEvent("CONTINUETRANSACTIONFAIL", transactionId, sku, err);
  }

  public void reportCreateTransactionFail(String transactionId, String sku, String err)
  {
    reportTransactionIdSkuErrEvent("CREATETRANSACTIONFAIL", transactionId, sku, err);
  }

  public void reportContinueTransactionCancel(String transactionId, String sku)
  {
    reportTransactionIdSkuEvent("CONTINUETRANSACTIONCANCEL", transactionId, sku);
  }

  public void reportCreateTransactionCancel(String transactionId, String sku)
  {
    reportTransactionIdSkuEvent("CREATETRANSACTIONCANCEL", transactionId, sku);
  }

  public void reportIapPurchState(String msg, String state, String payload)
  {
    reportMsgStatePayloadEvent("IAPPURCHSTATE", msg, state, payload);
  }

  public void reportIapPurchStateBlgSvc(String msg)
  {
    reportMsgEvent("IAPPURCHSTATEBLGSVC", msg);
  }

  public void reportIapPurchStateRspHndlrOk(String msg)
  {
    reportMsgEvent("IAPPURCHSTATERSPHNDLROK", msg);
  }

  public void reportIapPurchStateRspHndlrFail(String err)
  {
    reportErrEvent("IAPPURCHSTATERSPHNDLRFAIL", err);
  }

  public void reportIapNotify(String notifyId)
  {
    reportKeyValEvent("IAPNOTIFY", "notifyId", notifyId);
  }

  public void reportIapNotifyBlgSvc(String msg)
  {
    reportMsgEvent("IAPNOTIFYBLGSVC", msg);
  }

  /**
   * Both numbers are stored as JSON numbers, not strings, unlike the string ids in most other
   * events.
   */
  public void reportIapRespCode(long requestId, int responseCodeIndex)
  {
    try
    {
      reportEvent("IAPRESPCODE", new JSONObject().put("requestId", requestId).put("responseCodeIndex", responseCodeIndex));
    }
    catch (JSONException e)
    {
    	MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  public void reportIapRespCodeBlgSvc()
  {
    reportEvent("IAPRESPCODEBLGSVC");
  }

  public void reportIapRespCodeRspHndlrOk()
  {
    reportEvent("IAPRESPCODERSPHNDLROK");
  }

  public void reportIapRespCodeRspHndlrFail(String err)
  {
    reportErrEvent("IAPRESPCODERSPHNDLRFAIL", err);
  }

  public void reportIapCheckBlg()
  {
    reportEvent("IAPCHECKBLG");
  }

  public void reportIapCheckBlgRspHndlrOk()
  {
    reportEvent("IAPCHECKBLGRSPHNDLROK");
  }

  public void reportIapCheckBlgRspHndlrFail(String err)
  {
    reportErrEvent("IAPCHECKBLGRSPHNDLRFAIL", err);
  }

  public void reportIapReqPurch(String productId)
  {
    reportKeyValEvent("IAPREQPURCH", "productId", productId);
  }

  public void reportIapReqPurchGooglFail(String err)
  {
    reportErrEvent("IAPREQPURCHGOOGLFAIL", err);
  }

  public void reportIapReqPurchRspHndlrOk()
  {
    reportEvent("IAPREQPURCHRSPHNDLROK");
  }

  public void reportIapReqPurchRspHndlrFail(String err)
  {
    reportErrEvent("IAPREQPURCHRSPHNDLRFAIL", err);
  }

  public void reportIapReqPurchAnd2PostOk()
  {
    reportEvent("IAPREQPURCHAND2POSTOK");
  }

  public void reportIapReqPurchAnd2PostFail(String err)
  {
    reportErrEvent("IAPREQPURCHAND2POSTFAIL", err);
  }

  public void reportIapReqPurchAnd2PreOk()
  {
    reportEvent("IAPREQPURCHAND2PREOK");
  }

  public void reportIapReqPurchAnd2PreFail(String err)
  {
    reportErrEvent("IAPREQPURCHAND2PREFAIL", err);
  }

  public void reportIapReqPurchGooglOk(long requestId)
  {
    reportRequestIdEvent("IAPREQPURCHGOOGLOK", requestId);
  }

  public void reportIapConfReq(long requestId)
  {
    reportRequestIdEvent("IAPCONFREQ", requestId);
  }

  public void reportIapPurchInfo(long requestId)
  {
    reportRequestIdEvent("IAPPURCHINFO", requestId);
  }

  public void reportIapRestoreTrans(long requestId)
  {
    reportRequestIdEvent("IAPRESTORETRANS", requestId);
  }

  /**
   * Helper for the many failure events: the message goes under "err", and a null err leaves that
   * key out.
   */
  private void reportErrEvent(String event, String err)
  {
    try
    {
      reportEvent(event, new JSONObject().put("err", err));
    }
    catch (JSONException e)
    {
    	MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  private void reportMsgEvent(String event, String msg)
  {
    try
    {
      reportEvent(event, new JSONObject().put("msg", msg));
    }
    catch (JSONException e)
    {
    	MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  /**
   * Sends msg, state and payload as three plain string fields; payload is not parsed here, unlike
   * in the consume events.
   */
  private void reportMsgStatePayloadEvent(String event, String msg, String state, String payload)
  {
    try
    {
      reportEvent(event, new JSONObject().put("msg", msg).put("state", state).put("payload", payload));
    }
    catch (JSONException e)
    {
    	MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  /**
   * Shared by the request-id events; requestId is stored as a JSON number.
   */
  private void reportRequestIdEvent(String event, long requestId)
  {
    try
    {
      reportEvent(event, new JSONObject().put("requestId", requestId));
    }
    catch (JSONException e)
    {
    	MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  private void reportTransactionIdEvent(String event, String transactionId)
  {
    try
    {
      reportEvent(event, new JSONObject().put("transactionId", transactionId));
    }
    catch (JSONException e)
    {
    	MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  private void reportTransactionIdSkuEvent(String event, String transactionId, String sku)
  {
    try
    {
      reportEvent(event, new JSONObject().put("transactionId", transactionId).put("sku", sku));
    }
    catch (JSONException e)
    {
    	MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  /**
   * The key is chosen by the caller, for example "notifyId" or "productId", so this single helper
   * serves several events.
   */
  private void reportKeyValEvent(String event, String key, String val)
  {
    try
    {
      reportEvent(event, new JSONObject().put(key, val));
    }
    catch (JSONException e)
    {
    	MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  /**
   * Key order in the object does not matter to the payload; err and sku are simply added after
   * transactionId.
   */
  private void reportTransactionIdSkuErrEvent(String event, String transactionId, String sku, String err)
  {
    try
    {
      reportEvent(event, new JSONObject().put("transactionId", transactionId).put("err", err).put("sku", sku));
    }
    catch (JSONException e)
    {
    	MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  /**
   * Returns "" for a null item or a null ItemData, and otherwise the item's id, which put drops if
   * it is null.
   */
  private String skuForBillingItem(BillingItem billingItem)
  {
    String sku;
    if (billingItem == null) {
      sku = "";
    } else {
      ItemData itemData = billingItem.getItem();
      sku = itemData == null ? "" : itemData.getId();
    }
    return sku;
  }

  private void reportTransactionIdLockedEvent(String event, String transactionId, BillingItem item, String comment)
  {
    try
    {
      reportEvent(event, new JSONObject().put("transactionId", transactionId).put("sku", skuForBillingItem(item)).put("comment", comment));
    }
    catch (JSONException e)
    {
    	MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  private void reportTransactionLockedEvent(String event, BillingItem item, String comment)
  {
    try
    {
      reportEvent(event, new JSONObject().put("sku", skuForBillingItem(item)).put("comment", comment));
    }
    catch (JSONException e)
    {
    	MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  /**
   * payload is JSON whose "developerPayload" field is itself JSON text; its object "i" supplies
   * "d" as amt and "s" as sku. For {"developerPayload":"{\"i\":{\"d\":\"5\",\"s\":\"x\"}}"} the
   * event gets amt "5" and sku "x". A missing key or unparsable text raises JSONException, so the
   * event is only logged.
   */
  public void reportIabConsumeStart(String payload)
  {
    try
    {
      JSONObject jpayload = new JSONObject(payload);
      JSONObject info = new JSONObject(jpayload.getString("developerPayload")).getJSONObject("i");
      JSONObject finalPayload = new JSONObject().put("amt", info.getString("d")).put("sku", info.getString("s"));

      reportEvent("IABCONSUMESTART", finalPayload);
    }
    catch (JSONException e)
    {
      MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  /**
   * Parses the payload the same way as reportIabConsumeStart, so a missing field or bad text
   * likewise drops the event.
   */
  public void reportIabConsumeSuccess(String payload)
  {
    try
    {
      JSONObject jpayload = new JSONObject(payload);
      JSONObject info = new JSONObject(jpayload.getString("developerPayload")).getJSONObject("i");
      JSONObject finalPayload = new JSONObject().put("amt", info.getString("d")).put("sku", info.getString("s"));

      reportEvent("IABCONSUMESUCCESS", finalPayload);
    }
    catch (JSONException e)
    {
      MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  /**
   * Same parsing as the start and success variants, reported under the failure event id.
   */
  public void reportIabConsumeFail(String payload)
  {
    try
    {
      JSONObject jpayload = new JSONObject(payload);
      JSONObject info = new JSONObject(jpayload.getString("developerPayload")).getJSONObject("i");
      JSONObject finalPayload = new JSONObject().put("amt", info.getString("d")).put("sku", info.getString("s"));

      reportEvent("IABCONSUMEFAIL", finalPayload);
    }
    catch (JSONException e)
    {
      MLog.e(TAG, "Error creating JSONObject", e);
    }
  }

  /**
   * Receipt events carry only the base fields: visit id, credit store fields, replay flag and
   * persistent payload.
   */
  public void reportReceiptSent()
  {
    reportEvent("RECEIPTSENT");
  }

  public void reportReceiptReceived()
  {
    reportEvent("RECEIPTRECEIVED");
  }

}
