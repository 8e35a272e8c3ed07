package com.obletec.android.app.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

final class Connectivity {
    private Connectivity() {
    }

    /**
     * Whether the active network is connected; false when there is no active network.
     */
    static boolean isConnected(@NonNull Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return (networkInfo != null) && networkInfo.isConnected();
    }
}
