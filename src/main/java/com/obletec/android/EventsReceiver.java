package com.obletec.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.obletec.android.domain.IDomain;
import com.obletec.android.domain.main.DomainService;

/**
 * Принимает уведомления от GCM и об изменении VPN-соединения.
 * Держит wake lock, пока событие не передано в DomainService.
 */
public final class EventsReceiver extends BroadcastReceiver {
    private static final String TAG = "EventsReceiver";
    private static final String ACTION_GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String ACTION_GCM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String ACTION_GCM_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    private static final String ACTION_GCM_RETRY = "com.google.android.c2dm.intent.RETRY ";

    /**
     * Генератор положительных идентификаторов wake lock.
     */
    private static int mNextId = 1;
    /**
     * Активные wake lock по идентификатору, см. #startWakeful()
     */
    private static final SparseArray<PowerManager.WakeLock> mActiveWakeLocks = new SparseArray<>();

    public EventsReceiver() {
        super();
    }


    @Override
    public final void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // Binding goes through the application context because a receiver's own context may not
        // bind to services.
        Context appCtx = context.getApplicationContext();
        // The broadcast stays open after onReceive returns, until finish() is called exactly once
        // on either path.
        final PendingResult result = goAsync();
        // Captured now and passed along, so the result code is set only for ordered broadcasts.
        final boolean orderedBroadcast = isOrderedBroadcast();
        int id = startWakeful((PowerManager) appCtx.getSystemService(Context.POWER_SERVICE));
        // When binding fails, cleanup happens here with RESULT_CANCELED. Otherwise
        // onServiceConnected releases the lock and finishes.
        if (!handleEvent(id, appCtx, intent, result, orderedBroadcast)) {
            stopWakeful(id);
            finish(result, orderedBroadcast, Activity.RESULT_CANCELED);
        }
    }

    /**
     * Берёт частичный wake lock через {@link PowerManager#newWakeLock(int, String)}
     *
     * @param pm Экземпляр {@link PowerManager}
     * @return ключ wake lock'a в мапе {@link #mActiveWakeLocks}
     */
    private static int startWakeful(PowerManager pm) {
        synchronized (mActiveWakeLocks) {
            final int id = mNextId;
            mNextId++;
            // Wraps past Integer.MAX_VALUE back to 1, so ids stay positive and 0 is never issued.
            if (mNextId <= 0) {
                mNextId = 1;
            }
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Wake domain");
            // A single release ends it. The 10-second timeout also frees it if the service never
            // connects.
            wl.setReferenceCounted(false);
            wl.acquire(10000);  // таймаут 10 секунд
            mActiveWakeLocks.put(id, wl);

            return id;
        }
    }

    /**
     * Releases and removes the given wake lock from {@link #mActiveWakeLocks}
     *
     * @param wakeLockId The id of the wake lock to release (an ID returned by
     *          {@link #startWakeful(PowerManager)}).
     * @return Returns false only for id 0, true otherwise.
     * @see #startWakeful(PowerManager)
     */
    private static boolean stopWakeful(int wakeLockId) {
        // 0 never comes from startWakeful, so it means there is no lock.
        if (wakeLockId == 0) {
            return false;
        }
        synchronized (mActiveWakeLocks) {
            PowerManager.WakeLock wl = mActiveWakeLocks.get(wakeLockId);
            // An unknown or already removed id is only logged and still reports true.
            if (wl == null) {
                Log.w("Events Receiver", "No active wake lock id #" + wakeLockId);
                return true;
            }
            wl.release();
            mActiveWakeLocks.remove(wakeLockId);
            return true;
        }
    }

    /**
     * Завершает трансляцию PendingResult.
     * если посылка не упорядочина, то результат будет проигнорирован.
     *
     * @param result Объект PendingResult, может быть null
     * @param ordered Если это упорядочина трансляция
     * @param resultCode Код результата
     */
    private static void finish(@Nullable BroadcastReceiver.PendingResult result, boolean ordered, int resultCode) {
        if (result == null) {
            return;
        }
        if (ordered) {
            result.setResultCode(resultCode);
        }
        result.finish();
    }

    /**
     * Handle intent.
     *
     * @param keyId ключ wake lock в мапе активных wake lock
     * @param context context вызова
     * @param intent intent от GCM или об изменении VPN-соединения
     * @param result {@link PendingResult} его мы сообщаем что обработали сообщение
     * @param ordered is the broadcast is an ordered broadcast
     * @return true, если привязка к сервису началась. Тогда wake lock и result
     *          завершаются при подключении к сервису.
     */
    private static boolean handleEvent(final int keyId, @NonNull final Context context, @NonNull final Intent intent, @Nullable final PendingResult result, final boolean ordered)  {
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(@NonNull final ComponentName className, @NonNull final IBinder service) {
                // An empty or unrecognized action dispatches nothing, but the lock is still
                // released and RESULT_OK is set.
                if (!TextUtils.isEmpty(intent.getAction())) {
                    final IDomain stub = IDomain.Stub.asInterface(service);
                    switch (intent.getAction()) {
                        case ACTION_GCM_RECEIVE:
                            onGcmReceive(stub, intent.getExtras());
                            break;
                        case ACTION_GCM_REGISTRATION:
                            onGcmRegistration(stub, intent.getExtras());
                            break;
                        case ACTION_GCM_REGISTER:
                            onGcmRegister(stub, intent.getExtras());
                            break;
                        case ACTION_GCM_UNREGISTER:
                            onGcmUnregister(stub, intent.getExtras());
                            break;

                        case ACTION_GCM_RETRY:
                            onGcmRetry(stub, intent.getExtras());
                            break;
                        case ACTION_VPN_CHANGED:
                            onVpnChanged(stub, intent.getExtras());
                            break;
                    }
                }
                // Runs after dispatch even when the call failed with RemoteException. A
                // RuntimeException from a handler skips these steps.
                context.unbindService(this);
                stopWakeful(keyId);
                finish(result, ordered, Activity.RESULT_OK);
            }

            @Override
            public final void onServiceDisconnected(@NonNull final ComponentName className) { }
        };
        // BIND_AUTO_CREATE starts DomainService if needed. The return value decides who does
        // cleanup.
        return context.bindService(new Intent(context, DomainService.class), connection, Context.BIND_AUTO_CREATE);
    }

    private static void onGcmReceive(@NonNull final IDomain stub, @Nullable final Bundle extras) {
        if (extras == null) {
            // A push without extras throws inside onServiceConnected, before the wake lock is
            // released.
            throw new RuntimeException("extras == null");
        }
        final String product = extras.getString("product");
        // Force is true unless "disconnect" is exactly "0", so a missing extra counts as true.
        final boolean force = !"0".equals(extras.getString("disconnect"));
        try { stub.onPushReceived(product, force); } catch (final RemoteException e) { Log.w(TAG, e); }
    }

    private static void onGcmRegister(@NonNull final IDomain stub, @Nullable final Bundle extras) {
        // do nothing
    }

    private static void onGcmRegistration(@NonNull final IDomain stub, @Nullable final Bundle extras) {
        // do nothing
    }

    private static void onGcmRetry(@NonNull final IDomain stub, @Nullable final Bundle extras) {
        // do nothing
    }

    private static void onGcmUnregister(@NonNull final IDomain stub, @Nullable final Bundle extras) {
        // do nothing
    }

    private static final String ACTION_VPN_CHANGED = "com.obletec.android.intent.action.CONNECTION_CHANGED";

    private static void onVpnChanged(@NonNull final IDomain stub, @Nullable final Bundle extras) {
        try {
            stub.updateMainNotificationStatus();
        } catch (final RemoteException e) {
            Log.w(TAG, e);
        }
    }
}
