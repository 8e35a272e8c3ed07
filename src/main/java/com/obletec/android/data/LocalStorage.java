/*
 * Holds the given Context as the package-private DataContract.LocalStorage implementation, built
 * by DataContract.createLocalStorage.
 */
package com.obletec.android.data;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.Closeable;

final class LocalStorage implements DataContract.LocalStorage, Closeable {
    private final Context mContext;

    LocalStorage(@NonNull Context context) {
        mContext = context;
    }

    @Override
    public void close() {

    }
}
