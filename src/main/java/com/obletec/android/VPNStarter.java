package com.obletec.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obletec.android.app.MainActivity;

public class VPNStarter extends BroadcastReceiver {

    public static final String START_KEY = "areb";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Does nothing unless the stored connection status is true.
        if (!MainActivity.readConnectionStatus(context)) {
            return;
        }

        Intent serviceIntent = new Intent(Intent.ACTION_MAIN);
        serviceIntent.setClass(context, MainActivity.class);

        // Needed because the context given to a receiver is not an Activity.
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        serviceIntent.putExtra(START_KEY, true);

        context.startActivity(serviceIntent);
    }
}
