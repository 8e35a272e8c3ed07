package com.obletec.android.utils;

import android.support.annotation.NonNull;

/**
 * The outcome of an {@link IabHelper} call. Its message starts with its code, as
 * "code:description" (for example "-1005:User cancelled"), so a caller can tell failures apart by
 * the message alone.
 */
public final class IabResult {

    private final int     mResponse;
    @NonNull
    private final String  mMessage;

    IabResult(final int response, @NonNull final String description) {
        mResponse = response;
        mMessage = response + ":" + description;
    }

    public final boolean isSuccess() {
        return mResponse == IabHelper.RESULT_OK;
    }

    public final boolean isFailure() {
        return !isSuccess();
    }

    @NonNull
    public final String getMessage() {
        return mMessage;
    }

    @Override
    public final String toString() {
        return mMessage;
    }
}
