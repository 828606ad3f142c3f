package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnevan.global.android.MBJSAPITunnel;
import com.ralnevan.global.android.RalnevanTunnelClient;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.PresentedState;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewDocumentLoader.Status;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;
import com.ralnevan.global.android.util.MLog;

import java.util.List;

import org.json.JSONObject;

/**
 * Holds one WebView, its document loader and an experience stack; the stack changes only when a
 * load completes, so a failed or cancelled load leaves it as it was.
 */
class RalnevanWebViewArchClassic
  implements RalnevanWebViewArchFactory.IRalnevanWebViewArch, RalnevanTunnelClient
{
  private static final String TAG = "RalnevanWebViewArchClassic";
  private static final String BUNDLE_KEY_EXPERIENCE_STACK = "experience-stack";
  
  // First let's declare some fields that will hold all our state...
  private RalnevanWebView mWebView = null;
  private RalnevanWebViewDocumentLoader mDocumentLoader = null;
  private RalnevanWebViewConfig mConfig = null;
  
  private RalnevanWebViewArchFactory.IRalnevanWebViewArchCallback mArchCallback = null;
  private RalnevanWebViewArchFactory.IPresentExperienceCallback mPresentCallback = null;
  private RalnevanWebViewExperienceStack mExperienceStack = null;
  
  /**
   * Throws if the arch callback is null; the present callback may be null in the present and pop
   * paths but is used unchecked when restoring.
   */
  public void onCreate(Bundle icicle, final Activity activity, RalnevanWebViewConfig conf, RalnevanWebViewArchFactory.IPresentExperienceCallback presentCallback, RalnevanWebViewArchFactory.IRalnevanWebViewArchCallback callback) {
    MLog.i(TAG, "Classic - onCreate");
    mConfig = conf;
    mArchCallback = callback;
    mPresentCallback = presentCallback;
    
    if (mArchCallback == null) {
      throw new RuntimeException("Arch callback passed to Classic is null!");
    }
    
    boolean isRestoring = false;
    if (icicle != null) {
      isRestoring = true;
    }
    
    // The WebChromeClient below reads mDocumentLoader, which is created only after the view;
    // progress events are assumed not to arrive before then.
    mWebView = new RalnevanWebView(activity, new RalnevanWebViewClient(new RalnevanWebViewClient.IRalnevanWebViewClientCallback() {
      @Override
      public void onSendMessageToTunnelClient(String message) {
        try {
          // The arch is registered with JSUIWindow before each tunnel message so calls from the
          // page reach this instance.
          JSUIWindow.setArch(RalnevanWebViewArchClassic.this);
          MBJSAPITunnel.forTunnelClient(RalnevanWebViewArchClassic.this, mWebView.activity(), message);
        } catch (Exception ex) {
          MLog.e(TAG, "Failed to send messages to tunnel client", ex);
        }
      }
      
      @Override
      public void onReceivedError(int errorCode, String description) {
        mDocumentLoader.onReceivedError(errorCode, description);
      }
    }), new WebChromeClient() {
      public void onProgressChanged(WebView view, int progress) {
        // Once the activity is finishing, progress is not forwarded; a load still in progress is
        // aborted and the progress dialog is dismissed.
        if (activity.isFinishing()) {
          // If our activity was canceled and the webview progress is still happening, ensure that
          // we cancel out the load immediately.
          if (mDocumentLoader.status() == Status.Loading) {
            mDocumentLoader.abort();
          }
          
          // We should also tell the activity to dismiss the progress dialog
          mArchCallback.onRequestDismissProgressDialog();
        } else {  
          mDocumentLoader.onProgressChanged(progress);
        }
      }
    });
    
    // Enable drawing cache for screenshotting
    mWebView.setDrawingCacheEnabled(true);
    mWebView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
    
    // Create the document loader
    mDocumentLoader = new RalnevanWebViewDocumentLoader(mWebView);
    
    // The WebView is restored before the stack is read so the history the stack's step counts rely
    // on is back in place.
    if (isRestoring) {
      MLog.i(TAG, "Classic - Restore from saved instance state.");
      // Have the WebView restore its own state first.
      mWebView.restoreState(icicle);
      
      // The experience stack as well.
      mExperienceStack = icicle.getParcelable(BUNDLE_KEY_EXPERIENCE_STACK);
      
      // Send out the callback with the results.
      presentCallback.onPresentationComplete(PresentedState.RestoredWebView, 
                                             currentWebView(), 
                                             currentExperience(),
                                             mExperienceStack.currentExperienceOptions(), 
                                             currentTab(), 
                                             mExperienceStack.currentTabOptions(),
                                             mExperienceStack.lastTab());
    } else {
      // Init a new experience stack
      mExperienceStack = new RalnevanWebViewExperienceStack();
    }
  }

  /**
   * The WebView history and the experience stack are saved together; restoring one without the
   * other would leave step counts out of step with history.
   */
  public void onSaveInstanceState(Bundle icicle) {
    MLog.i(TAG, "Classic - onSaveInstanceState");
    mWebView.saveState(icicle);
    icicle.putParcelable(BUNDLE_KEY_EXPERIENCE_STACK, mExperienceStack);
  }
  
  public void onFinish() {
    MLog.i(TAG, "Classic - onFinish");
    // Abort any page loads
    
    if (mDocumentLoader != null) {
      mDocumentLoader.abort();
    }
  }
  
  // Functionality methods
  public void presentExperienceWithOptions(final Activity activity, String cppExperienceName, final JSONObject experienceOptions) {
    MLog.i(TAG, "Classic - Present experience " + cppExperienceName + " with options.");
    
    // First, check if the desired experience is mapped in our config. If not, die.
    Experience desiredExperience = null;
    if (cppExperienceName != null) {
       desiredExperience = mConfig.getMappedExperienceForName(cppExperienceName);
    }
    
    if (desiredExperience == null) {
      // Die, we don't have a valid experience!
      MLog.e(TAG, "The experience name " + cppExperienceName + " is invalid!");
      if (mPresentCallback != null) {
        mPresentCallback.onPresentationError(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
      }
      return;
    }
    
    boolean didChangeExperiences = false;
    
    // If our current experience is different from our desired experience, that means we need to push a new experience.
    if (mExperienceStack.currentExperience() != desiredExperience) {
      didChangeExperiences = true;
    }
    
    // Find out what the default tab for the desired experience is and load it up.
    final Tab defaultTab = desiredExperience.getDefaultTab();
    if (defaultTab == null) {
      // Again die, no default tab found!
      MLog.e(TAG, "Experience " + desiredExperience.name() + " has no default tab!");
      if (mPresentCallback != null) {
        mPresentCallback.onPresentationError(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
      }
      return;
    }
    final boolean didChangeExp = didChangeExperiences;
    
    // Do the pre-config
    preconfigureWebViewForExperienceAndTab(desiredExperience, defaultTab);
    
    // Attempt to load the tab in the WebView
    MLog.i(TAG, "Attempting to load default tab " + defaultTab.name() + " in experience " + desiredExperience.name());
    final Experience experience = desiredExperience;
    mDocumentLoader.loadTab(activity, defaultTab, new RalnevanWebViewDocumentLoader.IRalnevanWebViewDocumentLoader() {
      
      public void onLoadComplete() {
        // Without caller options, the options of the current stack top are carried over to the
        // pushed entry.
        JSONObject options_ = experienceOptions;
        if (options_ == null) {
          options_ = mExperienceStack.currentExperienceOptions();
        }
        // The experience is only pushed onto the stack once the load has completed.
        mExperienceStack.pushExperienceAndTab(experience, options_, defaultTab, null);
        mExperienceStack.printStack();
        
        if (mPresentCallback != null) {
          // didChangeExp was captured before the load; it picks the state reported, not whether
          // anything was pushed.
          PresentedState resultState = didChangeExp ? PresentedState.PresentedExperienceAndTab : PresentedState.PresentedTabInCurrentExperience;
          mPresentCallback.onPresentationComplete(resultState, 
                                                  currentWebView(), 
                                                  experience, 
                                                  options_, 
                                                  defaultTab, 
                                                  mExperienceStack.currentTabOptions(), 
                                                  mExperienceStack.lastTab());
        }
      }
      
      public void onLoadError(Error e) {
        if (mPresentCallback != null)
          mPresentCallback.onPresentationError(e);
      }
      
      public void onLoadCancel() {
      }
    }, mArchCallback);
  }
  
  public void presentTabWithOptions(final Activity activity, String cppTabName, final JSONObject tabOptions) {
    MLog.i(TAG, "Classic - Present tab " + cppTabName + " with options.");    
    // Find out if we have a tab with the desired name in our current experience
    
    final Experience currentExperience = mExperienceStack.currentExperience();
    Tab desiredTab = null;
    if (currentExperience != null) { 
      desiredTab = currentExperience.getTabForName(cppTabName);
    }
    if (desiredTab != null) {
      // Do the pre-config
      preconfigureWebViewForExperienceAndTab(currentExperience, desiredTab);
      
      // Attempt to load the tab in the WebView
      MLog.i(TAG, "Attempting to load tab " + desiredTab.name() + " in current experience (" + currentExperience.name() + ")");
      final Tab tab = desiredTab;
      mDocumentLoader.loadTab(activity, desiredTab, new RalnevanWebViewDocumentLoader.IRalnevanWebViewDocumentLoader() {
        
        public void onLoadComplete() {
          JSONObject expOptions = mExperienceStack.currentExperienceOptions();
          // The tab is only pushed onto the stack once the load has completed.
          mExperienceStack.pushExperienceAndTab(currentExperience, expOptions, tab, tabOptions);
          mExperienceStack.printStack();
          
          if (mPresentCallback != null)
            mPresentCallback.onPresentationComplete(PresentedState.PresentedTabInCurrentExperience, 
                                                    currentWebView(), 
                                                    currentExperience, 
                                                    expOptions, 
                                                    tab,
                                                    tabOptions,
                                                    mExperienceStack.lastTab());
        }
        
        public void onLoadError(Error e) {
          if (mPresentCallback != null)
            mPresentCallback.onPresentationError(e);
        }
        
        public void onLoadCancel() {
        }
      }, this.mArchCallback);
    } else {
      // We didn't have the desired tab in the current experience, check the sitemap for
      // the experience that contains the desired tab.
      String experienceName = RalnevanWebViewSitemap.getExperienceNameHostingTabWithName(cppTabName);
      if (experienceName != null) {
        MLog.i(TAG, "Found tab in experience " + experienceName);
        // That accomplished, now go and try to present the experience with the desired tab!
        presentExperienceWithTabAndOptions(activity, experienceName, null, cppTabName, tabOptions);
      } else {
        MLog.e(TAG, "No experience found containing tab named " + cppTabName + "!");
        if (mPresentCallback != null)
          mPresentCallback.onPresentationError(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
        return;
      }
    }
  }
  
  public void presentExperienceWithTabAndOptions(final Activity activity, String cppExperienceName, JSONObject options, String cppTabName, JSONObject tabOptions) {
    MLog.i(TAG, "Classic - Present experience " + cppExperienceName + " with tab " + cppTabName + " and options");
    
    Experience desiredExperience = null;
    if (cppExperienceName != null) {
      desiredExperience = mConfig.getMappedExperienceForName(cppExperienceName);
    }
    
    if (desiredExperience == null) {
      // Die, we don't have a valid experience!
      MLog.e(TAG, "The experience name " + cppExperienceName + " is invalid!");
      if (mPresentCallback != null) {
        mPresentCallback.onPresentationError(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
      }
      return;
    }
    
    // If our desired experience is the current one, we present the tab in the current experience.
    if (mExperienceStack.currentExperience() == desiredExperience) {
      presentTabWithOptions(activity, cppTabName, tabOptions);
      return;
    }
    
    // Try to find the desired tab in the experience
    final Tab desiredTab = desiredExperience.getTabForName(cppTabName);
    if (desiredTab == null) {
      // No tab returned, die
      MLog.e(TAG, "The tab named " + cppTabName + " does not exist in the experience named " + cppExperienceName + "!");
      if (mPresentCallback != null) {
        mPresentCallback.onPresentationError(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
      }
      return;
    }
    
    // Do the pre-config
    preconfigureWebViewForExperienceAndTab(desiredExperience, desiredTab);
    
    // Attempt to load the tab in the WebView
    MLog.i(TAG, "Attempting to load tab " + desiredTab.name() + " in experience " + desiredExperience.name());
    final Experience exp = desiredExperience;
    mDocumentLoader.loadTab(activity, desiredTab, new RalnevanWebViewDocumentLoader.IRalnevanWebViewDocumentLoader() {
      
      public void onLoadComplete() {
        // The experience is only pushed onto the stack once the load has completed.
        mExperienceStack.pushExperienceAndTab(exp, options, desiredTab, tabOptions);
        mExperienceStack.printStack();
        
        if (mPresentCallback != null)
          mPresentCallback.onPresentationComplete(PresentedState.PresentedExperienceAndTab, 
                                                  currentWebView(), 
                                                  exp, 
                                                  options, 
                                                  desiredTab, 
                                                  tabOptions,
                                                  mExperienceStack.lastTab());
      }
      
      public void onLoadError(Error e) {
        if (mPresentCallback != null)
          mPresentCallback.onPresentationError(e);
      }
      
      public void onLoadCancel() {
      }
    }, mArchCallback);
  }
  
  /**
   * Configures the WebView with the properties of the given Experience and 
   * Tab before loading content.
   * @param exp Experience to configure the WebView with
   * @param tab Tab to configure the WebView with
   */
  private void preconfigureWebViewForExperienceAndTab(Experience exp, Tab tab) {
    // Set the cache mode of the WebView
    setCacheModeForTab(tab);

    // If the Experience wants a transparent background, we set the alpha 
    // channel to 0 of the background.

    boolean shouldBeTransparent = exp.transparentBackground().toBoolean(mConfig.transparentBackground());
    // Transparency wins over any colour; the experience setting falls back to the config value
    // when unset.
    if (shouldBeTransparent) {
      mWebView.setBackgroundColor(Color.argb(0x00, 0x00, 0x00, 0x00));
    } else if (exp.backgroundColor() != null) {
      mWebView.setBackgroundColor(exp.backgroundColor());
    } else {
      mWebView.setBackgroundColor(mConfig.backgroundColor());
    }
  }
  
  /**
   * Configures caching for the given tab.
   * @param tab Tab whose caching setting is applied
   */
  private void setCacheModeForTab(Tab tab) {
    // The mode set follows the tab's caching flag: LOAD_NO_CACHE when disabled, else LOAD_DEFAULT.
    MLog.i(TAG, "Setting caching for tab " + tab.name() + " to " + !tab.getDisableCaching());
    mWebView.getSettings().setCacheMode(tab.getDisableCaching() ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
  }
  
  /**
   * Dismissal is allowed when there is no current experience; otherwise the experience setting,
   * falling back to config, must not disable it.
   */
  private boolean allowImplicitDismissal() {
    return currentExperience() == null || !currentExperience().getDisableImplicitDismiss().toBoolean(mConfig.getDisableImplicitDismiss());
  }
  
  /**
   * Loads the current tab in the experience stack from the WebView history.
   * @param steps number of steps to go back or forward in history
   */
  private void loadCurrentTabFromHistoryWithSteps(int steps) {
    setCacheModeForTab(mExperienceStack.currentTab());
    
    mDocumentLoader.goBackOrForwardToTab(steps, mExperienceStack.currentTab(), new RalnevanWebViewDocumentLoader.IRalnevanWebViewDocumentLoader() {
      public void onLoadComplete() {
        JSONObject expOptions = mExperienceStack.currentExperienceOptions();
        if (mPresentCallback != null)
          mPresentCallback.onPresentationComplete(PresentedState.PresentedTabInCurrentExperience, 
                                                  currentWebView(), 
                                                  mExperienceStack.currentExperience(), 
                                                  expOptions, 
                                                  mExperienceStack.currentTab(), 
                                                  mExperienceStack.currentTabOptions(),
                                                  mExperienceStack.lastTab());
      }
      
      public void onLoadError(Error e) {
        if (mPresentCallback != null)
          mPresentCallback.onPresentationError(e);
      }
      
      public void onLoadCancel() {
      }
    }, mArchCallback);
  }
  
  
  public void popExperience() {
    MLog.i(TAG, "Classic - pop experience");
    
    // On the last experience the page is asked to handle exit first; the web view is dismissed
    // only if no script was run.
    if (mExperienceStack.isLastExperience()) {
      MLog.i(TAG, "Classic - last experience, handling exit or dismissing web view");
      // Going back on the last experience will attempt to cause a page-defined handleExit but with the
      // last flag enabled.
      if (!handleExitWebView(true)) {
        // Nothing handled the exit, so ask the arch callback to dismiss the web view.
        mArchCallback.onRequestDismissWebView(null);
      }
    } else {
      // The number of tabs from the top of the stack to the first tab. This is to find out *exactly* how far back in history
      // we need to go to get back to the first tab.
      int numTabs = mExperienceStack.tabsInCurrentStackItem();
      mExperienceStack.popExperience();
      mExperienceStack.printStack();
      loadCurrentTabFromHistoryWithSteps(-numTabs);
    }
    
  }
  
  public boolean goBack() {
    MLog.i(TAG, "Classic - go back (pop tab)");
    boolean handled = false;
    
    // Returns true whenever a WebView exists, even when nothing was popped because implicit
    // dismissal is disabled.
    if (mWebView != null) {
      handled = true;
      // How many tabs are in the current stack item?
      int tabCount = mExperienceStack.tabsInCurrentStackItem();
      
      // Example: with 3 tabs in the item, one is popped and history moves back 1 entry to the
      // second tab.
      if (tabCount > 1) {
        // More than one tab in the stack, so we simply pop the tab.
        mExperienceStack.popTab();
        mExperienceStack.printStack();
        loadCurrentTabFromHistoryWithSteps(-1);
      } else if (tabCount == 1) {
        // Only one tab left on the stack, meaning this is the last tab in the experience.
        // Otherwise known as "implicit dismissal".
        if (allowImplicitDismissal()) {
          MLog.i(TAG, "Classic - pop the last tab in experience");
          popExperience();
        }
      } else {
        MLog.w(TAG, "Classic - no tabs left to pop!");
        // There are no tabs in the stack, so attempt to exit the web view.
        handleExitWebView(false);
      }
    }
    
    return handled;
  }
  
  public RalnevanWebView currentWebView() {
    return mWebView;
  }
  public Experience currentExperience() {
    return mExperienceStack.currentExperience();
  }
  public Tab currentTab() {
    return mExperienceStack.currentTab();
  }
  
  public RalnevanWebViewDocumentLoader currentDocumentLoader() {
    return mDocumentLoader;
  }
  
  public void documentReadyPing() {
    mDocumentLoader.onDocumentReadyPing();
  }
  
  public void presentPageWithKey(final Activity activity, String experienceName) {
    presentExperienceWithOptions(activity, experienceName, null);
  }
  
  public boolean handleExitWebView(boolean lastExperience) {
    Tab tab = mExperienceStack.currentTab();
    boolean handledExit = false;
    
    // Script is run only for a loaded internal tab; returns false otherwise so callers can dismiss
    // natively.
    if (mDocumentLoader.documentLoaded() && tab != null && tab.isInternal()) {
      MLog.i(TAG, "Have to exit web view, handle exit (implicit dismiss: " + allowImplicitDismissal() + ")");
      // Rely on the handleExit JS method to do the right thing.
      // dismissWindow is only a fallback on an explicit exit or if implicit dismissal is enabled.
      mWebView.runJavaScript("(JSUIWindow.handleExitWebView||window.handleExit" + ((lastExperience || allowImplicitDismissal()) ? "||JSUIWindow.dismissWindow" : "") + "||function(){})()");
      handledExit = true;
    }
    return handledExit;
  }
  
  public void requestDismiss(List<String> arr) {
    if (mArchCallback != null) {
      mArchCallback.onRequestDismissWebView(arr);
    } else {
      MLog.w(TAG, "No callback, unable to request web view dismiss!");
    }
  }
  
  public void requestQuit(Activity activity) {
    if (mArchCallback != null) {
      mArchCallback.onRequestQuitApplication(activity);
    } else {
      MLog.w(TAG, "No callback, unable to request application quit!");
    }
  }
  
  public void onConsoleMessage(String message, boolean error) {
    // If the message is an error, and we're still loading, we fire an error on the document loader
    if (error && mDocumentLoader.status() == Status.Loading) {
      mDocumentLoader.onJsConsoleError(message);
    }
    RalnevanWebViewUtils.logJsConsoleMessage(message, error);
  }
  
  public boolean needsUnwrappingHelp() {
    return true;
  }
  
  public void receiveMessage(String message) {
    MLog.v(TAG, "Ralnevan webview sendMessage: " + message);
    // A null message injects an empty array; otherwise the message is escaped before being placed
    // inside the script.
    this.mWebView.loadUrl("javascript:Router.incomingMessages([" + ((message == null) ? "" : RalnevanWebViewUtils.JSSafeString(message)) + "]);");
  }
}
