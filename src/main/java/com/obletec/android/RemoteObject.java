/*
 * Runs one blocking call against a bound service. The constructor binds with the given intent and
 * then waits on a monitor. The connection callback runs the subclass's transact with the service
 * binder and reports the outcome through onFinished, which wakes the constructor. The constructor
 * then unbinds. If transact throws, the call is marked canceled and the constructor throws instead
 * of returning. The constructor cannot complete unless the connection callback can run while it
 * blocks.
 */
package com.obletec.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public abstract class RemoteObject {
    @NonNull
    private final Object mMonitor = new Object();
    private boolean mFinished = false;
    private boolean mCanceled = false;

    public RemoteObject(@NonNull Context context, @NonNull Intent intent) {
        final ServiceConnection connection = new ServiceConnection(this);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new RuntimeException("Can't connect to service");
        }
        // Unbinding in finally releases the connection whether the wait returns normally or
        // throws.
        try {
            waiting();
        } finally {
            context.unbindService(connection);
        }
    }

    protected abstract void transact(@NonNull IBinder service);

    private void waiting() {
        synchronized (mMonitor) {
            // The loop absorbs spurious wakeups, and an interrupt does not end the wait either; it
            // only stops once onFinished has set mFinished.
            while (!mFinished) {
                try {
                    mMonitor.wait();
                } catch (InterruptedException e) {
                    mCanceled = true;
                }
            }
            if (mCanceled) {
                throw new RuntimeException("Transaction was cancelled");
            }
        }
    }

    private void onFinished(boolean canceled) {
        synchronized (mMonitor) {
            mCanceled = canceled;
            mFinished = true;
            // notifyAll wakes the constructor blocked in waiting while this thread still holds the
            // monitor, so it sees both flags written together.
            mMonitor.notifyAll();
        }
    }

    private static final class ServiceConnection implements android.content.ServiceConnection {

        @NonNull
        private final RemoteObject mRemoteObject;

        ServiceConnection(@NonNull RemoteObject remoteObject) {
            mRemoteObject = remoteObject;
        }

        @Override
        public final void onServiceConnected(@NonNull ComponentName name, @NonNull IBinder service) {
            try {
                mRemoteObject.transact(service);
            } catch (Throwable r) {
                // Completion is signalled before rethrowing, so the waiting constructor wakes and
                // throws rather than blocking forever.
                mRemoteObject.onFinished(true);
                throw r;
            }
            mRemoteObject.onFinished(false);
        }

        @Override
        public final void onServiceDisconnected(@NonNull ComponentName name) {}

    }

}
