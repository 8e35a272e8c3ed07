/*
 * Binder IPC contract with four calls that mirror each other on both sides. Stub unpacks incoming
 * transactions in onTransact and calls the abstract methods, which a service implements. Proxy
 * packs the same calls into Parcels for a remote binder. Both sides must agree on the descriptor,
 * the transaction codes and the order in which values are written and read. Booleans cross the
 * boundary as ints, with 1 for true and 0 for false.
 */
package com.obletec.android.domain;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDomain extends IInterface
{
    void onPushReceived(final String message, final boolean disconnect)
            throws RemoteException;

    boolean setMainNotificationEnabled(boolean enable)
            throws RemoteException;

    boolean isMainNotificationEnabled()
            throws RemoteException;

    void updateMainNotificationStatus()
            throws RemoteException;

    abstract class Stub extends Binder implements IDomain
    {
        private static final String DESCRIPTOR = "com.obletec.android.domain.IDomain";

        /**
         * The codes are consecutive from FIRST_CALL_TRANSACTION; Proxy and Stub must share this
         * numbering or calls reach the wrong method.
         */
        static final int TRANSACTION_onPushReceived = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setMainNotificationEnabled = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isMainNotificationEnabled = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_updateMainNotificationStatus = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub()
        {
            // Registers this object under the descriptor so that queryLocalInterface finds it
            // within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Returns the object itself when the binder is local,
         * which avoids Parcel marshalling. Otherwise it wraps the binder in a Proxy.
         */
        public static IDomain asInterface(final IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }

            final IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && iInterface instanceof IDomain)
            {
                return (IDomain) iInterface;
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
                // Answers the framework's descriptor query without enforcing the interface token.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);

                    return true;
                }
                case TRANSACTION_onPushReceived:
                {
                    // Checks that the caller wrote this descriptor as its interface token and
                    // throws otherwise.
                    data.enforceInterface(DESCRIPTOR);

                    final String message = data.readString();
                    // Values are read in the order Proxy wrote them: the string first, then the
                    // boolean as an int.
                    final boolean disconnect = data.readInt() != 0;

                    onPushReceived(message, disconnect);

                    reply.writeNoException();

                    return true;
                }
                case TRANSACTION_setMainNotificationEnabled:
                {
                    data.enforceInterface(DESCRIPTOR);

                    final boolean enable = data.readInt() != 0;

                    final boolean success = setMainNotificationEnabled(enable);

                    // The no-exception header must come before the result, because the proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);

                    return true;
                }
                case TRANSACTION_isMainNotificationEnabled:
                {
                    data.enforceInterface(DESCRIPTOR);

                    final boolean enabled = isMainNotificationEnabled();
                    reply.writeNoException();
                    reply.writeInt(enabled ? 1 : 0);

                    return true;
                }
                case TRANSACTION_updateMainNotificationStatus:
                {
                    data.enforceInterface(DESCRIPTOR);

                    updateMainNotificationStatus();

                    reply.writeNoException();

                    return true;
                }
            }

            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        private static class Proxy implements IDomain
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

            /**
             * Not part of IDomain; it only reports the descriptor that this proxy writes.
             */
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void onPushReceived(final String message, final boolean disconnect)
                    throws RemoteException
            {
                // The Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeString(message);
                    data.writeInt(disconnect ? 1 : 0);

                    // Flags of 0 make a blocking call that waits for the reply instead of a
                    // one-way call.
                    mRemote.transact(TRANSACTION_onPushReceived, data, reply, 0);

                    // Rethrows any exception that the remote side wrote into the reply.
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setMainNotificationEnabled(final boolean enable)
                    throws RemoteException
            {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enable ? 1 : 0);

                    mRemote.transact(TRANSACTION_setMainNotificationEnabled, data, reply, 0);

                    reply.readException();

                    // Nonzero means true, matching the 1 or 0 that Stub writes.
                    return reply.readInt() != 0;
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isMainNotificationEnabled()
                    throws RemoteException
            {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);

                    mRemote.transact(TRANSACTION_isMainNotificationEnabled, data, reply, 0);

                    reply.readException();

                    return reply.readInt() != 0;
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateMainNotificationStatus()
                    throws RemoteException
            {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // Carries no arguments and no result; the reply only reports whether an
                    // exception occurred.
                    mRemote.transact(TRANSACTION_updateMainNotificationStatus, data, reply, 0);

                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
