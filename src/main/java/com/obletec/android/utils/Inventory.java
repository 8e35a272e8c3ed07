package com.obletec.android.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obletec.android.InAppBillingHelper2;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the verified purchases and the store's details of the queried
 * products, each by product id (SKU).
 */
public final class Inventory {

    @NonNull
    private final Map<String, Purchase>   mPurchases = new HashMap<>();
    @NonNull
    private final Map<String, SkuDetails> mDetails   = new HashMap<>();

    Inventory() {
    }

    final void addPurchase(@NonNull final Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    final void addSkuDetails(@NonNull final InAppBillingHelper2.SkuDetails details) {
        mDetails.put(details.getProductId(), new SkuDetails(details));
    }

    @Nullable
    public final Purchase getPurchase(@NonNull final String sku) {
        return mPurchases.get(sku);
    }

    public final boolean hasDetails(@NonNull final String sku) {
        return mDetails.containsKey(sku);
    }

    @Nullable
    public final SkuDetails getSkuDetails(@NonNull final String sku) {
        return mDetails.get(sku);
    }

    /**
     * A product's price as the store gives it.
     */
    public static final class SkuDetails {

        @NonNull
        private final InAppBillingHelper2.SkuDetails mDetails;

        SkuDetails(@NonNull final InAppBillingHelper2.SkuDetails details) {
            mDetails = details;
        }

        /** The formatted price, currency included. */
        public final String getPrice() {
            return mDetails.getPrice();
        }

        /** The price in millionths of the currency unit. */
        public final long getMicrosPrice() {
            return Long.parseLong(mDetails.getPriceAmountMicros());
        }
    }
}
