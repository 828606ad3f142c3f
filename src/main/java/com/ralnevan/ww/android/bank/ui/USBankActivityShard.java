/*
 * Shows an in-app purchase bank as a full-screen dialog over a host activity, listing credit items
 * in a grid and running purchases through a credit purchase coordinator. jumpstart posts
 * onCreatePostOptionalNetworkCheck to the UI thread. That method shows the dialog, takes the
 * inventory, coordinator and analytics from the intent extras or builds defaults, binds billing,
 * then loads the balance and the items before laying out the grid. Local broadcasts carry balance
 * updates, dismiss and retry requests, and the final result tagged with a per-instance response
 * id. The fields uiDialog, billingItems and errorMsg are shared between the asynchronous callbacks
 * and layoutGrid.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevan.global.android.DialogInstance;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.BankAnalyticsManagerFactory;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.CreditInventory;
import com.ralnevan.global.android.bank.CreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank.ICreditInventory;
import com.ralnevan.global.android.bank.ICreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.iab.IInAppBillingServiceFactory;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.network.SupportUrlBuilder;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.ui.RalnevanActivityLifeCycleListener;
import com.ralnevan.global.android.util.MBAlertDialog;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.bank.iab.IabResult;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.util.MBToast;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The host activity forwards configuration changes, activity results and lifecycle events through
 * this listener. Activity results are passed on to the purchase coordinator.
 */
public class USBankActivityShard extends RalnevanActivityLifeCycleListener {
	private static final String TAG = "WWBankActivityShard";

	/**
	 * An empty string means no error. layoutGrid shows this text only when billingItems is still
	 * null and the text is non-empty.
	 */
	String errorMsg = "";

    /**
     * Action of a local broadcast that asks for a retry. The BankCreditItem to retry travels as a
     * serializable extra under WW_BANK_RETRY_ITEM.
     */
    public static final String WW_BANK_RETRY_ACTION = "WWBankRetry";
    public static final String WW_BANK_RETRY_ITEM = "WWBankRetryItem";

	/**
	 * Created at the start of onCreatePostOptionalNetworkCheck. findViewById and the dismiss paths
	 * use it, so it must exist before any of them runs.
	 */
	protected Dialog uiDialog;
	
	private Intent intent;

	/**
	 * Shown while inventory items load and set back to null by dismissProgressDialog, so a second
	 * dismiss does nothing.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Stays null until the inventory reports success. layoutGrid treats null as not loaded yet.
	 */
	protected ArrayList<BankCreditItem> billingItems;
	/**
	 * layoutGrid sets this to 3 in landscape and 2 in portrait before it builds the rows that use
	 * it.
	 */
	private int numColumns;
	private ICreditPurchaseCoordinator creditPurchaseCoordinator;
	private ICreditInventory inventory;
	private IBankAnalyticsManager analytics;

	/**
	 * Set inside registerForBalanceChangeBroadcasts, so the balance receiver is registered at most
	 * once per instance.
	 */
	private boolean registeredReceiver = false;
	private IUSBankActivityCallback callback;
    private Activity activity;
    /**
     * A random UUID for each instance. It is sent with every Result broadcast and matched against
     * the responseId of ShardResultReceived replies.
     */
    private String mShardResponseId = null;

	/**
	 * Action of a local broadcast that closes the bank dialog, which in turn runs the dismiss
	 * cleanup.
	 */
	public static final String WW_BANK_DISMISS_ACTION = "WWBankDismissDialog";

	/**
	 * onFinish is called after cleanup, both when the dialog is dismissed and when the
	 * network-unavailable exit runs.
	 */
	public interface IUSBankActivityCallback
	{
		void onFinish();
	}
	/**
	 * Only stores its arguments and creates the response id. Nothing is shown until jumpstart is
	 * called.
	 */
	public USBankActivityShard(Activity activity, Intent intent, IUSBankActivityCallback callback)
	{
		this.intent = intent;
		this.callback = callback;
        this.activity = activity;
        this.mShardResponseId = UUID.randomUUID().toString();
	}
    
    private String getString(int resId)
    {
        return activity.getString(resId);
    }
    
    /**
     * Searches the bank dialog's content view, not the activity's, so every view id here comes
     * from the ralnevan_bank layout.
     */
    private View findViewById(int resId)
    {
        return uiDialog.findViewById(resId);
    }

	/**
	 * Posts the setup to the UI thread and skips it if the activity is already finishing, so no
	 * dialog is attached to a dying window.
	 */
	public void jumpstart()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				if(! activity.isFinishing())
				{
					onCreatePostOptionalNetworkCheck(null,activity);
				}
			}
		});
	}

	/**
	 * Shows the dialog first so the views looked up below exist. It then resolves its
	 * collaborators, binds billing and starts the balance and item requests. Both the item
	 * callbacks and the trailing call here re-run requestLayoutGrid.
	 */
	public void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState,final Activity activity)
	{
		uiDialog = createDialog();

		uiDialog.show();


		TextView topBar = (TextView) findViewById(RalnevanResource.getResourceId("topBarText"));
		// Re-parses the text from the layout as HTML, so markup in the string resource renders as
		// styled text.
		topBar.setText(Html.fromHtml((String) topBar.getText()));
		TextView supportText = (TextView) findViewById(RalnevanResource.getResourceId("customerSupportLink"));
		supportText.setText(Html.fromHtml((String) supportText.getText()));
		// Tapping the support link opens the URL from SupportUrlBuilder in an outside viewer
		// through ACTION_VIEW.
		supportText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
				{
					Uri uri = SupportUrlBuilder.buildUrl();
					activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			});

			// All four collaborators are optional intent extras. Each missing one falls back to a
			// default below.
			inventory = (ICreditInventory) intent.getSerializableExtra("inventory");

			creditPurchaseCoordinator = (ICreditPurchaseCoordinator) intent.getSerializableExtra("creditPurchaseCoordinator");

			analytics = (IBankAnalyticsManager) intent.getSerializableExtra("analytics");
            
        IInAppBillingServiceFactory factory = (IInAppBillingServiceFactory)intent.getSerializableExtra("factory");
			if (analytics == null) {
				analytics = BankAnalyticsManagerFactory.getDefaultFactory().newManager(true, false);
			}
			// Started before any report call, including the failure report in the inventory
			// callback.
			analytics.start();

			if(creditPurchaseCoordinator==null)
			{
				MLog.d(TAG, "Intent does not contain ICreditPurchaseCoordinator instance 'creditPurchaseCoordinator' - using the standard CreditPurchaseCoordinator");
				// The default coordinator receives the factory extra, which may be null.
				creditPurchaseCoordinator = new CreditPurchaseCoordinator(activity, analytics,factory);
			}
			if(inventory==null)
			{
				MLog.d(TAG, "Intent does not contain ICreditInventory instance 'inventory' - using the standard CreditInventory");
				inventory = new CreditInventory();
			}

        // Binding uses the factory when one was supplied; otherwise the coordinator's own default
        // binding is used.
        if (factory == null)
        {
				creditPurchaseCoordinator.bindToBillingService();
        }
        else
        {
            creditPurchaseCoordinator.bindToBillingService(factory);
        }
			// Get the current player balance

			updateBalance();


			if(!registeredReceiver)
			{
				registerForBalanceChangeBroadcasts();
			}

			// Unlike the balance receiver, this registration has no guard and runs on every call
			// of this method.
			registerForBankDialogDismissBroadcasts();


			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(activity.getString(RalnevanResource.getResourceString("ralnevan_getting_items")));
			progressDialog.setMessage(activity.getString(RalnevanResource.getResourceString("ralnevan_please_wait")));
			// The user cannot cancel this dialog. Only the two inventory callbacks close it,
			// through dismissProgressDialog.
			progressDialog.setCancelable(false);
			progressDialog.show();

			// On error, the description is saved so layoutGrid can show it, and the failure is
			// reported. On success, the items are cached and errorMsg is cleared. Both paths lay
			// out the grid again.
			inventory.getItems(analytics,new ICreditPurchaseCoordinator.OnGetCreditItemsComplete()
			{

				@Override
				public void onError(com.ralnevan.global.android.lang.Error error)
				{
					dismissProgressDialog();

					MBToast.makeText(activity, activity.getString(RalnevanResource.getResourceString("ralnevan_bank_get_item_fail")) + ": "
						+ error.getLocalizedDescription()).show();
						errorMsg = error.getDescription();
						analytics.reportIapShowFail("Couldn't get inventory items: " + error.getMessage());
					requestLayoutGrid();
				}

				@Override
				public void onSuccess(ArrayList<BankCreditItem> items)
				{
					dismissProgressDialog();

					billingItems = items;
					errorMsg = "";
							requestLayoutGrid();
				}

			});



		// This first pass runs before items arrive, so it draws an empty grid. The callbacks above
		// redraw it once items or an error are in.
		requestLayoutGrid();
		checkBillingSupported();
	}

	/**
	 * Asks the coordinator whether billing works. On failure it shows a Retry/Cancel dialog. Retry
	 * restarts the billing helper and re-checks with this same callback, so failures can repeat
	 * until a check succeeds or the user cancels.
	 */
	private void checkBillingSupported() {
		creditPurchaseCoordinator.checkBillingSupported(new ICreditPurchaseCoordinator.ICheckBillingSupported() {
			@Override
			public void onComplete(final IabResult iabHelperResponse) {
				if (iabHelperResponse.isSuccess()) {
					MLog.i("WWBankActivityShard", "Billing support OK");
				} else {
					MLog.i("WWBankActivityShard", "Billing support Error");
					String msg;
					// Response code 3 selects the market-upgrade message. Every other failing code
					// gets the generic message.
					if (iabHelperResponse.getResponse() == 3) {
						MLog.i("WWBankActivityShard", "Billing support Error: Unavailable");
						msg = getString(RalnevanResource.getResourceString("ralnevan_billing_unavailable_upgrade_market"));
					} else {
						MLog.i("WWBankActivityShard", "Billing support Error: Other");
						msg = getString(RalnevanResource.getResourceString("ralnevan_billing_unavailable_other_error"));
					}
					// Keeps a reference to this callback so the Retry handler can pass the same
					// object back to checkBillingSupported.
					final ICreditPurchaseCoordinator.ICheckBillingSupported o = this;
					final MBAlertDialog dlg = DialogInstance.getProvider().createTwoButtonsDialog(activity, getString(RalnevanResource.getResourceString("ralnevan_billing_unavailable_title")),
							msg,
							getString(RalnevanResource.getResourceString("ralnevan_retry")),
							getString(RalnevanResource.getResourceString("ralnevan_cancel")),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, int which) {
									activity.runOnUiThread(new Runnable() {
										public void run() {
											if (dialog != null) {
												dialog.dismiss();
											}
										}
									});
									// The restart and the re-check run right away in the click
									// handler; they do not wait for the posted dismiss.
									creditPurchaseCoordinator.restartIabHelper();
									creditPurchaseCoordinator.checkBillingSupported(o);
								}
							},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, int which) {
									activity.runOnUiThread(new Runnable() {
										public void run() {
											if (dialog != null) {
												dialog.dismiss();
											}
											// Dismissing the bank dialog fires its
											// OnDismissListener, which broadcasts DISMISS, unbinds
											// billing and calls onFinish.
											uiDialog.dismiss();
										}
									});

								}
							});

					// Showing is posted to the UI thread so it works whichever thread delivers
					// onComplete.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dlg.show();
						}
					});
				}
			}
		});
	}

	/**
	 * Performs the same cleanup as the dismiss listener but broadcasts ERROR. It expects analytics
	 * and the coordinator to be set already, which onCreatePostOptionalNetworkCheck does.
	 */
	@Override
	public void broadcastAndExitNetworkUnavailable(Activity activity)
	{
		analytics.stop();
        broadcastResult(USFriendPickerActivity.ResultType.ERROR);
		creditPurchaseCoordinator.unbindFromBillingService();
		dismissProgressDialog();
		if (callback != null) {
			callback.onFinish();
		}
	}

	private Dialog createDialog() {
        // Uses the transparent theme with the ralnevan_bank layout, stretched to fill the window
        // below.
        Dialog dialog = new Dialog(activity, RalnevanResource.getResourceStyle("Ralnevan.Theme.Transparent"));
        dialog.setOwnerActivity(activity);
        // A touch outside dismisses the dialog, so it goes through the same dismiss listener as
        // every other close.
        dialog.setCanceledOnTouchOutside(true);

        // Every dismissal, whether from a button, a broadcast or a touch outside, runs this
        // cleanup once and reports DISMISS with this instance's response id.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                analytics.stop();
                broadcastResult(USFriendPickerActivity.ResultType.DISMISS);
                creditPurchaseCoordinator.unbindFromBillingService();
        		dismissProgressDialog();
        		if (callback != null) {
        			callback.onFinish();
        		}
            }
        });

        // The no-title feature is requested before setContentView, since a window feature has to
        // be set before content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(RalnevanResource.getResourceLayout("ralnevan_bank"));

        dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		return dialog;
	}

	private void registerForBalanceChangeBroadcasts()
	{
		registeredReceiver = true;
		IntentFilter balanceFilter = new IntentFilter();
		balanceFilter.addAction("BalanceMightBeUpdated");

		BroadcastReceiver balanceChangedReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// A missing extra defaults to -1, which shows "-". For example, 250 shows "250",
				// and 0 still shows "0".
				int balance = intent.getIntExtra("balance", -1);

				TextView balanceText = (TextView) findViewById(RalnevanResource.getResourceId("balanceAmtLabel"));
				balanceText.setText(balance > -1 ? "" + balance : "-");
			}
		};

		LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).registerReceiver(balanceChangedReceiver, balanceFilter);
	}

	/**
	 * One receiver handles both actions. A dismiss closes uiDialog, and a retry reads the item
	 * from the extras, which must be present.
	 */
	private void registerForBankDialogDismissBroadcasts()
	{

		IntentFilter dismissFilter = new IntentFilter();
		dismissFilter.addAction(WW_BANK_DISMISS_ACTION);
		dismissFilter.addAction(WW_BANK_RETRY_ACTION);

		BroadcastReceiver actionReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if(WW_BANK_DISMISS_ACTION.equals(intent.getAction()))
				{
					uiDialog.dismiss();
				}
                else if (WW_BANK_RETRY_ACTION.equals(intent.getAction()))
                {
                    BankCreditItem bankItem = (BankCreditItem) intent.getExtras().getSerializable(WW_BANK_RETRY_ITEM);
                    createOnClickForItem(bankItem);
                }
			}
		};

		LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).registerReceiver(actionReceiver, dismissFilter);
	}

	/**
	 * Orientation changes change the column count and the button art, so the grid is rebuilt.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-layout the grid on orientation change
		requestLayoutGrid();
	}

	/**
	 * Safe to call more than once: it checks for null and for isShowing, then clears the field.
	 */
	void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 * These lifecycle overrides only log and delegate to the listener base class.
	 */
	public void onStop() {
		MLog.i(TAG, "onStop");
		super.onStop();
	}

	public void onDestroy() {
		MLog.i(TAG, "onDestroy");
		super.onDestroy();
	}

	public void onStart() {
		MLog.i(TAG, "onStart");
		super.onStart();
	}

	public void onRestart() {
		MLog.i(TAG, "onRestart");
		super.onRestart();
	}

	/**
	 * Schedules layoutGrid() on the item container via post()
	 */
	private void requestLayoutGrid() {
		// Skipped while the activity is finishing. View.post runs layoutGrid later on the UI
		// thread, so callbacks arriving on any thread can ask for a layout.
		if (!activity.isFinishing()) {
			LinearLayout v = (LinearLayout) findViewById(RalnevanResource.getResourceId("moneyItems"));
			v.post(new Runnable() {
				public void run() {
					layoutGrid();
				}
			});
		}
	}

	// Lays out the items on the bank from the cached billingItems,
	// Laying out items depending on the orientation
	// Creating rows on this linearlayout
	private void layoutGrid() {
		// The display size feeds the padding below. For example, height 1280 with top and bottom
		// margins of 100 gives a bottom padding of (1280-200)*0.125 = 135, plus 10. Width 720 with
		// side margins of 20 gives (720-40)*0.01 = 6.8, cut to 6 on each side.
		Display display = ((WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();

		Boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		MLog.d(TAG, "Device orientation: " + activity.getResources().getConfiguration().orientation);
		LinearLayout balanceArea = (LinearLayout) findViewById(RalnevanResource.getResourceId("balanceArea"));
		LinearLayout customerSupportLayout = (LinearLayout) findViewById(RalnevanResource.getResourceId("balanceAreaRow2"));
		if (landscape) {
			// Set the two horizontal layouts in balance area to horizontal
			// layering
			balanceArea.setOrientation(LinearLayout.HORIZONTAL);
			// Let the customer support row wrap its content
			customerSupportLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// Landscape puts the balance rows side by side and uses 3 columns.
			numColumns = 3;
		} else {
			// Set the two horizontal layouts in balance area vertical layering
			balanceArea.setOrientation(LinearLayout.VERTICAL);
			// Let the customer support row fill the width
			customerSupportLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			// Portrait stacks the balance rows and uses 2 columns.
			numColumns = 2;
		}

		ImageView lotsOCoins = (ImageView) findViewById(RalnevanResource.getResourceId("lotsOCoins"));
		// The drawable name depends on orientation: landscape gives "ralnevan_bank_lotsocoins" and
		// portrait gives "ralnevan_bank_p_lotsocoins".
		lotsOCoins.setImageResource(RalnevanResource.getResourceDrawable("ralnevan_bank_" + (landscape ? "" : "p_") + "lotsocoins"));
		// Get the layout for new items
		LinearLayout v = (LinearLayout) findViewById(RalnevanResource.getResourceId("moneyItems"));
		// Grid relative padding based on relative size:
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

		// Bottom percentage padding calculated 
		int paddingbottom = (int) ((display.getHeight() - params.topMargin - params.bottomMargin) * 0.125);
		// Side padding calculated 
		int paddingleftright = (int) ((display.getWidth() - params.leftMargin - params.rightMargin) * 0.01);
		// Apply padding; left and right are equal
		v.setPadding(paddingleftright, landscape ? 20 : 40, paddingleftright, paddingbottom + 10);
		// Clear the layout
		v.removeAllViews();

		// Populate rows based on number of columns depending on orientation
		if (billingItems == null) {
			// Before items have loaded, the container stays empty unless an error description was
			// saved, in which case a centered text view shows it.
			if(errorMsg != null && errorMsg.compareTo("") != 0)
			{
				TextView view = new TextView(activity);
				LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				view.setLayoutParams(tparams);
				view.setGravity(Gravity.CENTER);
				view.setText("Error: " + errorMsg);
				view.setPadding(7, 7, 7, 7);
				v.addView(view);
			}
		} else {
			MLog.d(TAG, "Laying out bank grid with " + billingItems.size() + " items");
			// The grid always has six cells: 6/3 = 2 rows in landscape and 6/2 = 3 rows in
			// portrait. Items past index 5 are not drawn. With 4 items in portrait, the rows hold
			// (0,1), (2,3) and two placeholders.
			for (int rownum = 0; rownum < (6 / numColumns); rownum++) {
				MLog.d(TAG, "Creating row: " + rownum);

				LinearLayout row = new LinearLayout(activity);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
				for (int i = 0; i < numColumns; i++) {
					// Row-major index. For example, rownum 1 with numColumns 3 and i 2 gives idx
					// 5, the last cell.
					int idx = rownum * numColumns + i;
					if (idx < billingItems.size()) {
						MLog.d(TAG, "Adding item at index " + idx + "!");

						// We have an item, render it
						USBankItemButton button = new USBankItemButton(activity);
						button.priceView.setText(billingItems.get(idx).getPrice());
						button.currencyView.setText(billingItems.get(idx).getValue());

						// Button art is picked by position, not by item, e.g. idx 0 in portrait
						// gives "ralnevan_bank_p_moneybtn_1". The drawable set therefore has to hold
						// six images per orientation, and the prefix follows numColumns, which is
						// set above from the orientation.
						String ralnevan_bank_buttonimage = "ralnevan_bank_" + (numColumns == 2 ? "p_" : "") + "moneybtn_" + (idx + 1);
						RelativeLayout actualButton = (RelativeLayout) button.findViewById(RalnevanResource.getResourceId("bankButton"));
						actualButton.setBackgroundResource(RalnevanResource.getResourceDrawable(ralnevan_bank_buttonimage));
						LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, .5f);
						buttonparams.setMargins(7, 7, 7, 7);
						button.setLayoutParams(buttonparams);
						MLog.d(TAG, "Item details: Price: " + billingItems.get(idx).getPrice() + " Value: " + billingItems.get(idx).getValue() + " Image: " + ralnevan_bank_buttonimage);
						button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, .5f));

						button.setPadding(7, 7, 7, 7);

						// Each button gets its own listener bound to that item, which reports
						// interest and starts the purchase.
						button.setOnClickListener(createOnClickForItem(billingItems.get(idx)));
						row.addView(button);
					} else {
						// No item for this cell; add an empty placeholder
						LinearLayout button = new LinearLayout(activity);

						// The placeholder has the same 0.5 weight as a real button, so columns
						// keep equal widths when a row is short.
						button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, .5f));
						row.addView(button);
					}
				}
				MLog.d(TAG, "Row done: children: " + row.getChildCount() + " orientation: " + row.getOrientation());
				row.requestLayout();
				// Add the row to the layout
				v.addView(row);
			}
			// Re-applies the full-window size after the content has changed.
			uiDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Fetches the balance asynchronously and writes it to the same label that the balance
	 * broadcast receiver updates. An error shows "-".
	 */
	private void updateBalance() {
      Balance.get(analytics, new Balance.OnGetBalanceComplete()
      {
         public void onError(com.ralnevan.global.android.lang.Error ralnevanError)
         {
            MLog.d(TAG, "GetBalance error: " + ralnevanError.toString());
            TextView balanceText = (TextView) findViewById(RalnevanResource.getResourceId("balanceAmtLabel"));
			balanceText.setText("-");
         }

         public void onSuccess(int credits, String currencyName, String currencyIconURL)
         {
            MLog.d(TAG, "GetBalance success");
            TextView balanceText = (TextView) findViewById(RalnevanResource.getResourceId("balanceAmtLabel"));
            balanceText.setText(String.valueOf(credits));
         }

      });
	}

	/**
	 * Passes results on to the purchase coordinator so it can finish a purchase flow it started.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		creditPurchaseCoordinator.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called from layoutGrid for each item button. On success it shows a dialog that depends on
	 * the user's grade, then refreshes the balance. Cancellation shows a notice and leaves the
	 * bank open.
	 */
	protected android.view.View.OnClickListener createOnClickForItem(final BankCreditItem item) {
		final Activity context = activity;
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				analytics.reportIapInterest(item);
				creditPurchaseCoordinator.purchaseItem(context, item, new ICreditPurchaseCoordinator.OnPurchaseComplete() {
					@Override
					public void onError(com.ralnevan.global.android.lang.Error error) {
						// Purchase errors are not reported here
					}

					@Override
					public void onSuccess() {
						analytics.reportIapSuccess(item);
						// Dialogs are shown only while the activity is alive. The balance refresh
						// below sits inside this same check.
						if (!activity.isFinishing()) {
							String title = getString(RalnevanResource.getResourceString("ralnevan_bank_purchase_success_title"));
							String message = "";
							MBUUser user = (MBUUser) RalnevanImpl.__private.getSession().getUser();
							// Users below the registered grade get Play Game and Sign Up choices.
							// Everyone else gets Back to Game and Dismiss, where Dismiss has no
							// listener.
							if (user.getGrade() < User.__private.GRADE_REGISTERED_USER) {
								message = getString(RalnevanResource.getResourceString("ralnevan_bank_purchase_success_tier1"));
								String yesText = getString(RalnevanResource.getResourceString("ralnevan_play_game"));
								String noText = getString(RalnevanResource.getResourceString("ralnevan_sign_up"));
								// Show Sign Up dialog
								DialogInstance.getProvider().showTwoButtonsDialog(context, title, message, yesText, noText, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, int which) {
										activity.runOnUiThread(new Runnable() {
											public void run() {
												if (dialog != null) {
													dialog.dismiss();
												}
												uiDialog.dismiss();
											}
										});
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, int which) {
										activity.runOnUiThread(new Runnable() {
											public void run() {

                                                // The one-shot receiver is registered before
                                                // uiDialog.dismiss() sends the Result broadcast with
                                                // mShardResponseId, so the host's
                                                // ShardResultReceived reply for that id can be
                                                // caught. The user upgrade starts only then.
                                                doOnBankShardResultReceived(new IDoOnBankShardResultReceivedCallback()
                                                {
                                                    @Override
                                                    public void onReceived()
                                                    {
                                                        com.ralnevan.global.android.social.common.Auth.executeUserUpgrade(context, new Auth.IExecuteUserUpgradeCallback() {
                                                            @Override
                                                            public void onComplete(CancelableAPIStatus cancelableAPIStatus, com.ralnevan.global.android.lang.Error error) {
                                                                // Each outcome of the upgrade is only logged; the
                                                                // bank is already closed by this point.
                                                                switch(cancelableAPIStatus)
                                                                {
                                                                    case success:
                                                                        MLog.v(TAG, "Login dialog successful");
                                                                        break;
                                                                    case cancel:
                                                                        MLog.v(TAG, "Login dialog cancelled");
                                                                        break;
                                                                    case error:
                                                                        MLog.e(TAG, "Login dialog error", error);
                                                                        break;
                                                                }
                                                            }
                                                        });
                                                    }
                                                }, mShardResponseId);

												if (dialog != null) {
													dialog.dismiss();
												}
												uiDialog.dismiss();

											}
										});
									}
								});
							} else {
								message = getString(RalnevanResource.getResourceString("ralnevan_bank_purchase_success"));
								String yesText = getString(RalnevanResource.getResourceString("ralnevan_back_to_game"));
								String noText = getString(RalnevanResource.getResourceString("ralnevan_dismiss"));
								// Close Bank dialog
								DialogInstance.getProvider().showTwoButtonsDialog(context, title, message, yesText, noText, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, int which) {
										activity.runOnUiThread(new Runnable() {
											public void run() {
												if (dialog != null) {
													dialog.dismiss();
												}
												uiDialog.dismiss();
											}
										});
									}
								}, null);
							}
							// Runs after either success dialog is set up, so the label shows the
							// new credits.
							updateBalance();
						}
					}

					@Override
					public void onCancel() {
						// A cancelled purchase only shows a one-button notice. The bank dialog
						// stays open for another attempt.
						if(!activity.isFinishing())
						{
							String okText = getString(RalnevanResource.getResourceString("ralnevan_ok"));
							DialogInstance.getProvider().showOneButtonDialog(
								context,
								null,
								context.getString(RalnevanResource.getResourceString("ralnevan_bank_purchase_cancelled")),
								okText,
								new DialogInterface.OnClickListener(){

									@Override
									public void onClick(final DialogInterface dialogInterface, int which)
									{
										activity.runOnUiThread(new Runnable()
										{
											public void run()
											{
												if(dialogInterface != null)
												{
													dialogInterface.dismiss();
												}
											}
										});
									}

								});
						}
					}

				});
			}

		};
	}

    /**
     * Does nothing when the callback is null. Otherwise the receiver ignores replies with another
     * or a missing responseId, and unregisters itself after the first matching reply, so the
     * callback runs at most once.
     */
    private static void doOnBankShardResultReceived(final IDoOnBankShardResultReceivedCallback callback, final String responseId)
    {
        if (callback != null)
        {
            IntentFilter responseFilter = new IntentFilter();
            responseFilter.addAction("USBankActivity.ShardResultReceived");

            BroadcastReceiver responseReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String incomingResponseId = intent.getStringExtra("responseId");
                    if (incomingResponseId != null && incomingResponseId.equals(responseId))
                    {
                        callback.onReceived();
                        LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).unregisterReceiver(this);
                    }
                }
            };

            LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).registerReceiver(responseReceiver, responseFilter);
        }
    }

    private interface IDoOnBankShardResultReceivedCallback
    {
        void onReceived();
    }

    /**
     * Sends "USBankActivity.Result" with the result type and this instance's response id, so a
     * listener can tell which bank instance finished and reply with ShardResultReceived.
     */
    public void broadcastResult(USFriendPickerActivity.ResultType resultType)
    {
        LocalBroadcastManager bcastMgr = LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext());
        Intent intent = new Intent("USBankActivity.Result");
        intent.putExtra("resultType", resultType);
        intent.putExtra("responseId", mShardResponseId);
        bcastMgr.sendBroadcast(intent);
    }
}
