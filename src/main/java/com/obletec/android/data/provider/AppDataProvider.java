/*
 * Exposes network requests to other components through ContentProvider.openTypedAssetFile.
 * onCreate builds a UriMatcher for the app-data authority and reads the instance id, a private
 * preferences file and the ConnectivityManager, all of which go into a single ApiModule. URIs that
 * match the network paths are handed to ApiModule.request. Every other URI goes to the base
 * ContentProvider implementation. Query, type, insert, delete and update all throw.
 */
package com.obletec.android.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obletec.android.data.DataContract;
import com.google.android.gms.iid.InstanceID;

import java.io.FileNotFoundException;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

/**
 * The system creates providers by class name, so the class and its public members are kept from
 * being removed or renamed by shrinking.
 */
@Keep
@KeepPublicClassMembers
@SuppressWarnings("unused")
public final class AppDataProvider extends ContentProvider
{
    /**
     * Each * matches exactly one path segment, which is why the network route is registered for
     * both one and two segments.
     */
    private static final String PATH_DATABASE = "database/*";
    private static final String PATH_NETWORK_1 = "network/*";
    private static final String PATH_NETWORK_2 = "network/*/*";

    /**
     * CODE_ROOT is the code the matcher gives to a URI with no path under the authority.
     */
    private static final int CODE_ROOT = 0;
    private static final int CODE_NETWORK = 1;
    private static final int CODE_DATABASE = 3;

    /**
     * All three fields stay null unless onCreate finds a Context.
     */
    @Nullable
    private UriMatcher mUriMatcher = null;

    @Nullable
    private ApiModule mApiModule = null;

    @Nullable
    private InstanceID mInstanceID = null;

    @Override
    public final boolean onCreate()
    {
        final Context context = getContext();
        if (context != null)
        {
            final String appDataAuthority = DataContract.getAppDataAuthority(getContext());

            // The anonymous subclass registers its routes in an instance initialiser; both network
            // patterns map to the same code.
            mUriMatcher = new UriMatcher(CODE_ROOT)
            {{
                addURI(appDataAuthority, PATH_NETWORK_1, CODE_NETWORK);
                addURI(appDataAuthority, PATH_NETWORK_2, CODE_NETWORK);
                addURI(appDataAuthority, PATH_DATABASE, CODE_DATABASE);
            }};

            // The instance id becomes the device id passed to the host-id interceptor.
            mInstanceID = InstanceID.getInstance(context);
            final String appInstanceId = mInstanceID.getId();

            // Host and token values from ApiModuleStorage are kept in this private preferences
            // file.
            final SharedPreferences sharedPreferences =
                    context.getSharedPreferences("data_preferences", Context.MODE_PRIVATE);

            final ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            mApiModule = new ApiModule(connectivityManager,
                                       context.getAssets(),
                                       appInstanceId,
                                       sharedPreferences);

            // Returning true tells the system that the provider started.
            return true;
        }

        // Returned only when there is no Context; the fields are then left null.
        return false;
    }

    /**
     * None of the table operations are supported; callers must read data through
     * openTypedAssetFile, for example via ContentResolver.openTypedAssetFileDescriptor.
     */
    @Override
    @NonNull
    public final Cursor query(@NonNull final Uri uri,
                              @Nullable final String[] projection,
                              @Nullable final String selection,
                              @Nullable final String[] selectionArgs,
                              @Nullable final String sortOrder)
    {
        throw new UnsupportedOperationException("query not supported");
    }

    @Override
    @NonNull
    public final String getType(@NonNull final Uri uri)
    {
        throw new UnsupportedOperationException("types not supported");
    }

    @Override
    @NonNull
    public final Uri insert(@NonNull final Uri uri, @Nullable final ContentValues values)
    {
        throw new UnsupportedOperationException("insert not supported");
    }

    @Override
    public final int delete(@NonNull final Uri uri,
                            @Nullable final String selection,
                            @Nullable final String[] selectionArgs)
    {
        throw new UnsupportedOperationException("delete not supported");
    }

    @Override
    public final int update(@NonNull final Uri uri,
                            @Nullable final ContentValues values,
                            @Nullable final String selection,
                            @Nullable final String[] selectionArgs)
    {
        throw new UnsupportedOperationException("update not supported");
    }

    /**
     * A URI's path decides whether the network module handles it.
     */
    @Override
    @Nullable
    public final AssetFileDescriptor openTypedAssetFile(@NonNull final Uri uri,
                                                        @NonNull final String mimeTypeFilter,
                                                        @Nullable final Bundle opts,
                                                        @Nullable final CancellationSignal signal)
            throws FileNotFoundException
    {
        // For example, authority/network/a and authority/network/a/b both match CODE_NETWORK,
        // while authority/network/a/b/c matches no pattern and falls to default.
        switch (mUriMatcher.match(uri))
        {
            case CODE_NETWORK:
                // May return null when the device is offline.
                return mApiModule.request(uri, mimeTypeFilter, opts, signal);

            // Database and root URIs are recognised, but they are handled like unmatched ones.
            case CODE_DATABASE:
            case CODE_ROOT:
            default:
                break;
        }

        // Falls back to the base ContentProvider behaviour for every URI that is not a network
        // one.
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
    }
}
