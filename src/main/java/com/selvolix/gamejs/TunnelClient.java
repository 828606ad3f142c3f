/*
 * Logs console messages from the tunnel at error or debug level and passes received messages to
 * NgJNI.RalnevanReceiveMessage along with the tunnel id given at construction.
 */
package com.selvolix.gamejs;

import com.ralnevan.global.android.RalnevanTunnelClient;

class TunnelClient implements RalnevanTunnelClient {

    private int mTunnelId;

    public TunnelClient(int tunnelId) {
        mTunnelId = tunnelId;
    }

    @Override
    public void onConsoleMessage(String message, boolean isError) {
        if (isError) {
            Log.e("Ralnevan NDK", message);
        } else {
            Log.d("Ralnevan NDK", message);
        }
    }

    @Override
    public void receiveMessage(String message) {
        NgJNI.RalnevanReceiveMessage(message, mTunnelId);
    }

    @Override
    public boolean needsUnwrappingHelp() {
        return false;
    }
}
