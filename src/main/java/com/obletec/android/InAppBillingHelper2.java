/*
 * Wraps the in-app billing service's AIDL interface. Each instance method turns an IBinder from
 * the bound service into an IInAppBillingService proxy. It then makes one call with API version 3,
 * the configured package name and the item type, and maps the reply Bundle to a plain result. A
 * Builder sets that package name, whether the type is "subs" or "inapp", and an optional RSA
 * public key. The built helper holds no other state, so its methods can be called in any order
 * once the caller has bound the service with IN_APP_BILLING_SERVICE_BIND_INTENT. Purchase and
 * SkuDetails parse the JSON strings the service returns and can be passed between components as
 * Parcelables.
 */
package com.obletec.android;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * The keep annotations stop ProGuard from removing or renaming this class and its public and
 * protected members.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class InAppBillingHelper2 {

    private static final String TAG                                           = "InAppBillingHelper2";
    /**
     * Billing API version passed as the first argument of every service call below.
     */
    private static final int    IN_APP_API_VERSION                            = 3;
    /**
     * Item type strings sent with each call; the constructor picks one of them for the helper's
     * whole lifetime.
     */
    private static final String INAPP                                         = "inapp";
    private static final String SUBS                                          = "subs";
    /**
     * Response codes as reported in the RESPONSE_CODE bundle entry; only
     * BILLING_RESPONSE_RESULT_OK is compared against in this class, so every other code counts as
     * failure.
     */
    private static final int    BILLING_RESPONSE_RESULT_OK                    = 0;
    private static final int    BILLING_RESPONSE_RESULT_USER_CANCELED         = 1;
    private static final int    BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE   = 2;
    private static final int    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE   = 3;
    private static final int    BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE      = 4;
    private static final int    BILLING_RESPONSE_RESULT_DEVELOPER_ERROR       = 5;
    private static final int    BILLING_RESPONSE_RESULT_ERROR                 = 6;
    private static final int    BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED    = 7;
    private static final int    BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED        = 8;
    /**
     * Bundle keys the service reads or writes; getPurchases pages through results using
     * INAPP_CONTINUATION_TOKEN.
     */
    private static final String RESPONSE_CODE                                 = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST                 = "DETAILS_LIST";
    private static final String GET_SKU_DETAILS_ITEM_LIST                     = "ITEM_ID_LIST";
    private static final String INAPP_CONTINUATION_TOKEN                      = "INAPP_CONTINUATION_TOKEN";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST             = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST                 = "INAPP_DATA_SIGNATURE_LIST";
    private static final String RESPONSE_BUY_INTENT                           = "BUY_INTENT";
    /**
     * Purchase JSON is checked with an RSA signature over a SHA-1 digest, using a key given as
     * Base64 X.509 data.
     */
    private static final String SIGNATURE_ALGORITHM                           = "SHA1withRSA";
    private static final String KEY_FACTORY_ALGORITHM                         = "RSA";
    /**
     * Fixed values copied into the Bundle from getBuyIntent, named after the arguments of
     * Activity.startIntentSenderForResult.
     */
    private static final int    BUY_INTENT_EXTRA_FLAGS                        = 0;
    private static final int    BUY_INTENT_FLAGS_VALUES                       = 0;
    private static final int    BUY_INTENT_FLAG_MASK                          = 0;
    private static final int    BUY_INTENT_REQUEST_CODE                       = 1001;
    /**
     * Template only; getBuyIntent puts a new copy into each result, so changes a caller makes to
     * the result do not reach this instance.
     */
    private static final Intent BUY_INTENT_FILL_IN_INTENT                     = new Intent();
    /**
     * Keys under which getBuyIntent stores the IntentSender and its launch arguments in the
     * returned Bundle.
     */
    public static final  String BUNDLE_INTENT                                 = "intent";
    public static final  String BUNDLE_REQUEST_CODE                           = "requestCode";
    public static final  String BUNDLE_FILL_IN_INTENT                         = "fillInIntent";
    public static final  String BUNDLE_FLAG_MASK                              = "flagMask";
    public static final  String BUNDLE_FLAGS_VALUES                           = "flagsValues";
    public static final  String BUNDLE_EXTRA_FLAGS                            = "extraFlags";
    /**
     * Binding intent for the billing service; setPackage makes it explicit, because newer platform
     * releases reject implicit service intents.
     */
    public static final  Intent IN_APP_BILLING_SERVICE_BIND_INTENT            = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    /**
     * Used by Purchase.toString to format purchase times in medium date and time style with the US
     * locale, whatever the device locale is.
     */
    public static final  DateFormat DATE_FORMAT                               = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US);

    @NonNull
    private final String  mPackageName;
    @NonNull
    private final String  mType;
    @Nullable
    private final String  mPublicKey;

    /**
     * Reached only through Builder.build, which copies the builder's settings into these immutable
     * fields.
     */
    private InAppBillingHelper2(@NonNull final Builder builder) {
        mPackageName = builder.packageName;
        // Without a subs() call the helper works with one-time items, type "inapp".
        mType = builder.subscriptionMode ? SUBS : INAPP;
        mPublicKey = builder.publicKey;
    }

    /**
     * Returns true only when the signature decodes and verifies over signedData with the given
     * key. Any empty argument, or any of the caught crypto exceptions, gives false instead of
     * throwing.
     */
    public static boolean verifyPurchase(@NonNull final String publicKey, @NonNull final String signedData, @NonNull final String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) return false;

        try {
            final KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            // The key string is Base64-decoded and read as an X.509 SubjectPublicKeyInfo structure
            // for RSA.
            final PublicKey  publicKeyDecoded = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            final Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKeyDecoded);
            // The signature covers the raw JSON bytes in the platform default charset, so
            // signedData must be passed exactly as the service sent it, neither parsed nor
            // reformatted.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (final NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
            // Bad key data or a missing algorithm is logged, and the method then falls through to
            // return false.
            Log.w(TAG, e);
        }

        return false;
    }

    /**
     * Reads RESPONSE_CODE, which may arrive as an Integer or a Long. An absent entry gives 0 (OK),
     * Long 7L gives 7, and any other type, such as a String, gives -1; callers treat -1 as failure
     * because it differs from OK.
     */
    public static int getResponseCodeFromBundle(final Bundle bundle) {
        final Object code = bundle.get(RESPONSE_CODE);
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Integer) return (Integer)code;
        if (code instanceof Long) return (int)((Long)code).longValue();
        return -1;
    }

    /**
     * Entry point for configuring a helper; see Builder for the options.
     */
    @NonNull
    public static Builder create(@NonNull final String packageName) {
        return new Builder(packageName);
    }

    /**
     * True only when the service answers OK for this helper's package and type; a RemoteException
     * from a dead binder is logged and yields false.
     */
    public final boolean isBillingSupported(@NonNull final IBinder binder) {
        // Stub.asInterface returns the local implementation when the service runs in the same
        // process, otherwise a proxy that sends each call over the binder.
        final com.android.vending.billing.IInAppBillingService  inAppBillingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(binder);
        try { return inAppBillingService.isBillingSupported(IN_APP_API_VERSION, mPackageName, mType) == BILLING_RESPONSE_RESULT_OK; }
        catch (final RemoteException e) { Log.w(TAG, e); }
        return false;
    }

    /**
     * Asks the service for a purchase PendingIntent for sku, with payload passed as developer
     * payload, and repackages it as an IntentSender plus fixed launch arguments. Returns null when
     * the service reports a non-OK code, omits BUY_INTENT, or the binder call fails.
     */
    @Nullable
    public final Bundle getBuyIntent(@NonNull final IBinder binder, @NonNull final String sku, @NonNull final String payload) {
        final com.android.vending.billing.IInAppBillingService  inAppBillingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(binder);
        try {
            final Bundle response = inAppBillingService.getBuyIntent(IN_APP_API_VERSION, mPackageName, sku, mType, payload);
            if (getResponseCodeFromBundle(response) != BILLING_RESPONSE_RESULT_OK) return null;
            final PendingIntent pendingIntent = response.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null) return null;

            final Bundle result = new Bundle();
            // The IntentSender is stored instead of the PendingIntent, because
            // startIntentSenderForResult takes an IntentSender.
            result.putParcelable(BUNDLE_INTENT, pendingIntent.getIntentSender());
            // Request code 1001 lets the caller match the purchase result in onActivityResult.
            result.putInt   (BUNDLE_REQUEST_CODE, BUY_INTENT_REQUEST_CODE);
            result.putParcelable(BUNDLE_FILL_IN_INTENT, new Intent(BUY_INTENT_FILL_IN_INTENT));
            result.putInt(BUNDLE_FLAG_MASK, BUY_INTENT_FLAG_MASK);
            result.putInt(BUNDLE_FLAGS_VALUES, BUY_INTENT_FLAGS_VALUES);
            result.putInt(BUNDLE_EXTRA_FLAGS, BUY_INTENT_EXTRA_FLAGS);

            return result;
        } catch (final RemoteException e) { Log.w(TAG, e); }
        return null;
    }

    /**
     * Collects every owned item of this helper's type across all pages, or returns null on any
     * failure. Failures are a non-OK page, missing lists, a signature that fails verification when
     * a key is set, an item without a purchase token, malformed JSON, or a RemoteException. One
     * bad item discards the whole result; no partial list is returned.
     */
    @Nullable
    public final Purchase[] getPurchases(@NonNull final IBinder binder) {
        final com.android.vending.billing.IInAppBillingService  inAppBillingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(binder);
        // Starts empty, so a successful reply with no items yields a zero-length array rather than
        // null.
        Purchase[] purchases = new Purchase[0];

        try {
            // A null token requests the first page; each later request passes the token from the
            // previous reply.
            String continuationToken = null;
            Bundle ownedItems;
            do {
                ownedItems = inAppBillingService.getPurchases(IN_APP_API_VERSION, mPackageName, mType, continuationToken);
                if (getResponseCodeFromBundle(ownedItems) != BILLING_RESPONSE_RESULT_OK         ||
                    ownedItems == null)                                         return null;
                // Both lists must be present, even on a page with no items.
                if (!ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)  ||
                    !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))     return null;

                final ArrayList<String> jsonList       = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                final ArrayList<String> signatureList  = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

                if (jsonList == null || signatureList == null) return null;
                // Signatures are paired with JSON strings by index, so entry idx of one list
                // belongs to entry idx of the other.
                for (int idx = 0; idx < jsonList.size(); idx++) {
                    final String  json       = jsonList.get(idx);
                    final String  signature  = signatureList.get(idx);

                    // Verification runs only when a non-empty key was given to Builder.key;
                    // without one, items are parsed with no signature check.
                    if (!TextUtils.isEmpty(mPublicKey) && !verifyPurchase(mPublicKey, json, signature)) return null;

                    final Purchase purchase = new Purchase(json);
                    // consumePurchase later needs this token, so an item without one fails the
                    // whole call.
                    if (TextUtils.isEmpty(purchase.getPurchaseToken())) return null;

                    // Grows the array by one per item by copying the old entries. Example: pages
                    // of 3 and 2 items give arrays of length 1 to 5 in turn, ending at length 5.
                    final Purchase[] bigger = new Purchase[purchases.length + 1];
                    System.arraycopy(purchases, 0, bigger, 0, purchases.length);
                    bigger[purchases.length] = purchase;
                    purchases = bigger;
                }

                // An absent or empty token ends the loop after this page.
                continuationToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continuationToken));

            return purchases;
        } catch (final RemoteException | JSONException e) { Log.w(TAG, e); }
        return null;
    }

    /**
     * Fetches details for the given product IDs of this helper's type and returns them in the
     * service's reply order. The array is empty if the reply list is empty. It is null when the
     * list is missing, any entry fails JSON parsing, or the binder call fails.
     */
    @Nullable
    public final SkuDetails[] getSkuDetails(@NonNull final IBinder binder, @NonNull final String... skuList) {
        final com.android.vending.billing.IInAppBillingService  inAppBillingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(binder);
        SkuDetails[] detailsArray = new SkuDetails[0];
        try {
            final Bundle querySkus = new Bundle();
            // The varargs are copied into an ArrayList because the request Bundle takes a string
            // ArrayList under ITEM_ID_LIST.
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(Arrays.asList(skuList)));
            final Bundle response = inAppBillingService.getSkuDetails(IN_APP_API_VERSION, mPackageName, mType, querySkus);

            final ArrayList<String> descriptionList = response.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (descriptionList == null) return null;

            for (final String description : descriptionList) {
                // Same grow-by-one copying as in getPurchases. An entry missing any of the seven
                // required JSON keys throws JSONException, and the whole result becomes null.
                final SkuDetails[] bigger = new SkuDetails[detailsArray.length + 1];
                System.arraycopy(detailsArray, 0, bigger, 0, detailsArray.length);
                bigger[detailsArray.length] = new SkuDetails(description);
                detailsArray = bigger;
            }
        } catch (final RemoteException | JSONException e) { detailsArray = null; Log.w(TAG, e); }

        return detailsArray;
    }

    /**
     * Consumes an owned item, identified by its purchase token from getPurchases. Returns true
     * only on an OK reply, and false on any other code or a RemoteException.
     */
    public final boolean consumePurchase(@NonNull final IBinder binder, @NonNull final String purchaseToken) {
        final com.android.vending.billing.IInAppBillingService  inAppBillingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(binder);
        try {
            return inAppBillingService.consumePurchase(IN_APP_API_VERSION, mPackageName, purchaseToken) == BILLING_RESPONSE_RESULT_OK;
        } catch (final RemoteException e) { Log.w(TAG, e); }
        return false;
    }

    /**
     * Read-only view of one item's store listing, built from the service's JSON or rebuilt from a
     * Parcel; all seven fields are strings, the micro-unit price included.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static final class SkuDetails implements Parcelable {
        private static final String     JSON_KEY_PRODUCT_ID            = "productId";
        private static final String     JSON_KEY_TYPE                  = "type";
        private static final String     JSON_KEY_PRICE                 = "price";
        private static final String     JSON_KEY_PRICE_AMOUNT_MICROS   = "price_amount_micros";
        private static final String     JSON_KEY_PRICE_CURRENCY_CODE   = "price_currency_code";
        private static final String     JSON_KEY_TITLE                 = "title";
        private static final String     JSON_KEY_DESCRIPTION           = "description";

        /**
         * Creator instance that rebuilds SkuDetails objects through the private Parcel
         * constructor.
         */
        private static final SkuDetails.Creator CREATOR = new SkuDetails.Creator();

        private final String  mProductId;
        private final String  mType;
        private final String  mPrice;
        private final String  mPriceAmountMicros;
        private final String  mPriceCurrencyCode;
        private final String  mTitle;
        private final String  mDescription;

        /**
         * Every key is required: getString throws JSONException if any key is absent, and it also
         * converts a numeric price_amount_micros into its string form.
         */
        private SkuDetails(@NonNull final String json) throws JSONException {
            final JSONObject jsonObject = new JSONObject(json);
            mProductId          = jsonObject.getString(JSON_KEY_PRODUCT_ID);
            mType               = jsonObject.getString(JSON_KEY_TYPE);
            mPrice              = jsonObject.getString(JSON_KEY_PRICE);
            mPriceAmountMicros  = jsonObject.getString(JSON_KEY_PRICE_AMOUNT_MICROS);
            mPriceCurrencyCode  = jsonObject.getString(JSON_KEY_PRICE_CURRENCY_CODE);
            mTitle              = jsonObject.getString(JSON_KEY_TITLE);
            mDescription        = jsonObject.getString(JSON_KEY_DESCRIPTION);
        }

        public final String getProductId()             {return mProductId;           }
        public final String getType()                  {return mType;                }
        public final String getPrice()                 {return mPrice;               }
        public final String getPriceAmountMicros()     {return mPriceAmountMicros;   }
        public final String getPriceCurrencyCode()     {return mPriceCurrencyCode;   }
        public final String getTitle()                 {return mTitle;               }
        public final String getDescription()           {return mDescription;         }

        /**
         * Reads exactly seven strings in the order writeToParcel writes them; readStringArray
         * needs the array length to match the length that was written.
         */
        private SkuDetails(final Parcel source) {
            final String[] strings = new String[7];
            source.readStringArray(strings);
            mProductId          = strings[0];
            mType               = strings[1];
            mPrice              = strings[2];
            mPriceAmountMicros  = strings[3];
            mPriceCurrencyCode  = strings[4];
            mTitle              = strings[5];
            mDescription        = strings[6];
        }

        @Override public final int describeContents() { return 0; }
        /**
         * The field order here must match the Parcel constructor: productId, type, price, micros,
         * currency code, title, description.
         */
        @Override public final void writeToParcel(final Parcel dest, final int flags) {
            dest.writeStringArray(
                    new String[] {
                            mProductId, mType, mPrice, mPriceAmountMicros,
                            mPriceCurrencyCode, mTitle, mDescription
                    }
            );
        }

        private static final class Creator implements    Parcelable.Creator<SkuDetails> {
            @Override public final  SkuDetails createFromParcel(final Parcel parcel) { return new SkuDetails(parcel); }
            @Override public final  SkuDetails[] newArray(int i)                     { return new SkuDetails[i];      }
        }

        /**
         * Multi-line debug text that starts and ends with the system line separator; the header is
         * followed by title, description, and then price, micros and currency on one line.
         */
        @Override
        public final String toString() {
            final StringBuilder sb = new StringBuilder();
            final String nl = System.getProperty("line.separator");

            sb.append(nl)
                    .append("  SkuDetails\t<").append(mProductId).append(" (").append(mType).append(")>: {").append(nl)
                    .append("    TITLE:\t").append(mTitle).append(nl)
                    .append("    DESCR:\t").append(mDescription).append(nl)
                    .append("    PRICE:\t").append(mPrice).append(", ").append(mPriceAmountMicros).append(", ").append(mPriceCurrencyCode).append(nl)
                    .append("  }").append(nl)
            ;

            final String details = sb.toString();
            sb.setLength(0);
            return details;
        }
    }

    /**
     * One owned item parsed from the purchase JSON; it is immutable and parcelable, so it can be
     * passed between components.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Purchase    implements Parcelable {

        /**
         * The purchase state of the order. Possible values are 0 (purchased), 1 (canceled), or 2 (refunded).
         */

        public static final  int PURCHASED = 0;
        public static final  int CANCELED  = 1;
        public static final  int REFUNDED  = 2;

        /**
         * Names of the purchase JSON fields.
         */
        private static final String JSON_KEY_ORDER_ID          = "orderId";
        private static final String JSON_KEY_PACKAGE_NAME      = "packageName";
        private static final String JSON_KEY_PRODUCT_ID        = "productId";
        private static final String JSON_KEY_PURCHASE_TIME     = "purchaseTime";
        private static final String JSON_KEY_PURCHASE_STATE    = "purchaseState";
        private static final String JSON_KEY_DEVELOPER_PAYLOAD = "developerPayload";
        private static final String JSON_KEY_PURCHASE_TOKEN    = "purchaseToken";
        private static final String JSON_KEY_AUTO_RENEWING     = "autoRenewing";

        private final String  mOrderId;
        private final String  mPackageName;
        private final boolean mAutoRenewing;
        private final String  mProductId;
        private final long    mPurchaseTime;
        private final int     mPurchaseState;
        private final String  mDeveloperPayload;
        private final String  mPurchaseToken;

        /**
         * autoRenewing, packageName, productId, purchaseTime, purchaseState, developerPayload and
         * purchaseToken must each be present, or a JSONException propagates and getPurchases
         * returns null. purchaseState is kept as the raw int from the JSON.
         */
        private Purchase(@NonNull final String json) throws JSONException {
            final JSONObject jsonObject = new JSONObject(json);
            mAutoRenewing       = jsonObject.getBoolean(JSON_KEY_AUTO_RENEWING);
            mOrderId = "null";
            mPackageName        = jsonObject.getString (JSON_KEY_PACKAGE_NAME);
            mProductId          = jsonObject.getString (JSON_KEY_PRODUCT_ID);
            mPurchaseTime       = jsonObject.getLong   (JSON_KEY_PURCHASE_TIME);
            mPurchaseState      = jsonObject.getInt    (JSON_KEY_PURCHASE_STATE);
            mDeveloperPayload   = jsonObject.getString (JSON_KEY_DEVELOPER_PAYLOAD);
            mPurchaseToken      = jsonObject.getString (JSON_KEY_PURCHASE_TOKEN);
        }

        public final boolean isAutoRenewing()         { return mAutoRenewing;         }
        public final String  getOrderId()             { return mOrderId;              }
        public final String  getPackageName()         { return  mPackageName;         }
        public final String  getProductId()           { return mProductId;            }
        public final long    getPurchaseTime()        { return mPurchaseTime;         }
        public final int     getPurchaseState()       { return mPurchaseState;        }
        public final String  getDeveloperPayload()    { return mDeveloperPayload;     }
        public       String  getPurchaseToken()       { return mPurchaseToken;        }

        /**
         * Reads fields in the exact order writeToParcel writes them: a one-element boolean array,
         * the state int, the time long, then five strings. Any change to one side needs the same
         * change on the other.
         */
        private Purchase(final Parcel source) {
            final boolean[] booleans = new boolean[1];
            source.readBooleanArray(booleans);
            mAutoRenewing = booleans[0];
            mPurchaseState = source.readInt();
            mPurchaseTime = source.readLong();
            final String[] strings = new String[5];
            source.readStringArray(strings);
            mOrderId = strings[0];
            mPackageName = strings[1];
            mProductId = strings[2];
            mDeveloperPayload = strings[3];
            mPurchaseToken = strings[4];
        }

        @Override public final int describeContents() { return 0; }
        @Override public final void writeToParcel(final Parcel dest, final int flags) {
            dest.writeBooleanArray(new boolean[]{mAutoRenewing});
            dest.writeInt(mPurchaseState);
            dest.writeLong(mPurchaseTime);
            dest.writeStringArray(new String[]{mOrderId, mPackageName, mProductId, mDeveloperPayload, mPurchaseToken});
        }

        /**
         * Public CREATOR field through which the Parcelable machinery finds Creator to rebuild
         * Purchase objects.
         */
        public static final Creator CREATOR = new Creator();

        @Keep @KeepPublicProtectedClassMembers
        public static final class Creator implements    Parcelable.Creator<Purchase> {
            @Override public final Purchase createFromParcel(final Parcel parcel) { return new Purchase(parcel); }
            @Override public final Purchase[] newArray(int i)                     { return new Purchase[i];      }
        }

        /**
         * Debug text with the state name, the purchase time formatted through DATE_FORMAT, the
         * payload and the token; the state name is empty for any state other than 0, 1 or 2.
         */
        @Override
        public final String toString() {
            final String status;
            if      (mPurchaseState == PURCHASED) {status = "PURCHASED";}
            else if (mPurchaseState == CANCELED ) {status = "CANCELED"; }
            else if (mPurchaseState == REFUNDED ) {status = "REFUNDED"; }
            else {status = "";}

            final StringBuilder sb = new StringBuilder();
            final String nl = System.getProperty("line.separator");

            sb.append(nl)
                    .append("  Purchase <").append(mProductId).append(">: {").append(nl)
                    .append("    STATUS:\t\t").append(status).append(nl)
                    .append("    PURCH TIME:\t\t").append(DATE_FORMAT.format(new Date(mPurchaseTime))).append(mAutoRenewing ? " (AUTORENEWING)" : "").append(nl)
                    .append("    DEV PAYLOAD:\t").append(mDeveloperPayload).append(nl)
                    .append("    PURCH TOKEN:\t").append(mPurchaseToken).append(nl)
                    .append("  }")
                    .append(nl)
            ;

            final String details = sb.toString();
            sb.setLength(0);
            return details;
        }
    }

    /**
     * Fluent configuration for InAppBillingHelper2, whose constructor reads these fields directly.
     * Example: create(pkg).subs().key(k).build() yields a subscription helper that verifies
     * signatures.
     */
    @Keep @KeepPublicProtectedClassMembers
    public static final class Builder {

        /**
         * Defaults are the one-time item type and no key, so without key() getPurchases skips
         * signature checks.
         */
        boolean            subscriptionMode = false;
        @NonNull final String packageName;
        @Nullable   String publicKey        = null;

        private Builder(@NonNull final String packageName) {
            this.packageName = packageName;
        }

        @NonNull
        public final Builder subs() {
            subscriptionMode = true;
            return this;
        }

        /**
         * Base64 X.509 RSA public key that getPurchases uses to verify each purchase; an empty
         * string counts as no key.
         */
        @NonNull
        public final Builder key(@NonNull final String key) {
            publicKey = key;
            return this;
        }

        /**
         * Each call makes a new helper from the builder's current settings, so one builder can
         * yield several helpers.
         */
        @NonNull
        public final InAppBillingHelper2 build() {
            return new InAppBillingHelper2(this);
        }

    }
}
