// Stand-in for the Play Store's in-app billing AIDL interface (IInAppBillingService.aidl, which the
// build of the app would turn into this interface). It holds the calls the app makes, in the
// interface's order, so the transaction codes are those of the Play Store service.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Stub and Proxy must agree on the transaction codes and on the order of every value written to
 * the parcel. A Bundle travels as a presence flag (1 or 0) followed by the Bundle itself.
 */
public interface IInAppBillingService extends IInterface
{
    int isBillingSupported(int apiVersion, String packageName, String type)
            throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService
    {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from the same process yields the local object, so calls skip parcels. Any other
         * binder is wrapped in a Proxy.
         */
        public static IInAppBillingService asInterface(final IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }

            final IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && iInterface instanceof IInAppBillingService)
            {
                return (IInAppBillingService) iInterface;
            }

            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(final int code,
                                  final Parcel data,
                                  final Parcel reply,
                                  final int flags)
                throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);

                    return true;
                }
                case TRANSACTION_isBillingSupported:
                {
                    data.enforceInterface(DESCRIPTOR);

                    final int apiVersion = data.readInt();
                    final String packageName = data.readString();
                    final String type = data.readString();

                    final int response = isBillingSupported(apiVersion, packageName, type);

                    reply.writeNoException();
                    reply.writeInt(response);

                    return true;
                }
                case TRANSACTION_getSkuDetails:
                {
                    data.enforceInterface(DESCRIPTOR);

                    final int apiVersion = data.readInt();
                    final String packageName = data.readString();
                    final String type = data.readString();
                    final Bundle skusBundle = readBundle(data);

                    final Bundle response = getSkuDetails(apiVersion, packageName, type, skusBundle);

                    reply.writeNoException();
                    writeBundle(reply, response);

                    return true;
                }
                case TRANSACTION_getBuyIntent:
                {
                    data.enforceInterface(DESCRIPTOR);

                    final int apiVersion = data.readInt();
                    final String packageName = data.readString();
                    final String sku = data.readString();
                    final String type = data.readString();
                    final String developerPayload = data.readString();

                    final Bundle response = getBuyIntent(apiVersion, packageName, sku, type, developerPayload);

                    reply.writeNoException();
                    writeBundle(reply, response);

                    return true;
                }
                case TRANSACTION_getPurchases:
                {
                    data.enforceInterface(DESCRIPTOR);

                    final int apiVersion = data.readInt();
                    final String packageName = data.readString();
                    final String type = data.readString();
                    final String continuationToken = data.readString();

                    final Bundle response = getPurchases(apiVersion, packageName, type, continuationToken);

                    reply.writeNoException();
                    writeBundle(reply, response);

                    return true;
                }
                case TRANSACTION_consumePurchase:
                {
                    data.enforceInterface(DESCRIPTOR);

                    final int apiVersion = data.readInt();
                    final String packageName = data.readString();
                    final String purchaseToken = data.readString();

                    final int response = consumePurchase(apiVersion, packageName, purchaseToken);

                    reply.writeNoException();
                    reply.writeInt(response);

                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        static Bundle readBundle(final Parcel parcel)
        {
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        static void writeBundle(final Parcel parcel, final Bundle bundle)
        {
            if (bundle == null)
            {
                parcel.writeInt(0);
            } else
            {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            }
        }

        private static class Proxy implements IInAppBillingService
        {
            private IBinder mRemote;

            Proxy(final IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public int isBillingSupported(final int apiVersion, final String packageName, final String type)
                    throws RemoteException
            {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);

                    mRemote.transact(TRANSACTION_isBillingSupported, data, reply, 0);

                    reply.readException();

                    return reply.readInt();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getSkuDetails(final int apiVersion, final String packageName, final String type, final Bundle skusBundle)
                    throws RemoteException
            {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // The request Bundle goes out with PARCELABLE_WRITE_RETURN_VALUE, like the
                    // reply's; AIDL-generated proxies write an in-argument Parcelable with flag 0.
                    writeBundle(data, skusBundle);

                    mRemote.transact(TRANSACTION_getSkuDetails, data, reply, 0);

                    reply.readException();

                    return readBundle(reply);
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getBuyIntent(final int apiVersion, final String packageName, final String sku, final String type, final String developerPayload)
                    throws RemoteException
            {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(sku);
                    data.writeString(type);
                    data.writeString(developerPayload);

                    mRemote.transact(TRANSACTION_getBuyIntent, data, reply, 0);

                    reply.readException();

                    return readBundle(reply);
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getPurchases(final int apiVersion, final String packageName, final String type, final String continuationToken)
                    throws RemoteException
            {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    data.writeString(continuationToken);

                    mRemote.transact(TRANSACTION_getPurchases, data, reply, 0);

                    reply.readException();

                    return readBundle(reply);
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int consumePurchase(final int apiVersion, final String packageName, final String purchaseToken)
                    throws RemoteException
            {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(purchaseToken);

                    mRemote.transact(TRANSACTION_consumePurchase, data, reply, 0);

                    reply.readException();

                    return reply.readInt();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
