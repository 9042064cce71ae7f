/*
 * Static check of network state that needs no caller context: it takes the running application
 * from ActivityThread, asks its ConnectivityManager for the active network and treats a missing
 * manager or network as offline.
 */
package com.Lannevio.top.music;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * True when the system's connectivity service reports a connected network.
     */
    public static boolean isConnected() {
        Context context = ActivityThread.currentApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
