package com.obletec.android.utils;

import android.support.annotation.NonNull;

/**
 * A purchase the store reported and whose signature was verified with the app's key.
 */
public final class Purchase {

    @NonNull
    private final String  mSku;
    @NonNull
    private final String  mToken;

    Purchase(@NonNull final String sku, @NonNull final String token) {
        mSku = sku;
        mToken = token;
    }

    @NonNull
    public final String getSku() {
        return mSku;
    }

    @NonNull
    public final String getToken() {
        return mToken;
    }
}
