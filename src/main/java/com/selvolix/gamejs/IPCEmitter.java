package com.selvolix.gamejs;

/**
 * Names the services the script may ask about (NgJNI.getIsServiceRunning). This app declares
 * none, so every service number names no class and reads as not running.
 */
public class IPCEmitter {

    public static String getServiceClassName(int serviceEnum) {
        return null;
    }
}
