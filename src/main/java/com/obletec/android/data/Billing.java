/*
 * Holds the given Context as the package-private DataContract.Billing implementation, built by
 * DataContract.createBilling.
 */
package com.obletec.android.data;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.Closeable;

final class Billing implements DataContract.Billing, Closeable {
    private final Context mContext;

    Billing(@NonNull Context context) {
        mContext = context;
    }

    @Override
    public void close() {

    }
}
