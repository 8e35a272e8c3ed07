/*
 * Lets a client that binds to the service be told when initialisation failed and report whether it
 * has cancelled, using a Binder carried inside an Intent extra. The client calls to(), which wraps
 * its ErrorListener in a weak reference and stores the object as a Parcelable extra. When it is
 * parcelled, writeToParcel writes a new Binder that answers two transaction codes from this
 * client-side instance's state. On the service side, from() reads back a copy that holds only that
 * remote binder, and error() and isCanceled() send the two codes through it.
 */
package com.obletec.android.domain.main;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.ref.WeakReference;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class InitErrorListener implements Parcelable {
    private static final int CANCEL_TRANSACTION = 1598243150;

    @SuppressWarnings({"WeakerAccess", "JniMissingFunction"})
    @Keep
    @KeepPublicProtectedClassMembers
    public interface ErrorListener {
        void onExit();
    }

    @SuppressWarnings("WeakerAccess")
    public static final class Creator implements android.os.Parcelable.Creator<InitErrorListener> {
        @Override
        public final InitErrorListener createFromParcel(final Parcel parcel) {
            return new InitErrorListener(parcel);
        }

        @Override
        public final InitErrorListener[] newArray(final int size) {
            return new InitErrorListener[size];
        }
    }

    private static final int ERROR_TRANSACTION = 1598378578;
    private static final String EXTRA_RECEIVER = "receiver";

    public static final Creator CREATOR = new Creator();

    @NonNull
    private final WeakReference<ErrorListener> mListener;
    @Nullable
    private final IBinder mBinder;
    /**
     * Read only by the Binder created in writeToParcel, so it affects only the client-side
     * instance.
     */
    private boolean mCanceled = false;

    /**
     * Service-side copy: the listener reference is empty and all work goes through the remote
     * binder.
     */
    public InitErrorListener(@NonNull final Parcel parcel) {
        mBinder = parcel.readStrongBinder();
        mListener = new WeakReference<>(null);
    }

    /**
     * Client-side instance: with no binder, error() does nothing and isCanceled() returns true if
     * called on it directly.
     */
    public InitErrorListener(@NonNull final ErrorListener listener) {
        mBinder = null;
        mListener = new WeakReference<>(listener);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(@NonNull final Parcel out, final int flags) {
        synchronized (this) {
            synchronized (this) {
                // Each parcelling creates a fresh Binder that captures this instance, so every
                // copy answers from the same mCanceled and mListener.
                out.writeStrongBinder(new Binder() {
                    @Override
                    protected final boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
                        if (code == CANCEL_TRANSACTION) {
                            Log.d("TAG", "onTransact: " + !mCanceled);
                            // This return value becomes the caller's transact result, so it turns
                            // false once cancel() has run.
                            return !mCanceled;
                        } else if (code == ERROR_TRANSACTION) {
                            final ErrorListener listener = mListener.get();

                            if (listener != null) {
                                listener.onExit();
                                // Clearing the reference means onExit runs at most once, even if
                                // the error code arrives again.
                                mListener.clear();
                            }
                        }

                        return super.onTransact(code, data, reply, flags);
                    }
                });
            }
        }
    }

    final void error() {
        if (mBinder != null) {
            final Parcel data = Parcel.obtain();

            try {
                // One-way call: the service does not wait for the client, and a dead client's
                // RemoteException is ignored.
                mBinder.transact(ERROR_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
            } catch (final RemoteException ignored) {
            } finally {
                data.recycle();
            }
        }
    }

    final boolean isCanceled() {
        if (mBinder != null) {
            final Parcel data = Parcel.obtain();

            try {
                // The client answers true while it is not cancelled.
                return !mBinder.transact(CANCEL_TRANSACTION, data, null, 0);
            } catch (final RemoteException ignored) {
                // An unreachable client is treated as cancelled.
                return true;
            } finally {
                data.recycle();
            }
        }

        // With no remote binder there is nobody to ask, so the answer defaults to cancelled.
        return true;
    }

    public final void cancel() {
        mCanceled = true;
    }

    @NonNull
    static InitErrorListener from(@NonNull final Intent intent) {
        final InitErrorListener receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        intent.removeExtra(EXTRA_RECEIVER);
        return receiver;
    }

    @NonNull
    public static InitErrorListener to(@NonNull final Intent intent, @NonNull final ErrorListener listener) {
        // The client keeps the returned object so it can call cancel() later, which changes the
        // answers given through the parcelled binder.
        final InitErrorListener receiver = new InitErrorListener(listener);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        return receiver;
    }
}
