/*
 * Defines the contracts between the activity hosting a web view, an architecture that loads
 * experiences and tabs into it, and a listener for presentation results, plus a factory that
 * builds the architecture. The host gets an arch from fromName and calls onCreate with both
 * callbacks. It then drives the present and back-navigation methods. Outcomes arrive through
 * IPresentExperienceCallback once the document loader finishes, and dismiss, quit and progress
 * requests go back through IRalnevanWebViewArchCallback.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.os.Bundle;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;
import com.ralnevan.global.android.util.MLog;

import java.util.List;

import org.json.JSONObject;

class RalnevanWebViewArchFactory {
  private static final String TAG = "RalnevanWebViewArchFactory";
  public static final String CLASSIC = "Classic";
  
  /**
   * Requests the arch sends to its host. In the Classic arch, onRequestDismissWebView gets a null
   * list when the last experience is popped and no page script takes the exit.
   */
  public interface IRalnevanWebViewArchCallback {
    void onRequestDismissWebView(List<String> arr);
    void onRequestQuitApplication(Activity activity);
    void onRequestSetProgress(int progress);
    void onRequestShowProgressDialog(int stringResource);
    void onRequestSetProgressDialogMessage(String message);
    void onRequestDismissProgressDialog();
  }
  
  public interface IRalnevanWebViewArch {
    /**
     * A non-null icicle means restoring: the web view and experience stack are read back and
     * RestoredWebView is reported at once. The Classic arch throws if callback is null.
     */
    void onCreate(Bundle icicle, Activity activity, RalnevanWebViewConfig conf, IPresentExperienceCallback presentCallback, IRalnevanWebViewArchCallback callback);
    void onSaveInstanceState(Bundle icicle);
    void onFinish();
    
    void presentExperienceWithOptions(Activity activity, String experienceName, JSONObject options);
    void presentTabWithOptions(Activity activity, String tabName, JSONObject options);
    void presentExperienceWithTabAndOptions(Activity activity, String experienceName, JSONObject experienceOptions, String tabName, JSONObject tabOptions);
    
    void popExperience();
    boolean goBack();
    
    RalnevanWebView currentWebView();
    Experience currentExperience();
    Tab currentTab();
    
    RalnevanWebViewDocumentLoader currentDocumentLoader();
    
    void documentReadyPing();
    
    // UI Methods
    
    void presentPageWithKey(final Activity activity, String experienceName);
    
    /**
     * The flag is true when exiting from the last experience. The result tells whether page script
     * was asked to handle the exit.
     */
    boolean handleExitWebView(boolean fromPop);
    
    void requestDismiss(List<String> arr);
    
    void requestQuit(Activity activity);
  }
  
  // States reported after a successful presentation.
  public enum PresentedState {
    PresentedExperienceAndTab, //< a new experience was presented together with its tab
    PresentedTabInCurrentExperience, //< the tab to present was in our existing experience
    RestoredWebView //< the window was restored from saved instance state
  }
  
  public interface IPresentExperienceCallback {
    /** Called whenever the presentation flow is complete and the document has been loaded. */
    void onPresentationComplete(PresentedState state,
                                RalnevanWebView webView, 
                                Experience fromExperience, 
                                JSONObject fromExpSwitchOptions, 
                                Tab tab, 
                                JSONObject tabOptions, 
                                Tab lastTab);
    /** Called if any stage in the flow goes into failure. */
    void onPresentationError(Error error);
  }
  
  /**
   * archName is never read, so every name, CLASSIC or not, gets a new Classic arch.
   */
  public static IRalnevanWebViewArch fromName(String archName) {
    MLog.i(TAG, "Creating Classic arch");
    return new RalnevanWebViewArchClassic();
  }
  
  // Not instantiable.
  private RalnevanWebViewArchFactory() { }
}
