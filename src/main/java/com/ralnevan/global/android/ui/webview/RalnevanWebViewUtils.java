/*
 * Collects static helpers for the web view layer: escaping text for JavaScript literals, logging
 * page console output, checking whether a URL answers before it is loaded, and closing streams and
 * readers without throwing. JavaScriptInjector builds up a script through chained calls that set
 * values on, and call handlers of, the page's JSUIWindow object, then commit runs the whole script
 * on the UI thread. Unit, Trilean and IntegerValue describe sizes and three-state settings.
 * IntegerValue writes itself to a Parcel and reads itself back with a presence flag, so null
 * values survive the round trip.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.util.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RalnevanWebViewUtils
{
    private static final String TAG = "RalnevanWebViewUtils";
    private static final String CONSOLE_TAG = "RalnevanWebViewConsole";

    /**
     *  Escapes the line separator (U+2028) and paragraph separator (U+2029) characters,
     *  which are not allowed inside JavaScript string literals and would otherwise
     *  put the webview into a bad state.
     *  
     * @param pin Input string
     * @return Fixed string.
     */
    public static String JSSafeString(String pin)
	{
    	// Null becomes an empty string, so callers can concatenate the result straight into script
    	// text.
    	if (pin == null)
    	{
    		return "";
    	}
    	else
    	{
			// Each separator is replaced by the six characters backslash, u, 2, 0, 2, 8 (or 9),
			// which JavaScript reads back as the same character.
			String pout = pin.replace(String.valueOf((char) 0x2028), "\\u2028");
			pout = pout.replace(String.valueOf((char) 0x2029), "\\u2029");
			return pout;
    	}
	}

    /**
     * Page errors go to the error level and all other console output to verbose, both under
     * CONSOLE_TAG rather than TAG.
     */
    public static void logJsConsoleMessage(String msg, boolean is_error)
    {
        if (is_error)
        {
            MLog.e(CONSOLE_TAG, msg);
        }
        else
        {
            MLog.v(CONSOLE_TAG, msg);
        }
    }

    /**
     * Used by pingURL to validate a url.
     */
    protected enum PingUrlResult
    {
        NoConnectivityManager,
        NoContext,
        NetworkUnavailable,
        NetworkNotConnected,
        Success,
        InvalidResponseCodeReturned,
        ConnectToUrlFailed,
        GeneralException;
        
        /**
         * The helpers below sort failures into local setup (no context or connectivity service),
         * network state, and the HTTP request itself; GeneralException belongs to none of those
         * groups but still counts under isFailure.
         */
        public boolean isSuccess()
        {
            return this == PingUrlResult.Success;
        }
        
        public boolean isFailure()
        {
            return this != PingUrlResult.Success;
        }
        
        public boolean isNetworkFailure()
        {
            return this == PingUrlResult.NetworkUnavailable ||
                   this == PingUrlResult.NetworkNotConnected;
        }

        public boolean isLocalFailure()
        {
            return this == PingUrlResult.NoConnectivityManager ||
                   this == PingUrlResult.NoContext;
        }
        
        public boolean isPingFailure()
        {
            return this == PingUrlResult.ConnectToUrlFailed ||
                   this == PingUrlResult.InvalidResponseCodeReturned;
        }
    };

    public static PingUrlResult pingUrl(String url)
    {
        PingUrlResult result;
        MLog.i(TAG, "Checking HTTP response of GET " + url.toString());
        if (url.startsWith("file:///"))
        {
            result = PingUrlResult.Success;
        }
        else
        {
            try
            {
                Context context = RalnevanImpl.__private.getContext();

                if (context == null)
                {
                    MLog.i(TAG, "No Context");
                    result = PingUrlResult.NoContext;
                }
                else
                {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (cm == null)
                    {
                        MLog.i(TAG, "No ConnectivityManager");
                        result = PingUrlResult.NoConnectivityManager;
                    }
                    else
                    {
                        // getActiveNetworkInfo returns null when no default network is active,
                        // which maps to NetworkUnavailable.
                        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                        if (networkInfo == null)
                        {
                            MLog.i(TAG, "No network");
                            result = PingUrlResult.NetworkUnavailable;
                        }
                        else
                        {
                            if (networkInfo.isConnectedOrConnecting())
                            {
                                // openConnection does not connect yet, so the timeouts set below
                                // still take effect for connect().
                                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                                // setFollowRedirects is static and changes the default for every
                                // HttpURLConnection in the process, not only this one.
                                HttpURLConnection.setFollowRedirects(true);
                                // Connecting and reading the response each have a timeout of
                                // 30 seconds.
                                con.setConnectTimeout(30 * 1000);
                                con.setReadTimeout(30 * 1000);
                                int responseCode;
                                // disconnect runs in finally, so the connection is released even
                                // when connect or getResponseCode throws; that IOException then
                                // becomes ConnectToUrlFailed below.
                                try
                                {
                                    con.connect();
                                    responseCode = con.getResponseCode();
                                }
                                finally
                                {
                                    con.disconnect();
                                }
                                // Only 2xx counts: 200 or 204 give Success, while 404 or 500 give
                                // InvalidResponseCodeReturned.
                                if ((responseCode >= 200) && (responseCode < 300))
                                {
                                    result = PingUrlResult.Success;
                                }
                                else
                                {
                                    result = PingUrlResult.InvalidResponseCodeReturned;                                
                                }
                                
                                MLog.i(TAG, "Response Code for " + responseCode + " -> " + ((result == PingUrlResult.Success) ? "ok" : "not ok"));
                            }
                            else
                            {
                                MLog.i(TAG, "Network not connected.");
                                result = PingUrlResult.NetworkNotConnected;
                            }
                        }
                    }
                }
            }
            catch (IOException iox)
            {
                // Any IOException, including a timeout or a malformed URL, maps to
                // ConnectToUrlFailed; other exceptions, such as the cast failing for a URL that
                // does not open an HTTP connection, map to GeneralException.
                MLog.e(TAG, "Error checking HTTP response for " + url.toString(), iox);
                result = PingUrlResult.ConnectToUrlFailed;
            }
            catch (Exception e)
            {
                MLog.e(TAG, "Exception when validating url " + url + "\n", e);
                result = PingUrlResult.GeneralException;
            }
        }

        return result;
    }

    /**
     * Null streams are ignored, and a failing close is logged as a warning instead of being
     * thrown, which keeps the call usable inside a finally block.
     */
    public static void closeStream(String tag, InputStream stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException iox)
            {
                MLog.w(TAG, "Failed to close " + stream.getClass().getSimpleName() + " properly.");
            }
        }
    }

    /**
     * Same behaviour as the InputStream overload, for output streams.
     */
    public static void closeStream(String tag, OutputStream stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException iox)
            {
                MLog.w(TAG, "Failed to close " + stream.getClass().getSimpleName() + " properly.");
            }
        }
    }

    /**
     * Reader counterpart of closeStream: null is ignored and an IOException on close is only
     * logged.
     */
    public static void closeReader(String tag, Reader reader)
    {
        if (reader != null)
        {
            try
            {
                reader.close();
            }
            catch (IOException iox)
            {
                MLog.w(TAG, "Failed to close " + reader.getClass().getSimpleName() + " properly.");
            }
        }
    }
    
    /**
     * Simplify the creation of JavaScript commands to execute within a RalnevanWebView.
     */
    public static class JavaScriptInjector
    {
        /**
         * Script text built up by the builder methods; each call appends statements, and commit
         * sends all of it at once without clearing it.
         */
        private StringBuffer mJs = new StringBuffer();
        private RalnevanWebView mWebView = null;
        private Activity mActivity = null;

        public JavaScriptInjector(RalnevanWebView webView, Activity activity)
        {
            mWebView = webView;
            mActivity = activity;
        }

        /**
         * Runs the accumulated script on the UI thread after a one-millisecond timer delay. The
         * task cancels its own timer first, which ends the timer's thread after this single run,
         * then posts to mActivity, which must be non-null whenever a web view was given. The
         * script is read from mJs only when the UI runnable runs, so anything appended before then
         * is included.
         */
        public void commit()
        {
            if (mWebView != null)
            {
                    final Timer timer = new Timer();
                    timer.schedule(
                        new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                timer.cancel();
                                mActivity.runOnUiThread(
                                    new Runnable()
                                    {
                                        public void run()
                                        {
                                            mWebView.runJavaScript(mJs.toString());
                                        }
                                    }
                                );
                            }
                        },
                        1L
                    );
            }
            else
            {
                MLog.e(TAG, "Web view in JavaScriptInjector is null, unable to inject!");
            }
        }
        
        /**
         * Set common experience options and tab options (e.g. JSUIWindow)
         * 
         * All of these objects are optional, but a new tab cannot be spawned from this call.
         * 
         * @param currentExpereince The current experience object.
         * @param options The current experience options.
         * @param newTab The current tab object.
         * @param tabOptions The current tab options.
         * @param lastTab The previously presented tab.
         * @return The current object.
         */
        public JavaScriptInjector setExperienceAndTabData(
            RalnevanWebViewExperience.Experience currentExpereince,
            JSONObject options,
            RalnevanWebViewExperience.Tab newTab,
            JSONObject tabOptions,
            RalnevanWebViewExperience.Tab lastTab)
        {
            // Names are wrapped in single quotes after JSSafeString; a null experience, tab or
            // last tab gives an empty string.
            mJs.append("JSUIWindow.experienceName='" + JSSafeString((currentExpereince != null) ? currentExpereince.name() : "") + "';");
            // Options are inserted as JSON object literals, with {} used when they are null.
            mJs.append("JSUIWindow.experienceOptions=" + ((options != null) ? options.toString(): "{}") + ";");
            mJs.append("JSUIWindow.tabName='" + JSSafeString((newTab != null) ? newTab.name() : "") + "';");
            mJs.append("JSUIWindow.tabOptions=" + ((tabOptions != null) ? tabOptions.toString() : "{}") + ";");
            mJs.append("JSUIWindow.lastTabPresented='" + JSSafeString((lastTab != null) ? lastTab.name() : "") + "';");
            return this;
        }
        
        public JavaScriptInjector callOnExperienceLaunched()
        {
            // The expression (handler||function(){})() calls the page's handler when it is defined
            // and an empty function otherwise, so a page without the handler does not throw.
            mJs.append("(JSUIWindow.onExperienceLaunched||function(){})();");
            return this;
        }
        
        public JavaScriptInjector callOnTabPresented(String tabName)
        {
            // The tab name is passed to the handler as a single-quoted string argument.
            mJs.append("(JSUIWindow.onTabPresented||function(){})('" + JSSafeString(tabName) + "');");
            return this;
        }

        public JavaScriptInjector callOnTabShown()
        {
            mJs.append("(JSUIWindow.onShown||function(){})();");
            return this;
        }
    }

    /**
     * Size unit: dip values are multiplied by a scale, unscaled pixels are used as they are, and
     * percent is taken of a reference value; see IntegerValue.scaledTo.
     */
    public static enum Unit
    {
        DeviceIndependentPixels, UnscaledPixels, Percent;

        /**
         * Returns the first unit whose alias list contains the given text, checked in the order
         * Percent, DeviceIndependentPixels, UnscaledPixels, or else the supplied default. str must
         * not be null.
         */
        public static Unit fromString(String str, Unit defaulted)
        {
            // Turning '|' into a space stops input from matching across the separators: "px|dip"
            // becomes "px dip", which none of the lists contains.
            str = str.replace('|', ' ');
            if ("%|percent|pc".contains(str))
            {
                defaulted = Percent;
            }
            else if("pixels|px|dip".contains(str))
            {
                defaulted = DeviceIndependentPixels;
            }
            else if("unscaledpixels|upx|ddp".contains(str))
            {
                defaulted = UnscaledPixels;
            }
            
            return defaulted;
        }
    }

    public static enum Trilean
    {
        On, Off, Unset;

        /**
         * Unset defers to the caller: Unset.toBoolean(true) is true and Unset.toBoolean(false) is
         * false, while On and Off ignore the argument.
         */
        public boolean toBoolean(boolean valueIfUnset)
        {
            return (this == Unset) ? valueIfUnset : (this == On);
        }
    }

    /**
     * A size number paired with the Unit that says how to turn it into pixels.
     */
    public static class IntegerValue
    {
        private int mValue;
        private Unit mUnit;

        public IntegerValue(int value, Unit unit)
        {
            mValue = value;
            mUnit = unit;
        }

        public int value()
        {
            return mValue;
        }

        public Unit unit()
        {
            return mUnit;
        }

        /**
         * Uses a scale of 1, so a dip value comes back unchanged.
         */
        public int scaledTo(int value)
        {
            return scaledTo(value, 1.0f);
        }

        /**
         * Example: 25 Percent of 400 gives 100, and the cast truncates toward zero, so 33 Percent
         * of 10 gives 3; UnscaledPixels returns the value as is; DeviceIndependentPixels falls
         * through to scale times the value, so 10 at scale 2.5 gives 25.
         */
        public int scaledTo(int value, float scale)
        {
            switch (mUnit)
            {
                case Percent:
                    return (int) (0.01f * (float) mValue * (float) value);
                case UnscaledPixels:
                    return mValue;
            }

            return (int) (scale * (float) mValue);
        }

        /**
         * Writes a presence flag first: 0 alone for null, otherwise 1 followed by the value and
         * the unit's enum name, which readFromParcel reads back in the same order.
         */
        public static void writeToParcel(IntegerValue value, android.os.Parcel parcel)
        {
            if (value == null)
            {
                parcel.writeInt(0); // No value follows
            }
            else
            {
                parcel.writeInt(1); // Value follows
                parcel.writeInt(value.value());
                parcel.writeString(value.unit().name());
            }
        }

        public static IntegerValue readFromParcel(android.os.Parcel parcel)
        {
            // A flag of 0 means nothing else was written for this value.
            if (parcel.readInt() == 0)
            {
                return null;
            }
            else
            {
                int value = parcel.readInt();
                try
                {
                    // An unrecognised unit name gives null after the value and the name have both
                    // been read, so later reads from the parcel stay aligned.
                    Unit unit = Unit.valueOf(parcel.readString());
                    return new IntegerValue(value, unit);
                }
                catch (IllegalArgumentException iaex)
                {
                    MLog.e(TAG, "Failed to read IntegerValue unit from parcel! (value is " + value + ")");
                }
                
                return null;
            }
        }
    }
}
