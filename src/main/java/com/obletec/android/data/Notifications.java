/*
 * Posts and removes the app's notifications, each of which opens MainActivity through an explicit
 * launcher intent. showPush posts a text notification under one ID, so a newer push replaces the
 * older one. showShortcut posts an ongoing "Not connected" notification under another ID, which
 * hideShortcut removes. Both build their tap target with TaskStackBuilder from a copy of
 * INTENT_MAIN.
 */
package com.obletec.android.data;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.io.Closeable;

final class Notifications implements DataContract.Notifications, Closeable {
    private static final String PACKAGE_NAME = "com.obletec.android";
    private static final String CLASS_NAME = "com.obletec.android.app.MainActivity";
    private static final ComponentName COMPONENT_NAME = new ComponentName(PACKAGE_NAME, CLASS_NAME);
    /**
     * Launcher intent aimed at MainActivity by component; it is shared and static, so it is copied
     * before any change.
     */
    static final Intent INTENT_MAIN = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(COMPONENT_NAME);
    private static final String PRIMARY_CHANNEL = "primary";
    private static final int NOTIFICATION_ID_MAIN = 0, NOTIFICATION_ID_PUSH = 1, REQUEST_CODE = 0;
    private final NotificationManager mManager;
    private final PackageManager mPackageManager;
    private final String mPackageName;
    private final Context mContext;

    Notifications(@NonNull Context context) {
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mPackageManager = context.getPackageManager();
        mPackageName = context.getPackageName();
        mContext = context;
    }

    @NonNull
    private Intent getIntent() {
        // Returns a copy so that putExtra in showShortcut does not write into INTENT_MAIN.
        return new Intent(INTENT_MAIN);
    }

    @Override
    public void showPush(@NonNull String text) {
        TaskStackBuilder builder = TaskStackBuilder.create(mContext).addNextIntentWithParentStack(getIntent());
        NotificationCompat.Builder notification = new NotificationCompat.Builder(mContext)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText(text)
                .setContentIntent(builder.getPendingIntent(REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT));
        mManager.notify(NOTIFICATION_ID_PUSH, notification.build());
    }

    @Override
    public void showShortcut() {
        TaskStackBuilder builder = TaskStackBuilder.create(mContext).addNextIntentWithParentStack(getIntent());
        // Target of the Connect action: the same activity with from_browser set to true, under
        // request code 1, while the content intent uses 0. FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing matching PendingIntent.
        PendingIntent gotoIntent = PendingIntent.getActivity(mContext, NOTIFICATION_ID_PUSH, getIntent().putExtra("from_browser", true)
                , PendingIntent.FLAG_UPDATE_CURRENT);
        // Ongoing, so the user cannot swipe it away; it stays until hideShortcut cancels
        // NOTIFICATION_ID_MAIN. The action icon 0 means no icon resource.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(mContext)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText("Not connected")
                .setOngoing(true)
                .addAction(0, "Connect", gotoIntent)
                .setContentIntent(builder.getPendingIntent(REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT));
        mManager.notify(NOTIFICATION_ID_MAIN, notification.build());
    }

    @Override
    public void hideShortcut() {
        mManager.cancel(NOTIFICATION_ID_MAIN);
    }

    @Override
    public void close() {
    }
}
