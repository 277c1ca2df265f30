/*
 * Tells whether an active network is connected.
 */
package com.solvetra.kaza.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {

    /**
     * The application context, handed over by AudioCacheService.onCreate.
     */
    static Context context;

    public static boolean isConnected() {
        // Needs context set first; a null context throws NullPointerException.
        ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
