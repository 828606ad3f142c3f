/*
 * Shows messages from MessageQueueController's shared queue one at a time as alert dialog
 * fragments until the queue is empty, then closes the progress dialog and calls the callback's
 * onFinish. The checking flag makes uiThreadCheckMessages handle one message at a time: it claims
 * the flag, and the flag is released only when the user has dealt with the message, either by
 * markDone alone or by markDoneAndCheckMessages, which also moves on. Built alerts pass through
 * scheduleAlertDialog, which parks them in nextAlertBuilder while paused (running false) so
 * onPostResume can show them later. jumpstart drives onResume and onPostResume for hosts that do
 * not.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.MessageQueueController;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Games;
import com.ralnevan.global.android.ui.RalnevanActivityLifeCycleListener;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.us.android.data.CPIMessage;
import com.ralnevan.us.android.data.RalnevanMessage;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.social.USCPIService;
import com.ralnevan.ww.android.util.FragmentHelper;
import com.ralnevan.ww.android.util.ProgressDialogFragment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * USMessageQueueShard retrieves items from the MessageQueueController instance and displays
 * them to the user.  It handles both system messages which only need to be displayed, and cross promotion
 * messages which may result in opening another game in the market.  Cross promotion messages send
 * display, click and dismiss pings.
 *
 */
public class USMessageQueueShard extends RalnevanActivityLifeCycleListener {
    private static final String TAG = "USMessageQueueShard";

    /**
     * True while one message is in progress. compareAndSet in uiThreadCheckMessages turns any
     * other check into a no-op until markDone clears it.
     */
    private AtomicBoolean checking = new AtomicBoolean();
    /**
     * True between onResume and onPause. It is also the monitor that guards the parked-alert slot
     * in scheduleAlertDialog.
     */
    private AtomicBoolean running = new AtomicBoolean();
    private RalnevanMessage currentMessage;
    private ProgressDialogFragment progressDialog;
    /**
     * Sent as the type on every CPI ping; it is not reassigned anywhere in this class.
     */
    private String cpiType = "startup";
    private Activity activity;
    private IUSMessageQueueCallback callback;

    /**
     * A single pending slot: a second alert scheduled before the first is shown replaces it. It is
     * cleared once shown.
     */
    private AlertDialog.Builder nextAlertBuilder;
    /**
     * Goes with nextAlertBuilder and becomes the fragment's markDoneOnDismiss.
     */
    private boolean nextAlertMarkDoneOnDismiss;
    private AlertDialogFragment activeAlertDialogFragment;

    @PrivateAPI
    public interface IUSMessageQueueCallback {
        /**
         * Tells implementor to finish processing messages and finish.
         */
        void onFinish();
    }

    /**
     * Only stores its arguments; message handling starts at onPostResume.
     */
    public USMessageQueueShard(Activity activity, IUSMessageQueueCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * onResume goes first so that running is true and the first message's alert is shown at once
     * instead of being parked.
     */
    public void jumpstart() {
        /**
         * Run the LifeCycle callback manually
         */
        onResume();
        onPostResume();

    }

    /**
     * peek before take keeps take from blocking the UI thread on an empty queue. currentMessage is
     * reset first, so the result is false on an empty queue or an interrupted take.
     */
    boolean nextMessage() {
        BlockingQueue<RalnevanMessage> messageQ = MessageQueueController.getInstance().getMessageQueue();
        currentMessage = null;
        if (messageQ.peek() != null) {
            try {
                currentMessage = messageQ.take();
            } catch (InterruptedException e) {
                MLog.e(TAG, "Interrupted", e);
            }
        }
        return (currentMessage != null);
    }

    /**
     * Clears the flag without fetching the next message. It is used when the user leaves for a URL
     * or the market, so the next message waits for the next onPostResume.
     */
    private void markDone() {
        checking.set(false);
    }

    /**
     * The flag must be cleared before checkMessages; otherwise compareAndSet would fail and the
     * queue would stall.
     */
    private void markDoneAndCheckMessages() {
        dismissProgress();
        markDone();
        checkMessages();
    }

    /**
     * Posted to the UI thread because callers include ping and game-lookup callbacks.
     */
    private void checkMessages() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiThreadCheckMessages();
            }
        });
    }

    /**
     * Reached on an empty queue or an unavailable network. In USMessageQueueActivity, onFinish
     * finishes the activity.
     */
    private void shutdown() {
        MLog.d(TAG, "checkMessage no more messages");
        markDone();
        dismissProgress();
        callback.onFinish();
    }

    /**
     * Any exception from the dismissal is logged and not passed to the caller.
     */
    private void dismissProgress() {
        MLog.d(TAG, "dismissProgress");
        if (progressDialog != null) {
            try {
                MLog.d(TAG, "Attempting to dismiss progress dialog");
                progressDialog.dismissAllowingStateLoss();
            }  catch (Exception e) {
                MLog.e(TAG, "Exception when dismissing dialog", e);
            }
        } else {
            MLog.d(TAG, "Nothing to dismiss!");
        }
    }

    /**
     * retrieve the next message.
     * if no more messages, dismiss progress dialog and finish
     * if a message is available, build an alert dialog
     *
     */
    private void uiThreadCheckMessages() {
        MLog.d(TAG, "checkMessage");
        // Returns without doing anything while another message still holds the flag.
        if (checking.compareAndSet(false, true)) {
            if (!nextMessage()) {
                shutdown();
            } else {
                // One progress fragment is reused across messages and added only once, so repeated
                // checks do not stack "PROGRESS" fragments.
                if (progressDialog == null) {
                    progressDialog = ProgressDialogFragment.newInstance();
                }

                if (!progressDialog.isVisible() && !progressDialog.isAdded()) {
                    MLog.d(TAG, "Displaying progress dialog");
                    progressDialog.show(FragmentHelper.getFragmentManagerForActivity(activity), "PROGRESS");
                }

                // For a CPI message the alert is built later, in the display ping's callback. This
                // flag only marks messages that cannot be handled at all, which are skipped at
                // once.
                boolean error = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                if (currentMessage instanceof SystemMessage) {
                    MLog.d(TAG, "checkMessage systemmessage");
                    handleAndBuildAlertDialog(builder, (SystemMessage)currentMessage);
                } else if (currentMessage instanceof CPIMessage) {
                    MLog.e(TAG, "checkMessage CPIMessage");
                    if (!handleBuildAlertDialog(builder, (CPIMessage)currentMessage)) {
                        error = true;
                    }
                } else {
                    MLog.e(TAG, "checkMessage unrecognised");
                    error = true;
                }

                if (error) {
                    MLog.e(TAG, "Error. ignoring message: " + currentMessage);
                    markDoneAndCheckMessages();
                }
            }
        }
    }

    /**
     * From Activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        MLog.d(TAG, "onStart");
    }

    /**
     * From Activity.
     */
    @Override
    public void onResume() {
        // Set under the same lock that scheduleAlertDialog holds, so an alert is either shown now
        // or parked, never lost between the two.
        super.onResume();
        MLog.d(TAG, "onResume");
        synchronized (running) {
            running.set(true);
        }
    }

    /**
     * From Activity.
     */
    @Override
    public void onPostResume() {
        MLog.d(TAG, "onPostResume");
        super.onPostResume();

        // A parked alert is shown first. The check that follows does nothing while that message
        // still holds the checking flag.
        showNextAlertIfAvailable();
        uiThreadCheckMessages();
    }

    /**
     * From Activity.
     */
    @Override
    public void onPause() {
        MLog.d(TAG, "onPause");
        synchronized (running) {
            // From here on, newly built alerts are parked instead of shown over a paused activity.
            running.set(false);
        }
        super.onPause();
    }

    /**
     * From Activity.
     */
    @Override
    public void onStop() {
        MLog.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * From Activity.
     */
    @Override
    public void onDestroy() {
        MLog.d(TAG, "onDestroy");
        checking.set(false);
        super.onDestroy();
    }

    /**
     * Build an alert dialog for a system message.
     */
    void handleAndBuildAlertDialog(AlertDialog.Builder builder, final SystemMessage msg) {
        baseSetupAlertDialog(builder, msg);

        // A message with a link gets View and Skip buttons; one without a link gets only OK.
        if (msg.getLinkUrl().length() != 0) {
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MLog.d(TAG, "SystemMessage dialog dismiss");
                    // View opens the URL and only releases the flag, so the next message waits
                    // until the user returns. Any other button moves on at once. Because this
                    // alert is scheduled with false, these listeners alone advance the queue.
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        MLog.d(TAG, "SystemMessage dialog open url:" + msg.getLinkUrl());
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.getLinkUrl()));
                        activity.startActivity(browserIntent);
                        markDone();
                        break;
                    default:
                        MLog.d(TAG, "SystemMessage dismissed, no action performed");
                        markDoneAndCheckMessages();
                        break;
                    }
                }
            };

            builder.setPositiveButton(RalnevanResource.getResourceString("ralnevan_systemmessage_alert_view_button"), listener);
            builder.setNegativeButton(RalnevanResource.getResourceString("ralnevan_systemmessage_alert_skip_button"), listener);
            showAlertDialogInUIThread(builder, false);
        } else {
            // We must have an ok button to dismiss it if we don't have a url.
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MLog.d(TAG, "SystemMessage dialog dismiss");
                    dialog.dismiss();
                }
            };

            // OK only closes the dialog; the alert is scheduled with true, so
            // AlertDialogFragment.onDismiss moves to the next message.
            builder.setPositiveButton(RalnevanResource.getResourceString("ralnevan_ok"), listener);
            showAlertDialogInUIThread(builder, true);
        }
    }

    /**
     * Title and text are set the same way for both message kinds.
     */
    void baseSetupAlertDialog(AlertDialog.Builder builder, RalnevanMessage msg) {
        builder.setTitle(msg.getTitle());
        builder.setMessage(msg.getText());
    }

    /**
     * Lets callers on network threads schedule an alert. The boolean becomes the fragment's
     * markDoneOnDismiss.
     */
    void showAlertDialogInUIThread(final AlertDialog.Builder builder, final boolean showAlertDialog) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                scheduleAlertDialog(builder, showAlertDialog);
            }
        });
    }

    /**
     * Writing the slot and checking running happen under one lock. A paused shard leaves the alert
     * for showNextAlertIfAvailable in onPostResume.
     */
    protected void scheduleAlertDialog(final AlertDialog.Builder builder, final boolean markDoneOnDismiss) {
        synchronized (running) {
            nextAlertMarkDoneOnDismiss = markDoneOnDismiss;
            nextAlertBuilder = builder;
            if (running.get()) {
                MLog.d(TAG, "Shown next.");
                showNextAlertIfAvailable();
            } else {
                MLog.d(TAG, "Next Alert scheduled but not shown.");
            }
        }
    }

    /**
     * The slot is cleared after the fragment is shown, so the same builder is never shown twice.
     * The result tells whether an alert was shown.
     */
    protected boolean showNextAlertIfAvailable() {
        boolean shown = false;
        if (nextAlertBuilder != null) {
            MLog.d(TAG, "Show next alert");
            activeAlertDialogFragment = new AlertDialogFragment(this, nextAlertBuilder, nextAlertMarkDoneOnDismiss);
            activeAlertDialogFragment.show(FragmentHelper.getFragmentManagerForActivity(activity), "ALERT");
            nextAlertMarkDoneOnDismiss = false;
            nextAlertBuilder = null;
            shown = true;
        } else {
            MLog.d(TAG, "No next alert available.");
        }
        return shown;
    }


    /**
     * Returns false only when there is no session user; then no ping is sent and no alert appears.
     * True means the alert will be built after the display ping completes.
     */
    boolean handleBuildAlertDialog(AlertDialog.Builder builder, final CPIMessage msg) {
        MLog.d(TAG, "handleBuildAlertDialog");
        baseSetupAlertDialog(builder, msg);
        final Ralnevan mbg = Ralnevan.getInstance();
        final String offerId = msg.getOfferId();
        final User user = RalnevanImpl.__private.getSession().getUser();
        final String userId;
        final boolean result;

        if (user == null) {
            MLog.e(TAG, "Current user object null.");
            result = false;
        } else {
            userId = user.getId();

            USCPIService.ping(
                RalnevanImpl.__private.newClientFactory(),
                RalnevanImpl.__private.getAppConfig().getBootServer(),
                mbg.getAppKey(),
                "display",
                offerId,
                userId,
                cpiType,
                new USCPIService.IPingCallback() {
                    @Override
                    public void onComplete(SimpleAPIStatus status,
                        Error error) {
                        // A failed display ping skips the message unless alwaysShowAlertDialog is
                        // set, in which case the alert is shown anyway.
                        if (status != SimpleAPIStatus.success && !msg.alwaysShowAlertDialog) {
                            MLog.e(TAG, "CPI display ping failed", error);
                            markDoneAndCheckMessages();
                        } else {
                            MLog.d(TAG, "CPI display ping succeeded");
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // This alert was scheduled with false, so the dismissal only
                                    // removes the fragment; the switch below decides how the queue
                                    // moves on.
                                    dialog.dismiss();

                                    switch (which){
                                    // Whatever the click ping returns, the game is looked up by
                                    // the message's app key. A found game is opened in the market
                                    // and only releases the flag; a failed lookup shows an error
                                    // alert instead.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Call cpi/ping state=click
                                        USCPIService.ping(
                                            RalnevanImpl.__private.newClientFactory(),
                                            RalnevanImpl.__private.getAppConfig().getBootServer(),
                                            mbg.getAppKey(),
                                            "click",
                                            offerId,
                                            userId,
                                            cpiType,
                                            new USCPIService.IPingCallback() {
                                                @Override
                                                public void onComplete(SimpleAPIStatus status, Error error) {
                                                    MLog.d(TAG, "CPI click ping complete:" + status);
                                                    Games.getGame(msg.getAppKey(),
                                                        new Games.IGetGameCallback() {
                                                        public void onComplete(SimpleAPIStatus status, Error error, Game game) {
                                                            MLog.d(TAG, "Get Game complete:" + status);
                                                            boolean notOpened = true;
                                                            if (status == SimpleAPIStatus.success) {
                                                                MLog.d(TAG, "Open game :" + game.getPackageName());
                                                                // The market callback is empty, so the game counts
                                                                // as opened once the call is made, whatever its
                                                                // outcome.
                                                                Games.openGameInMarket(activity, game,
                                                                    new Games.IOpenGameInMarketCallback() {
                                                                        public void onComplete(SimpleAPIStatus status, Error error) {
                                                                        }
                                                                    });
                                                                notOpened = false;
                                                                markDone();
                                                            } else {
                                                                MLog.e(TAG, "Error retrieving game info", error);
                                                            }

                                                            if (notOpened) {
                                                                MLog.d(TAG, "Not openend in market");
                                                                activity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                                        builder.setMessage(RalnevanResource.getString(
                                                                            RalnevanResource.getResourceString("ralnevan_error_opening_game")));
                                                                        builder.setTitle(RalnevanResource.getResourceString("ralnevan_error_opening_game"));
                                                                        // Not cancelable, so only OK closes it. Because it
                                                                        // is scheduled with true, closing it moves the queue
                                                                        // on.
                                                                        builder.setCancelable(false);
                                                                        builder.setPositiveButton(RalnevanResource.getResourceString("ralnevan_ok"), new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                MLog.d(TAG, "SystemMessage dialog dismiss");
                                                                                dialog.dismiss();
                                                                            }
                                                                        });
                                                                        // Even on the UI thread it goes through scheduling,
                                                                        // so a paused shard parks it like any other alert.
                                                                        showAlertDialogInUIThread(builder, true);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        );
                                        break;
                                    // Any button other than positive sends a fire-and-forget
                                    // dismiss ping and moves to the next message without waiting
                                    // for the ping.
                                    default:
                                        // Call cpi/ping state=dismiss
                                        USCPIService.ping(
                                            RalnevanImpl.__private.newClientFactory(),
                                            RalnevanImpl.__private.getAppConfig().getBootServer(),
                                            mbg.getAppKey(),
                                            "dismiss",
                                            offerId,
                                            userId,
                                            cpiType,
                                            new USCPIService.IPingCallback() {
                                                @Override
                                                public void onComplete(SimpleAPIStatus status, Error error) {
                                                    MLog.d(TAG, "CPI display ping complete:" + status);
                                                }
                                            }
                                        );
                                        markDoneAndCheckMessages();
                                        break;
                                    }
                                }
                            };

                            builder.setPositiveButton(msg.getLabelYES(), listener);
                            builder.setNegativeButton(msg.getLabelNO(), listener);
                            // false because the listener above decides how the queue advances.
                            showAlertDialogInUIThread(builder, false);
                        }
                    }
                }
            );
            result = true;
        }
        return result;
    }

    @Override
    public void broadcastAndExitNetworkUnavailable(Activity activity) {
        // An unavailable network ends processing the same way an empty queue does.
        shutdown();
    }

    /**
     * no-op implementation
     */
    @Override
    public void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState, Activity activity) {
    }

    /**
     * Wraps a prepared builder so the alert is managed by the fragment manager. Its shard and
     * builder are plain fields, so they do not survive re-creation.
     */
    public static class AlertDialogFragment extends DialogFragment {
        final USMessageQueueShard shard;
        final AlertDialog.Builder builder;
        final boolean markDoneOnDismiss;

        /**
         * Used by the fragment manager when it restores the fragment. The builder cannot be
         * restored, so such a fragment closes itself in onCreate.
         */
        public AlertDialogFragment() {
            this(null, null, false);
        }

        AlertDialogFragment(USMessageQueueShard shard, AlertDialog.Builder builder, boolean markDoneOnDismiss) {
            this.shard = shard;
            this.builder = builder;
            this.markDoneOnDismiss = markDoneOnDismiss;
            // Back presses do not close the alert; only its buttons and explicit dismissals do.
            setCancelable(false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A restored alert shows nothing and goes; the recreated activity's shard carries on
            // with the queue.
            if (builder == null) {
                // Turning off the dialog keeps onCreateDialog from calling create() on the null
                // builder.
                setShowsDialog(false);
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A new dialog is created from the stored builder each time the fragment builds its
            // dialog.
            Dialog dlg = builder.create();
            dlg.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // consume search button presses
                        return (keyCode == KeyEvent.KEYCODE_SEARCH);
                    }
                });
            MLog.d(TAG, "AlertDialg onCreateDialog");
            return dlg;
        }

        @Override
        public void onResume() {
            super.onResume();
            MLog.d(TAG, "AlertDialog resume." + this);
        }

        @Override
        public void onPause() {
            MLog.d(TAG, "AlertDialog pause." + this);
            super.onPause();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            MLog.d(TAG, "AlertDialog dismissed" + this);
            // A dialog closed because its screen was destroyed (as on rotation) leaves the queue
            // to the recreated screen's shard.
            if (!isAdded()) {
                return;
            }
            // Only alerts scheduled with true advance the queue here; the others rely on their
            // button listeners.
            if (markDoneOnDismiss) {
                shard.markDoneAndCheckMessages();
            }
            // The fragment removes itself after every dismissal, so an "ALERT" fragment is not
            // left in the manager.
            FragmentHelper.getFragmentManagerForActivity(shard.activity).beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
