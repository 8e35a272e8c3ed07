/*
 * Implements DataContract.Toasts by showing a long toast from a string resource, using the context
 * it was built with.
 */
package com.obletec.android.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import java.io.Closeable;

/**
 * Shows the app's toasts. Must be called on the main thread.
 */
final class Toasts implements DataContract.Toasts, Closeable {
    private final Context mContext;

    Toasts(@NonNull Context context) {
        mContext = context;
    }

    @Override
    public void showCantStartTheApp() {
        Toast.makeText(mContext, R.string.toast_cant_start_the_app, Toast.LENGTH_LONG).show();
    }

    /**
     * Nothing is held that needs releasing, so closing does nothing.
     */
    @Override
    public void close() {
    }
}
