/*
 * Public factory that returns the domain layer's VPN manager typed only as the nested VpnManager
 * interface; the class itself cannot be instantiated.
 */
package com.obletec.android.domain;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obletec.android.data.DataContract;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@SuppressWarnings({"unused", "WeakerAccess", "RedundantInterfaceDeclaration"})
@Keep
@KeepPublicClassMembers
public class DomainContract
{
    // Throws even when called reflectively, so no instance can exist.
    private DomainContract()
    {
        throw new AssertionError();
    }

    @Keep
    @KeepPublicClassMembers
    public interface VpnManager
    {
        boolean isServiceStarted();

        void disconnect();
    }

    // Creates a new manager on each call. The fully qualified name is needed because the nested
    // interface has the same simple name.
    @NonNull
    public static VpnManager createVpnManager(@NonNull final Context context,
                                              @NonNull final DataContract.BackendApi api)
    {
        return new com.obletec.android.domain.VpnManager(context, api);
    }
}
