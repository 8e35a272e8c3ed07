package com.obletec.android;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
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
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes In-app Billing (API v3) calls into the Google Play Store service.
 * Each call binds to the service, performs the request and unbinds again.
 *
 * <br><br>
 * <b>NOTE:</b>
 * All money-related values in this class are kept as Strings.
 */
public final class InAppBillingHelper {

    /** Defines In-app Billing related item types (as defined in the In-app Billing SDK). */
    public static final String INAPP = "inapp";

    /** Defines In-app Billing related item types (as defined in the In-app Billing SDK). */
    public static final String SUBS = "subs";
    
    /** Key to get the BUY IntentSender from the Bundle returned by {@link #getBuyIntent}. */
    public static final String BUNDLE_INTENT = "intent";

    /** Key to get the REQUEST CODE from the Bundle returned by {@link #getBuyIntent}. */
    public static final String BUNDLE_REQUEST_CODE = "requestCode";

    /** Key to get the FILL-IN Intent from the Bundle returned by {@link #getBuyIntent}. */
    public static final String BUNDLE_FILL_IN_INTENT = "fillInIntent";

    /** Key to get the FLAG MASK from the Bundle returned by {@link #getBuyIntent}. */
    public static final String BUNDLE_FLAG_MASK = "flagMask";

    /** Key to get the FLAGS VALUES from the Bundle returned by {@link #getBuyIntent}. */
    public static final String BUNDLE_FLAGS_VALUES = "flagsValues";

    /** Key to get the EXTRA FLAGS from the Bundle returned by {@link #getBuyIntent}. */
    public static final String BUNDLE_EXTRA_FLAGS = "extraFlags";
    
    /**
     * Checks In-app Billing support of the remote service (Google Play Store Service).
     * @param context Current application context in Android system.
     * @param productType This is the In-app Billing item type (one of {@link InAppBillingHelper#INAPP} or {@link InAppBillingHelper#SUBS}).
     * @return An <b>TRUE</b> flag if in-app billing supported,
     * <b>FALSE</b> - otherwise.
     */
    public static final synchronized boolean isBillingSupported(Context context, String productType) {

        // Every public call is static synchronized, so billing calls are serialized on the class
        // and only one connection from this helper is bound at a time.
        final Connection connection = new Connection();
        // The shared Intent names the package explicitly; Android 5.0 and later reject implicit
        // intents for bindService.
        final Intent intent = IN_APP_BILLING_SERVICE_BIND_INTENT;
        String packageName = context.getPackageName();

        boolean isBillingSupported = false;
        int response;
        
        // When bindService returns false, the connection is treated as never registered, so this
        // returns before the finally block that would unbind it.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return false;

        try {
            
            // This blocks until onServiceConnected supplies a binder. That callback is delivered
            // on the main thread, so calling from the main thread would wait forever.
            final IInAppBillingService service = connection.getService();
            
            // Only OK counts as supported. Every other code, and a RemoteException, yields false.
            response = service.isBillingSupported(IN_APP_API_VERSION, packageName, productType);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                isBillingSupported = true;
            }
        } catch (RemoteException ex) {
            logException(TAG, false, ex);
        } finally {
            
            // Unbinding in finally releases the service on every path after a successful bind,
            // including the exception paths.
            context.unbindService(connection);
        }
        
        return isBillingSupported;
    }

    /**
     * Consumes a purchased item.
     * @return <b>TRUE</b> if the service reported success, <b>FALSE</b> - otherwise.
     */
    public static final synchronized boolean consumePurchase(Context context, String purchaseToken) {

        final Connection connection = new Connection();
        final Intent intent = IN_APP_BILLING_SERVICE_BIND_INTENT;
        final String packageName = context.getPackageName();

        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return false;

        boolean isSucceeded = false;
        int response;

        try {

            IInAppBillingService service = connection.getService();

            // The token comes from a purchase previously returned by getPurchases. Any non-OK
            // code, or a RemoteException, reports false.
            response = service.consumePurchase(IN_APP_API_VERSION, packageName, purchaseToken);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                isSucceeded = true;
            }

        } catch (RemoteException e) {
            logException(TAG, false, e);
        } finally {

            context.unbindService(connection);
        }

        return isSucceeded;
    }

    /**
     * Requests a BUY intent and repacks it into a Bundle holding everything needed
     * for <i>startIntentSenderForResult</i> (see the BUNDLE_* keys).
     * @return The Bundle, or <b>null</b> on any failure.
     */
    public static final synchronized Bundle getBuyIntent(Context context, String productType, String productId, String developerPayload) {

        final Connection connection = new Connection();
        final Intent intent = IN_APP_BILLING_SERVICE_BIND_INTENT;
        final String packageName = context.getPackageName();

        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return null;

        Bundle buyIntentBundle = null;
        int response;

        try {

            final IInAppBillingService service = connection.getService();

            buyIntentBundle = service.getBuyIntent(IN_APP_API_VERSION, packageName, productId, productType, developerPayload);
            // A null bundle counts as a general error. A non-OK code clears the bundle, so the
            // caller gets null.
            response = buyIntentBundle == null ? BILLING_RESPONSE_RESULT_ERROR : getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                buyIntentBundle = null;
            }
        } catch (RemoteException ex) {
            logException(TAG, false, ex);
        } finally {

            context.unbindService(connection);
        }

        if (buyIntentBundle != null) {
            // The PendingIntent must be read before the variable is replaced by the new Bundle on
            // the next lines.
            final PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null) return null;
            buyIntentBundle = new Bundle();
            buyIntentBundle.putParcelable(BUNDLE_INTENT, pendingIntent.getIntentSender());
            // This request code is what the caller's onActivityResult receives for the purchase
            // result.
            buyIntentBundle.putInt(BUNDLE_REQUEST_CODE, BUY_INTENT_REQUEST_CODE);
            // The fill-in Intent is empty, and with a flag mask of 0 it changes nothing on the
            // sent intent.
            buyIntentBundle.putParcelable(BUNDLE_FILL_IN_INTENT, new Intent(BUY_INTENT_FILL_IN_INTENT));
            buyIntentBundle.putInt(BUNDLE_FLAG_MASK, BUY_INTENT_FLAG_MASK);
            buyIntentBundle.putInt(BUNDLE_FLAGS_VALUES, BUY_INTENT_FLAGS_VALUES);
            buyIntentBundle.putInt(BUNDLE_EXTRA_FLAGS, BUY_INTENT_EXTRA_FLAGS);
        }

        return buyIntentBundle;
    }
    
    /**
     * Queries all owned purchases, following continuation tokens, and verifies each one.
     * 
     * @param productType This is the In-app Billing item type (one of {@link InAppBillingHelper#INAPP} or {@link InAppBillingHelper#SUBS}).
     * @param publicKey The BASE64 encoded public key used to verify the purchase signatures.
     * @return An array of {@link InAppBillingHelper.Purchase} items, or <b>null</b> on any failure
     * (including a failed verification or an empty purchase token).
     */
    public static final synchronized Purchase[] getPurchases(Context context, String productType, String publicKey) {

        final Connection connection = new Connection();
        final Intent intent = IN_APP_BILLING_SERVICE_BIND_INTENT;
        final String packageName = context.getPackageName();
        // Starting empty means a successful query with no purchases returns a zero-length array,
        // while null is kept for failures.
        Purchase[] purchases = new Purchase[0];

        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return null;

        try {

            String continuationToken = null;
            int response;
            
            // The first page is requested with a null token. Each later page passes the token from
            // the previous response.
            do {

                Bundle itemsBundle = connection.getService().getPurchases(IN_APP_API_VERSION, packageName, productType, continuationToken);
                // A null bundle counts as an error. Any non-OK page discards all purchases
                // gathered so far and returns null.
                response = itemsBundle == null ? BILLING_RESPONSE_RESULT_ERROR : getResponseCodeFromBundle(itemsBundle);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return null;
                }
                
                // Both lists must be present. If either is missing, the whole query fails rather
                // than returning a partial result.
                if (itemsBundle.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                        && itemsBundle.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {

                    final ArrayList<String> purchaseDataList = itemsBundle.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                    final ArrayList<String> signatureList = itemsBundle.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

                    // The signature list is indexed in parallel with the data list, so entry n of
                    // one belongs to entry n of the other.
                    for (int n = 0; n < purchaseDataList.size(); n++) {

                        String purchaseData = purchaseDataList.get(n);
                        String signature = signatureList.get(n);

                        // A single unverified entry rejects the whole result, not just that
                        // purchase.
                        if (!verifyPurchase(publicKey, purchaseData, signature)) {
                            return null;
                        }

                        // A JSON entry missing any required key throws JSONException, which makes
                        // the whole call return null.
                        Purchase purchase = new Purchase(purchaseData);
                        if (TextUtils.isEmpty(purchase.getPurchaseToken())) {
                            return null;
                        }

                        // The array grows by one copy per item, which keeps the service's order
                        // across all pages.
                        Purchase[] newArray = new Purchase[purchases.length + 1];
                        System.arraycopy(purchases, 0, newArray, 0, purchases.length);
                        newArray[purchases.length] = purchase;
                        
                        purchases = newArray;
                    }
                    
                    // TextUtils.isEmpty treats a missing (null) token like an empty one, so either
                    // ends the loop.
                    continuationToken = itemsBundle.getString(RESPONSE_INAPP_CONTINUATION_TOKEN);
                } else return null;
                
 
            } while (!TextUtils.isEmpty(continuationToken));

        } catch (RemoteException ex) {
            logException(TAG, false, ex);
            return null;
        } catch (JSONException ex) {
            logException(TAG, false, ex);
            return null;
        } finally {

            context.unbindService(connection);
        }

        return purchases;
    }
    
    /**
     * This returns all available SKU details information.
     * 
     * @param context Current application context in Android system.
     * @param productType This is the In-app Billing item type (one of {@link InAppBillingHelper#INAPP} or {@link InAppBillingHelper#SUBS}).
     * @param productIds An array list of item IDs to be queried.
     * @return An array of {@link InAppBillingHelper.SkuDetails} objects, or <b>null</b> on any failure.
     */
    public static final synchronized SkuDetails[] getSkuDetails(Context context, String productType, ArrayList<String> productIds) {

        final Connection connection = new Connection();
        final Intent intent = IN_APP_BILLING_SERVICE_BIND_INTENT;
        final String packageName = context.getPackageName();
        SkuDetails[] skuDetailsBasket = new SkuDetails[0];

        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return null;
        
        try {
            
            final IInAppBillingService service = connection.getService();

            Bundle queryBundle = new Bundle();
            queryBundle.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, productIds);
            
            Bundle skuDetailsBundle = service.getSkuDetails(IN_APP_API_VERSION, packageName, productType, queryBundle);
            
            // A missing details list is treated as failure. An empty list yields a zero-length
            // array.
            final ArrayList<String> skuDetailsList = skuDetailsBundle.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (skuDetailsList == null) {
                return null;
            }

            // One malformed entry throws JSONException and discards every parsed entry, returning
            // null.
            for (String details : skuDetailsList) {
                SkuDetails[] newArray = new SkuDetails[skuDetailsBasket.length + 1];
                System.arraycopy(skuDetailsBasket, 0, newArray, 0, skuDetailsBasket.length);
                newArray[skuDetailsBasket.length] = new SkuDetails(details);
                skuDetailsBasket = newArray;
            }
            
        } catch (RemoteException ex) {
            logException(TAG, false, ex);
            return null;
        } catch (JSONException ex) {
            logException(TAG, false, ex);
            return null;
        } finally {
            
            context.unbindService(connection);
        }
        
        return skuDetailsBasket;
    }
    
//############################################################################################################
//                                      << INTERNAL SECTION >>
//############################################################################################################
    /** The In-app Billing (API) version used with the API calls in this library. */    
    private static final int IN_APP_API_VERSION = 3;

    /** This is the In-app Billing Service FULL action name to bind to or to check service availability. */
    private static final String IN_APP_BILLING_SERVICE_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /** This is the package name defined along with the above action for the In-app Billing Service. */
    private static final String IN_APP_BILLING_SERVICE_PACKAGE = "com.android.vending";

    /** This is the Intent that binds to the In-app Billing Service. */
    private static final Intent IN_APP_BILLING_SERVICE_BIND_INTENT = new Intent(IN_APP_BILLING_SERVICE_BIND_ACTION).setPackage(IN_APP_BILLING_SERVICE_PACKAGE);
    
    /** The request code used for this utility wrapper for getting the In-app Billing dialog of buying products. */
    private static final int BUY_INTENT_REQUEST_CODE = 1001;

    /**
     * These three zeros are passed through the returned Bundle. A flag mask of 0 means no Intent
     * flags are changed when the sender is started.
     */
    private static final int BUY_INTENT_EXTRA_FLAGS = 0;

    private static final int BUY_INTENT_FLAGS_VALUES = 0;

    private static final int BUY_INTENT_FLAG_MASK = 0;
    
    /** These are all the In-app Billing response codes according to the ones defined in the In-app Billing SDK. */
    private static final int BILLING_RESPONSE_RESULT_OK = 0,
            BILLING_RESPONSE_RESULT_USER_CANCELED = 1,
            BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2,
            BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3,
            BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4,
            BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5,
            BILLING_RESPONSE_RESULT_ERROR = 6,
            BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7,
            BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /*
     * The particular response code from call of {@link IInAppBillingService.Stub} methods.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String RESPONSE_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /** Debug logging switch. */
    private static final boolean LOG_DEBUG = false;
    private static final String  TAG       = "InAppBillingHelper";
    private static final Locale  LOG_LOCALE = Locale.ENGLISH;

    private static final Intent BUY_INTENT_FILL_IN_INTENT = new Intent();
    
    /** Models a single purchase as returned by the In-app Billing service. */
    public static final class Purchase implements Parcelable {
        
        /** The possible purchase states. */
        public static final int PURCHASED = 0,
                CANCELED = 1,
                REFUNDED = 2;
        
        /** JSON keys of the purchase data. */
        private static final String JSON_KEY_AUTO_RENEWING = "autoRenewing",
                JSON_KEY_DEVELOPER_PAYLOAD = "developerPayload",
                JSON_KEY_ORDER_ID = "orderId",
                JSON_KEY_PACKAGE_NAME = "packageName",
                JSON_KEY_PRODUCT_ID = "productId",
                JSON_KEY_PURCHASE_STATE = "purchaseState",
                JSON_KEY_PURCHASE_TIME = "purchaseTime",
                JSON_KEY_PURCHASE_TOKEN = "purchaseToken";
       
        private static final Creator CREATOR = new Creator(); 
        
        /** Whether the subscription is renewed automatically. */
        private final boolean mAutoRenewing;
        
        private final String mOrderId,
        
        /** The package name to which this purchase belongs. */ 
        mPackageName,
        
        /** The product ID associated with this purchase. */
        mProductId;
        
        /** The time, in milliseconds, at which this purchase occurred. */
        private final long mPurchaseTime;
        
        /** The state of this purchase (one of PURCHASED, CANCELED, REFUNDED). */
        private final int mPurchaseState;
        
        /** Developer-defined payload string of this purchase. */
        private final String mDeveloperPayload,
        
        /** A token that uniquely identifies a purchase transaction. */
        mPurchaseToken;
        
        /** Returns if a purchase order has to be automatically renewed or not. */
        public final boolean isAutoRenewing() {
            
            return mAutoRenewing;
        }
        
        public final String getOrderId() {
            
            return mOrderId;
        }
        
        public final String getPackageName() {
            
            return mPackageName;
        }
        
        public final String getProductId() {
            
            return mProductId;
        }
        
        public final long getPurchaseTime() {
            
            return mPurchaseTime;
        }
        
        public final int getPurchaseState() {
            
            return mPurchaseState;
        }
        
        public final String getDeveloperPayload() {
            
            return mDeveloperPayload;
        }
        
        /** Getter only accessed within the enclosing class. */
        private final String getPurchaseToken() {
            
            return mPurchaseToken;
        }

        //************************************************************** << CONSTRUCTORS >>
        
        /**
         * Reads a purchase back in the order written by <i>writeToParcel</i>.
         * @param source The source stream.
         */
        private Purchase(Parcel source) {
            
            // readBooleanArray needs an array of exactly the written length (1). A different
            // length makes Parcel throw.
            boolean[] boolArray = new boolean[1];
            
            source.readBooleanArray(boolArray);
            mAutoRenewing = boolArray[0];
            mPurchaseState = source.readInt();
            mPurchaseTime = source.readLong();
            // The length 5 and the field order must match the String array written in
            // writeToParcel.
            String[] strArray = new String[5];
            source.readStringArray(strArray);
            mOrderId = strArray[0];
            mPackageName = strArray[1];
            mProductId = strArray[2];
            mDeveloperPayload = strArray[3];
            mPurchaseToken = strArray[4];
        }

        /**
         * Parses the purchase from its JSON data. The order ID is not read and is always "null".
         * @param purchaseData This is the In-app Billing JSON String describing Purchase info (also useful for subscriptions).
         */
        private Purchase(String purchaseData) throws JSONException {
            
            final JSONObject purchaseJson = new JSONObject(purchaseData);
            
            // Every key read here is required. A missing key throws JSONException instead of
            // falling back to a default.
            mAutoRenewing = purchaseJson.getBoolean(JSON_KEY_AUTO_RENEWING);
            mOrderId = "null";
            mPackageName = purchaseJson.getString(JSON_KEY_PACKAGE_NAME);
            mProductId = purchaseJson.getString(JSON_KEY_PRODUCT_ID);
            // purchaseTime is in milliseconds since the epoch, so toString can pass it straight to
            // new Date.
            mPurchaseTime = purchaseJson.getLong(JSON_KEY_PURCHASE_TIME);
            mPurchaseState = purchaseJson.getInt(JSON_KEY_PURCHASE_STATE);
            mDeveloperPayload = purchaseJson.getString(JSON_KEY_DEVELOPER_PAYLOAD);
            mPurchaseToken = purchaseJson.getString(JSON_KEY_PURCHASE_TOKEN);
        }
        
        //************************************************************** << PARCELABLE IMPLEMENTATION >>
        
        /** Creates purchases from a Parcel. */
        private static final class Creator implements Parcelable.Creator<Purchase> {

            @Override
            public final Purchase createFromParcel(Parcel source) {
                
                return new Purchase(source);
            }

            @Override
            public final Purchase[] newArray(int size) {
                
                return new Purchase[size];
            }
        }
        
        @Override
        public final int describeContents() {
            
            return 0;
        }

        /**
         * Writes the fields in the order read back by the Parcel constructor.
         * @param dest The target stream to output object data to.
         * @param flags 
         */
        @Override
        public final void writeToParcel(Parcel dest, int flags) {

            // Boolean object data
            dest.writeBooleanArray(new boolean[] {mAutoRenewing});
            
            // Int and Long object data
            dest.writeInt(mPurchaseState);
            // Booleans, then the int, then the long, then the strings: this order must match the
            // Parcel constructor exactly.
            dest.writeLong(mPurchaseTime);
            
            // String object data
            dest.writeStringArray(new String[] {mOrderId, mPackageName, mProductId, mDeveloperPayload, mPurchaseToken});
        }
        
        @Override
        public final String toString() {
            
            String status;
            // A state outside the three known values prints an empty status.
            switch (mPurchaseState) {
                case PURCHASED: status = "PURCHASED"; break;
                case CANCELED: status = "CANCELED"; break;
                case REFUNDED: status = "REFUNDED"; break;
                default: status = "";
            }

            StringBuilder sb = new StringBuilder();
            String lineSeparator = System.getProperty("line.separator");
            sb.append(lineSeparator + "  Purchase <" + mProductId + ">: {" + lineSeparator);
            sb.append("    " + "STATUS:" + "\t\t" + status + lineSeparator);
            sb.append("    " + "PURCH TIME:" + "\t\t" + DATE_FORMAT.format(new Date(mPurchaseTime)) + (mAutoRenewing ? " (AUTORENEWING)" : "") + lineSeparator);
            sb.append("    " + "DEV PAYLOAD:" + "\t" + mDeveloperPayload + lineSeparator);
            sb.append("    " + "PURCH TOKEN:" + "\t" + mPurchaseToken + lineSeparator);
            sb.append("  }" + lineSeparator);

            String info = sb.toString();
            sb.setLength(0);
            
            return info;
        }
    }
    
    /**
     * This models the product or item (described in the Developer Console on Google Play). 
     * 
     * <br><br>
     * <b>NOTE:</b> All money-related fields are of String type.
     */
    public static final class SkuDetails implements Parcelable {

        /** JSON keys of the SKU details data. */
        private static final String JSON_KEY_PRODUCT_ID = "productId",
                JSON_KEY_TYPE = "type",
                JSON_KEY_PRICE = "price",
                JSON_KEY_PRICE_AMOUNT_MICROS = "price_amount_micros",
                JSON_KEY_PRICE_CURRENCY_CODE = "price_currency_code",
                JSON_KEY_TITLE = "title",
                JSON_KEY_DESCRIPTION = "description";
        
        private static final Creator CREATOR = new Creator();
        
        /** Id of the product. */
        private final String mProductId,
        
        /** Type of the product. */
        mType,
        
        /** Formatted price string. */
        mPrice,
        
        /** Price in micro-units. */
        mPriceAmountMicros,
        
        /** The currency code of the price. */
        mPriceCurrencyCode,
                
        /** Product short title. */
        mTitle,
        
        /** Product description. */
        mDescription;
        
        /**
         * Parses the SKU details from their JSON data.
         * @param skuDetailsJson The JSON format String object data that store all SKU details data keys-values.
         * @throws JSONException If a key is missing or the data is malformed.
         */
        private SkuDetails(String skuDetailsJson) throws JSONException {
            
            JSONObject skuJson = new JSONObject(skuDetailsJson);
            
            mProductId = skuJson.getString(JSON_KEY_PRODUCT_ID); 
            mType = skuJson.getString(JSON_KEY_TYPE);
            mPrice = skuJson.getString(JSON_KEY_PRICE);
            // The micros price stays a String. For example, "990000" stands for 0.99 in the
            // currency code, since one unit is 1,000,000 micros.
            mPriceAmountMicros = skuJson.getString(JSON_KEY_PRICE_AMOUNT_MICROS);
            mPriceCurrencyCode = skuJson.getString(JSON_KEY_PRICE_CURRENCY_CODE);
            mTitle = skuJson.getString(JSON_KEY_TITLE);
            mDescription = skuJson.getString(JSON_KEY_DESCRIPTION);
        }
        
        public final String getProductId() {
            
            return mProductId;
        }
        
        public final String getType() {
            
            return mType;
        }
        
        public final String getPrice() {
            
            return mPrice;
        }
        
        public final String getPriceAmountMicros() {
            
            return mPriceAmountMicros;
        }
        
        public final String getPriceCurrencyCode() {
            
            return mPriceCurrencyCode;
        }
        
        public final String getTitle() {
            
            return mTitle;
        }
        
        public final String getDescription() {
            
            return mDescription;
        }
        
        /** Reads the SKU details back in the order written by <i>writeToParcel</i>. */
        private SkuDetails(Parcel source) {
            
            // The length 7 and the field order must match the array written in writeToParcel.
            String[] strArray = new String[7];
            source.readStringArray(strArray);
            mProductId = strArray[0];
            mType = strArray[1];
            mPrice = strArray[2];
            mPriceAmountMicros = strArray[3];
            mPriceCurrencyCode = strArray[4];
            mTitle = strArray[5];
            mDescription = strArray[6];
        }
        
        @Override
        public final int describeContents() {
            
            return 0;
        }
        
        @Override
        public final void writeToParcel(Parcel dest, int flags) {

            // Order: id, type, price, micros, currency, title, description. It must stay in step
            // with the Parcel constructor.
            dest.writeStringArray(
                    new String[] {mProductId, mType, mPrice, mPriceAmountMicros, mPriceCurrencyCode, mTitle, mDescription});
        }
        
        @Override
        public final String toString() {
            
            StringBuilder sb = new StringBuilder();
            String lineSeparator = System.getProperty("line.separator");
            sb.append(lineSeparator + "  SkuDetails\t<" + mProductId + " (" + mType + ")>: {" + lineSeparator);
            sb.append("    " + "TITLE:" + "\t" + mTitle + lineSeparator);
            sb.append("    " + "DESCR:" + "\t" + mDescription + lineSeparator);
            sb.append("    " + "PRICE:" + "\t" + mPrice + ", " + mPriceAmountMicros + ", " + mPriceCurrencyCode + lineSeparator);
            sb.append("  }" + lineSeparator);
            
            String info = sb.toString();
            sb.setLength(0);
            
            return info;
        }

        
        //********************************************************************* << INTERNAL CLASS >>
        
        
        /** Creates SKU details from a Parcel. */
        private static final class Creator implements Parcelable.Creator<SkuDetails> {

            @Override
            public final SkuDetails createFromParcel(Parcel source) {
                
                return new SkuDetails(source);
            }

            @Override
            public final SkuDetails[] newArray(int size) {
                
                return new SkuDetails[size];
            }
        }
    }
    
    /** Connection to the In-app Billing service that lets callers wait for the binder. */
    private static final class Connection implements ServiceConnection {

        /** Waiting time, in milliseconds, between checks for an established connection. */
        private static final long WAIT_CONNECTION_MILLS = 200;
        
        /**
         * The monitor guards the handoff of the binder between the binding callbacks and the
         * thread waiting in getService.
         */
        private final Object mMonitor = new Object();
        /**
         * The field is volatile because the return statement in getService reads it again after
         * leaving the lock.
         */
        private volatile IBinder mBinder = null;
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            
            synchronized(mMonitor) {
                mBinder = binder;
                mMonitor.notifyAll();
            }
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            
            synchronized(mMonitor) {
                // After a disconnect a later getService call waits again, until the service
                // reconnects.
                mBinder = null;
                mMonitor.notifyAll();
            }
        }
        
        /**
         * Blocks until the service is connected.
         * @return The <i>IInAppBillingService</i> interface of the connected service.
         */
        final IInAppBillingService getService() {

            synchronized (mMonitor) {
                // The timed wait re-checks the binder every 200 ms. An interrupt is swallowed and
                // the loop keeps waiting, so it only exits once a binder is set.
                while (mBinder == null) // wait until the service has connected
                    try {
                        mMonitor.wait(WAIT_CONNECTION_MILLS);
                    } catch (InterruptedException ex) {
                        logException(TAG, false, ex);
                    }
            }
            
            // The binder can be cleared by a disconnect after the lock is released, hence the
            // second null check here.
            return mBinder == null ? null : IInAppBillingService.Stub.asInterface(mBinder);
        }
    }
    
    /**
     * Verifies the purchase data signature with the given BASE64 encoded X509 public key.
     * @return <b>TRUE</b> if the signature is valid, <b>FALSE</b> - otherwise or on any error.
     */
    private static boolean verifyPurchase(String publicKeyBase64, String data, String signature) {
        
        // Empty data, key or signature fails verification before any key parsing or crypto work.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(publicKeyBase64) || TextUtils.isEmpty(signature)) return false;
        
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
        
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            // The key is decoded from Base64 and parsed as an X.509 SubjectPublicKeyInfo, the
            // encoding KeyFactory expects for RSA public keys.
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)));
            
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, which is UTF-8 on Android. The signature
            // covers these exact bytes of the JSON string.
            sig.update(data.getBytes());
            
            // The signature string is Base64 too, and must be decoded before verify.
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return false;
            }
            
        } catch (NoSuchAlgorithmException ex) {
            logException(TAG, false, ex);
            return false;
        } catch (InvalidKeySpecException ex) {
            logException(TAG, false, ex);
            return false;
        } catch (InvalidKeyException ex) {
            logException(TAG, false, ex);
            return false;
        } catch (SignatureException ex) {
            logException(TAG, false, ex);
            return false;
        }
        
        return true;
    }
    
    private static final int getResponseCodeFromBundle(Bundle bundle) {
        
        Object responseCode = bundle.get(RESPONSE_CODE);
        // A bundle without a response code is treated as success.
        if (responseCode == null) return BILLING_RESPONSE_RESULT_OK;
        
        else if (responseCode instanceof Integer) return (Integer) responseCode;
        else if (responseCode instanceof Long) return (int) ((long) (Long) responseCode);
        else {
            // Any other type gives -1. That matches no defined code, so callers treat it as
            // failure.
            return -1;
        }
    }
    
    /** Google Play public license key (RSA) of the application. */
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    //********************************************************************** << DEBUG system and logging >>

    /** Logs the exception as a warning, only when <b>enabled</b> is set. */
    final private static void logException(String tag, boolean enabled, Exception ex) {
        
        // Every call in this class passes false, so this returns without logging. A null exception
        // is ignored as well.
        if (!enabled || ex == null) return;
        
        String exceptionOutputText = ex.getMessage();
        // The message is logged when present. The exception itself, with its stack trace, is
        // logged only when the message is empty.
        if (TextUtils.isEmpty(exceptionOutputText))
            Log.w(tag, ex);
        else Log.w(tag, exceptionOutputText);
    }
    
    /**
     * A fixed English locale keeps the dates printed by Purchase.toString the same on every
     * device.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
            LOG_LOCALE);
}
