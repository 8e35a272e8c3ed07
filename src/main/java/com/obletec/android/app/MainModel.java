package com.obletec.android.app;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.obletec.android.data.DataContract;

/**
 * Headless fragment, retained across configuration changes, that owns the app data provider and
 * the backend API built on it. It is added under {@link #FRAGMENT_TAG} before any screen that
 * asks for the backend API.
 */
public final class MainModel extends Fragment {
    public static final String FRAGMENT_TAG = "MainModel";
    @Nullable
    private ContentProviderClient mAppDataProvider = null;
    @Nullable
    private DataContract.BackendApi mBackendApi = null;

    /**
     * Looks the model up by its tag; also called from background threads.
     */
    public static DataContract.BackendApi getBackendApi(@NonNull FragmentManager fragmentManager) {
        final MainModel model = (MainModel) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        return model.mBackendApi;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        final Context context = getActivity().getApplicationContext();
        final String authority = DataContract.getAppDataAuthority(context);
        mAppDataProvider = DataContract.openAppDataProvider(context.getContentResolver(), authority);
        mBackendApi = DataContract.createBackendApi(mAppDataProvider, authority);
    }

    @Override
    public void onDestroy() {
        // The backend API goes first, as it sends through the provider.
        DataContract.close(mBackendApi);
        mBackendApi = null;
        DataContract.close(mAppDataProvider);
        mAppDataProvider = null;
        super.onDestroy();
    }
}
