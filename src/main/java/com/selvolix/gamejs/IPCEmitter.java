package com.selvolix.gamejs;

import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.selvolix.gamejs.activity.GameJSActivity;

/**
 * Names the services the script may ask about (NgJNI.getIsServiceRunning): number n, an enum
 * value from 0, names the n-th service the app's own manifest declares; a number past the end
 * names no class and reads as not running.
 */
public class IPCEmitter {

    public static String getServiceClassName(int serviceEnum) {
        try {
            GameJSActivity activity = GameJSActivity.getActivity();
            ServiceInfo[] services = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SERVICES).services;
            return serviceEnum < services.length ? services[serviceEnum].name : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
