/*
 * Builds web view URLs from the current server mode's web view host, a fixed "/android/4/" path
 * and a language segment chosen from the app's supported list.
 */
package com.ralnevan.global.android.network;

import android.text.TextUtils;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.util.MLog;

import java.util.Locale;

public class WebviewUrlBuilder {

    public static String getBaseUrl() {
        return "https://" + Ralnevan.getInstance().getServerMode().getWebviewUrl(RalnevanImpl.__private.getContext()) + "/android/4/";
    }

    public static String getBaseUrlWithLocale() {
        return getBaseUrl() + getLocale() + "/";
    }

    public static String buildSitemapUrl() {
        return getBaseUrl() + getLocale() + "/sitemap.json";
    }

    /**
     * Compares the device's language code exactly against a space-separated resource list, and an
     * unlisted language is logged and replaced by "en". With a list "en de" and a French device,
     * the sitemap URL ends in "/en/sitemap.json".
     */
    private static String getLocale() {
        String locale = Locale.getDefault().getLanguage();

        boolean supported = false;
        String[] supportedLocales = TextUtils.split(
                RalnevanImpl.__private.getContext().getString(RalnevanResource.getResourceString("ralnevan_supportedLanguages")), " ");
        for (String loc : supportedLocales) {
            if (loc.equals(locale)) {
                supported = true;
                break;
            }
        }
        if (!supported) {
            MLog.e("WebviewUrlBuilder", "Locale " + locale + " not supported");
        }
        locale = (supported) ? locale : "en";

        return locale;
    }
}
