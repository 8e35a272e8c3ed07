/*
 * Receives a broadcast and reopens MainActivity with the START_KEY extra set to true. It does so
 * only when MainActivity.readConnectionStatus returns true for this context.
 */
package com.obletec.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obletec.android.app.MainActivity;

public class VPNStarter extends BroadcastReceiver {

    public static final String START_KEY = "areb";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!MainActivity.readConnectionStatus(context)) {
            return;
        }

        Intent activityIntent = new Intent(Intent.ACTION_MAIN);
        activityIntent.setClass(context, MainActivity.class);

        // NEW_TASK is required because a receiver's context is not an activity, and starting an
        // activity from it needs a new task.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra(START_KEY, true);

        context.startActivity(activityIntent);
    }
}
