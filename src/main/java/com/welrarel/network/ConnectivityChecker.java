package com.welrarel.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Checks the network, then lets the listener go on either way: SipService reports a missing
 * network itself.
 */
public class ConnectivityChecker {

    public interface ConnectivityListener {
        void onComplete();
    }

    private final Activity activity;
    private final ConnectivityListener listener;

    public ConnectivityChecker(Activity activity, ConnectivityListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void checkConnectivity() {
        Logger.log("network connected: " + NetworkUtils.isNetworkConnected(
                (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE)));
        this.listener.onComplete();
    }
}
