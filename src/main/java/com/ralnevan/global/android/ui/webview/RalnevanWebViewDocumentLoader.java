/*
 * Loads a tab's document into a WebView and reports exactly one outcome per load: complete, error
 * or cancel. loadTab first pings an internal URL on a worker thread, then continues on the UI
 * thread, where performLoad starts the real load. goBackOrForwardToTab starts a history navigation
 * instead. A load counts as complete only when WebView progress reaches 100 and, for tabs that
 * issue a pingback, the document has also reported ready. A 60-second timer turns a missing
 * pingback into an error. Network loss, WebView errors and console errors end a load early through
 * failWithError, which releases both callbacks.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.IRalnevanWebViewArchCallback;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.PingUrlResult;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.util.RalnevanResources;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every state change runs on the UI thread; the ping thread and the timer thread only post work
 * back to it.
 */
class RalnevanWebViewDocumentLoader {
  private static final String TAG = "RalnevanWebViewDocumentLoader";
  /**
   * This is 60 seconds. A tab that issues a pingback and has not reported ready within this time
   * fails with NO_PINGBACK_FROM_DOCUMENT.
   */
  final private static long DOCUMENT_READY_TIMEOUT_MS = 60000L;

  private RalnevanWebView mWebView;
  /**
   * Moves from NotLoaded to Loading and then to LoadedSuccessfully or LoadFailed; the Loading
   * checks in the callback handlers drop events that arrive outside a load.
   */
  private Status mStatus = Status.NotLoaded;

  /**
   * Holds the pending document-ready timer, or null when none is armed; a new timer replaces it
   * and cancelling nulls it.
   */
  private Timer mTimer = null;
  /**
   * Both callbacks are set when a load starts and reset to null after completion or failure, so
   * each load reports at most once.
   */
  private IRalnevanWebViewDocumentLoader mLoadInterface = null;
  private IRalnevanWebViewArchCallback mArchCallback = null;
  /**
   * Completion needs both flags true; each new load resets them.
   */
  private boolean mReceivedDocumentReadyPing = false;
  private boolean mReceived100PercentProgress = false;
  /**
   * Each call to loadTab or goBackOrForwardToTab increments this, so ping results from an older
   * loadTab are discarded.
   */
  private int mLoadGeneration = 0;

  // -----------------------------------------------------------------------------
  private interface IDocumentLoadTimeoutCallback {
    /**
     * called when the document does not load within the alloted time period.
     */
    void onTimeout();
  }

  // -----------------------------------------------------------------------------
  public interface IRalnevanWebViewDocumentLoader {
    void onLoadComplete();
    void onLoadError(Error error);
    /**
     * Sent only by cancel(); abort() stops the load without notifying.
     */
    void onLoadCancel();
  }

  // -----------------------------------------------------------------------------
  public enum Status {
    NotLoaded,
    Loading,
    LoadedSuccessfully,
    LoadFailed
  }

  // -----------------------------------------------------------------------------
  public RalnevanWebViewDocumentLoader(RalnevanWebView webView) {
    mWebView = webView;
    mStatus = Status.NotLoaded;
  }

  // -----------------------------------------------------------------------------
  public Status status() { return mStatus; }
  public boolean documentLoaded() { return mStatus == Status.LoadedSuccessfully; }

  // -----------------------------------------------------------------------------
  private void stopLoading() {
    // Resets to NotLoaded, not LoadFailed; callers that need a terminal status set it afterwards.
    if (mStatus == Status.Loading) {
      mWebView.stopLoading();
      cancelDocumentReadyTimer();
      mStatus = Status.NotLoaded;
      mArchCallback.onRequestDismissProgressDialog();
    }
  }

  // -----------------------------------------------------------------------------
  public void cancel() {
    if (mStatus == Status.Loading) {
      // The listener is notified before stopLoading, while mLoadInterface is still non-null.
      mLoadInterface.onLoadCancel();
      stopLoading();
      mLoadInterface = null;
    }
  }

  // -----------------------------------------------------------------------------
  public void abort() {
    // Unlike cancel(), this stops the load silently and drops the listener without calling it.
    if (mStatus == Status.Loading) {
      stopLoading();
      mLoadInterface = null;
    }
  }

  // -----------------------------------------------------------------------------
  private void failWithError(Error error) {
    // When the status is not Loading, for example after a failed ping or a missing URL,
    // stopLoading does nothing and only the lines below take effect.
    stopLoading();
    mStatus = Status.LoadFailed;

    // The dialog is dismissed here as well because stopLoading only dismisses it while the status
    // is Loading.
    mArchCallback.onRequestDismissProgressDialog();
    mLoadInterface.onLoadError(error);

    // After this, late WebView events are ignored because the status is no longer Loading.
    mArchCallback = null;
    mLoadInterface = null;
  }

  // -----------------------------------------------------------------------------
  // Any error reported by the WebView while loading fails the load.
  public void onReceivedError(int errorCode, String description) {
    if (mStatus == Status.Loading) {
      MLog.e(TAG, "Received error " + errorCode + " while loading: " + description);
      failWithError(new Error(ErrorMap.RECEIVED_ERROR_DURING_LOAD));
    }
  }
  
  // -----------------------------------------------------------------------------
  // Callback for console errors.
  public void onJsConsoleError(String error) {
    if (mStatus == Status.Loading) {
      MLog.e(TAG, "console.error() on document load, tearing down WebView");
      failWithError(new Error(ErrorMap.CONSOLE_ERROR_ON_LOAD));
    }
  }

  // -----------------------------------------------------------------------------
  public void onProgressChanged(int progress) {
    if (mStatus == Status.Loading) {
      // The network is checked on every progress update, so connectivity lost mid-load fails the
      // load with NETWORK_UNAVAILABLE.
      if (!RalnevanImpl.__private.hasNetwork()) {
        MLog.v(TAG, "Network lost while attempting to present experience.");
        stopLoading();
        failWithError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
      } else if (mArchCallback != null) {
        mArchCallback.onRequestSetProgress(progress);
        // Progress at or above 100 counts as the WebView having finished loading.
        if (progress >= 100) {
          onProgressReached100Percent();
        }
      } else {
        // Without an arch callback, any progress event is treated as full progress.
        onProgressReached100Percent();
      }
    }
  }

  // -----------------------------------------------------------------------------
  public void onDocumentReadyPing() {
    if (mStatus == Status.Loading) {
      MLog.i(TAG, "Document ready pingback received.");
      // For tabs that issue no pingback this flag is already true from the start of the load, so a
      // ping here only repeats it.
      mReceivedDocumentReadyPing = true;
      checkLoadComplete();
    }
  }

  // -----------------------------------------------------------------------------
  private void onProgressReached100Percent() {
    if (mStatus == Status.Loading) {
      mReceived100PercentProgress = true;
      checkLoadComplete();
    }
  }

  // -----------------------------------------------------------------------------
  private void checkLoadComplete() {
    // The two signals may arrive in either order. For example, a pingback at 40% progress waits,
    // and the later progress of 100 completes the load.
    if (mStatus == Status.Loading &&
        mReceivedDocumentReadyPing &&
        mReceived100PercentProgress) {
      // The timer is cancelled first so a timeout cannot fail a load that has already succeeded.
      cancelDocumentReadyTimer();
      mStatus = Status.LoadedSuccessfully;

      mArchCallback.onRequestDismissProgressDialog();
      mLoadInterface.onLoadComplete();

      mArchCallback = null;
      mLoadInterface = null;

      // Turn JS on.
      mWebView.getSettings().setJavaScriptEnabled(true);
    }
  }

  // -----------------------------------------------------------------------------
  private void startDocumentReadyTimer(final IDocumentLoadTimeoutCallback callback) {
    // At most one timer exists; starting a new one discards any earlier one.
    cancelDocumentReadyTimer();
    mTimer = new Timer("waitForDocumentReady");
    // This local copy records which timer this task belongs to, for the identity check below.
    final Timer timer = mTimer;
    mTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        // The Timer runs on its own thread; the timeout is handed to the UI thread, where the
        // WebView calls of failWithError must run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            // If the timer was cancelled or replaced after the task fired but before this runnable
            // ran, mTimer no longer matches and the stale timeout is dropped.
            if (mTimer == timer) {
              callback.onTimeout();
            }
          }
        });
      }
    }, DOCUMENT_READY_TIMEOUT_MS);
  }

  // -----------------------------------------------------------------------------
  private void cancelDocumentReadyTimer() {
    if (mTimer != null) {
      mTimer.cancel();
      // purge removes the cancelled tasks from the timer's queue.
      mTimer.purge();

      // Nulling the field also makes the identity check in a posted timeout fail.
      mTimer = null;
    }
  }

  // -----------------------------------------------------------------------------
  private void performLoad(final RalnevanWebViewExperience.Tab tabInfo,
      IDocumentLoadTimeoutCallback timeoutCallback) {
    // A call during an active load is ignored; loadTab has already stopped any earlier load, so
    // this normally proceeds.
    if (mStatus != Status.Loading) {
      final String url = tabInfo.url(true);
      MLog.v(TAG, "Load tab " + tabInfo.name() + ". URL: " + url);

      mReceivedDocumentReadyPing = false;
      mReceived100PercentProgress = false;

      // Tabs that never ping back are marked ready at once, so only 100% progress is needed for
      // completion.
      if (tabInfo.issuesPingback()) {
        startDocumentReadyTimer(timeoutCallback);
      } else {
        mReceivedDocumentReadyPing = true;
      }

      // The status is set before loadUrl so WebView callbacks during the load pass the Loading
      // checks.
      mStatus = Status.Loading;
      mWebView.loadUrl(url);
    }
  }

  // -----------------------------------------------------------------------------
  public void goBackOrForwardToTab(int steps, final RalnevanWebViewExperience.Tab tabInfo,
      IRalnevanWebViewDocumentLoader loadInterface, IRalnevanWebViewArchCallback archCallback) {
    if (mStatus == Status.Loading) {
      MLog.i(TAG, "Cancel in-progress load.");
      stopLoading();
    }

    mLoadInterface = loadInterface == null ? defaultLoadInterface() : loadInterface;
    mArchCallback = archCallback == null ? defaultArchCallback() : archCallback;
    // Incrementing the generation discards any ping still pending from an earlier loadTab.
    mLoadGeneration++;
    MLog.v(TAG, "Load tab " + tabInfo.name() + " from history. URL: " + tabInfo.url(true));

    mReceivedDocumentReadyPing = false;
    mReceived100PercentProgress = false;

    if (tabInfo.issuesPingback()) {
      startDocumentReadyTimer(new IDocumentLoadTimeoutCallback() {
        @Override
        public void onTimeout() {
          MLog.e(TAG, "Document failed to load properly (no pingback from document loaded from history)");
          failWithError(new Error(ErrorMap.NO_PINGBACK_FROM_DOCUMENT));
        }
      });
    } else {
      mReceivedDocumentReadyPing = true;
    }
    // Any ping that would have preceded a normal load is skipped, and the page is taken from
    // WebView history.
    mWebView.goBackOrForward(steps);
    mStatus = Status.Loading;
  }
  
  // -----------------------------------------------------------------------------
  public void loadTab(final Activity activity, final RalnevanWebViewExperience.Tab tabInfo,
      IRalnevanWebViewDocumentLoader loadInterface, IRalnevanWebViewArchCallback archCallback) {
    if (mStatus == Status.Loading) {
      MLog.i(TAG, "Cancel in-progress load.");
      stopLoading();
    }

    mLoadInterface = loadInterface == null ? defaultLoadInterface() : loadInterface;
    mArchCallback = archCallback == null ? defaultArchCallback() : archCallback;

    // The generation is captured so the ping result can tell whether a newer load has superseded
    // this one.
    final int generation = ++mLoadGeneration;
    final String url = tabInfo.url(true);
    if (url == null) {
      MLog.e(TAG, "Tab " + tabInfo.name() + " has no URL!");
      // The status is not Loading here, so the result is LoadFailed with
      // UNABLE_TO_LOAD_EXPERIENCE, and the listener is notified.
      failWithError(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
    } else if (!tabInfo.isInternal()) {
      // load external url
      mArchCallback.onRequestDismissProgressDialog();
      // The URL goes to another application; no load starts, the status is unchanged and no load
      // callback fires.
      RalnevanWebViewClient.handleUrlWithApplication(RalnevanImpl.__private.getContext(), url);
    } else {
      mArchCallback.onRequestShowProgressDialog(0);
      mArchCallback.onRequestSetProgressDialogMessage(
          RalnevanImpl.__private.getContext().getString(RalnevanResources.string(RalnevanImpl.__private.getContext(),
              "ralnevan_loading_experience")));

      // Now ping the URL.
      MLog.i(TAG, "Pinging URL.");
      // The ping does network I/O, so it runs on a worker thread; the status is not Loading while
      // it runs.
      new Thread(new Runnable() {
        public void run() {
          final PingUrlResult pingResult = RalnevanWebViewUtils.pingUrl(url);

          // The result is handled on the UI thread, where the WebView and the loader state may be
          // touched.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // A later loadTab or history navigation has replaced this request, so its result is
              // ignored.
              if (generation != mLoadGeneration) {
                return;
              }
              if (pingResult.isSuccess()) {
                MLog.i(TAG, "Loading.");
                performLoad(tabInfo, new IDocumentLoadTimeoutCallback() {
                  @Override
                  public void onTimeout() {
                    MLog.e(TAG, "Document failed to load properly (no pingback from document via JSUIWindow.documentLoaded())");
                    failWithError(new Error(ErrorMap.NO_PINGBACK_FROM_DOCUMENT));
                  }
                });
              } else if (pingResult.isNetworkFailure()) {
                MLog.e(TAG, "Document could not load. Network unavailable.");
                failWithError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
              } else {
                MLog.e(TAG, "URL for tab " + tabInfo.name() + " gave invalid response. URL: " + url);
                failWithError(new Error(ErrorMap.INVALID_URL_RESPONSE));
              }
            }
          });
        }
      }).start();
    }
  }

  // -----------------------------------------------------------------------------
  private IRalnevanWebViewDocumentLoader defaultLoadInterface() {
    // The no-op listener lets the rest of the class call mLoadInterface without null checks while
    // a load is active.
    return new IRalnevanWebViewDocumentLoader() {
      @Override
      public void onLoadComplete() {}
      @Override
      public void onLoadError(Error error) {}
      @Override
      public void onLoadCancel() {}
    };
  }

  // -----------------------------------------------------------------------------
  private IRalnevanWebViewArchCallback defaultArchCallback() {
    // The no-op arch callback lets a caller pass null when it has no progress dialog to drive.
    return new IRalnevanWebViewArchCallback() {
      @Override
      public void onRequestShowProgressDialog(int style) {}
      @Override
      public void onRequestSetProgressDialogMessage(String message) {}
      @Override
      public void onRequestSetProgress(int value) {}
      @Override
      public void onRequestDismissProgressDialog() {}
      @Override
      public void onRequestQuitApplication(Activity activity) {}
      @Override
      public void onRequestDismissWebView(List<String> cookieValues) {}
    };
  }
}
