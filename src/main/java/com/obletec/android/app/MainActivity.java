package com.obletec.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.ViewGroup;

import com.obletec.android.R;
import com.obletec.android.ServAnswer;
import com.obletec.android.app.main.MainFragment;
import com.obletec.android.app.profile.ProfileFragment;
import com.obletec.android.app.purchase.UpgradeVPNPlanFragment;
import com.obletec.android.app.servers.CountryListFragment;
import com.obletec.android.app.support.SupportRequestFragment;
import com.obletec.android.data.DataContract;
import com.obletec.android.widgets.helpers.ActionBarHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okio.BufferedSource;
import okio.Okio;

/**
 * Hosts the headless MainModel and the screens; the main screen is MainFragment and every other
 * screen replaces it on the back stack.
 */
public class MainActivity extends AppCompatActivity implements MainFragment.IMainFragmentActionsListener,
        ProfileFragment.OnSendSupportReqListener, SupportRequestFragment.OnSendSupportRequest,
        CountryListFragment.OnServerSelectedListener, UpgradeVPNPlanFragment.Callbacks {
    private static final String MAIN_FRAGMENT_TAG = "MainFragment";
    /**
     * Set by the Connect action of the "Not connected" notification.
     */
    private static final String EXTRA_FROM_BROWSER = "from_browser";
    /**
     * MainFragment keeps its state in the same preferences and reads the server back from "srv".
     */
    private static final String PREFS_NAME = "store";
    private static final String PREF_CONNECTED = "connected";
    private static final String PREF_SERVER = "srv";
    /**
     * Base of the backend's android calls, the prefix GCMHelper is built with.
     */
    private static final String TUN_OPT = "https://api.service-backend.example/v3/android/";
    private boolean mCheckRateDialog = false;

    /**
     * The VPN's on/off state as last shown, read at boot by VPNStarter.
     */
    public static boolean readConnectionStatus(@NonNull Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_CONNECTED, false);
    }

    public static void writeConnectionStatus(@NonNull Context context, boolean connected) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_CONNECTED, connected).commit();
    }

    public static void writeSelectedServer(@NonNull Context context, @NonNull String serverName) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREF_SERVER, serverName).commit();
    }

    /**
     * @return the file's text read as UTF-8, or null when it is missing or can't be read
     */
    @Nullable
    public static String getFileContent(@NonNull File file) {
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            return source.readUtf8();
        } catch (IOException e) {
            return null;
        }
    }

    @NonNull
    public static String getTunOpt(@NonNull Context context) {
        return TUN_OPT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The logo replaces the title, so it is the action bar's first child, which
        // ActionBarHelper widens.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
            actionBar.setLogo(R.drawable.ic_logo);
            final ViewGroup actionBarView = ActionBarHelper.getActionBarView(getWindow());
            if (actionBarView != null) {
                ActionBarHelper.fixActionBarLogo(actionBarView);
            }
        }

        // Both fragments are retained, so they are added only on a fresh start. The model is
        // added at once: MainFragment asks it for the backend API in its onCreate.
        if (savedInstanceState == null) {
            final FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().add(new MainModel(), MainModel.FRAGMENT_TAG).commitNow();
            manager.beginTransaction().add(R.id.container, new MainFragment(), MAIN_FRAGMENT_TAG).commit();
            mCheckRateDialog = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        final MainFragment mainFragment = getMainFragment();
        mainFragment.startFlightModeDetection(this);
        mainFragment.startNetworkChangingDetection(this);
        if (mCheckRateDialog) {
            mCheckRateDialog = false;
            mainFragment.showRateDialogIfConditionOk();
        }
        final Intent intent = getIntent();
        if (intent.getBooleanExtra(EXTRA_FROM_BROWSER, false)) {
            // Handled once, not again on every start.
            intent.removeExtra(EXTRA_FROM_BROWSER);
            mainFragment.exec(1, true);
        }
    }

    @Override
    protected void onStop() {
        final MainFragment mainFragment = getMainFragment();
        mainFragment.stopFlightModeDetection(this);
        mainFragment.stopNetworkChangingDetection(this);
        super.onStop();
    }

    /**
     * The menu shows only while a fragment turns its options menu on: MainFragment does so for
     * free users, and handles the click on menu_disable_ads.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of a fragment's own requests carry the fragment in the upper bits and reach it
        // through super. The purchase flow is started on this activity, so its result goes to
        // MainFragment, whose IabHelper handles it.
        if ((requestCode >> 16) == 0) {
            getMainFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @NonNull
    private MainFragment getMainFragment() {
        return (MainFragment) getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
    }

    private void showScreen(@NonNull Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void openProfile(final String token, String vpnPlan, String vpnAccess, String vpnData, boolean isPremium) {
        final Bundle args = new Bundle();
        args.putString(ProfileFragment.TOKEN_KEY, token);
        args.putString(ProfileFragment.VPN_PLAN_KEY, vpnPlan);
        args.putString(ProfileFragment.VPN_ACCESS_KEY, vpnAccess);
        args.putString(ProfileFragment.VPN_DATA_KEY, vpnData);
        args.putBoolean(ProfileFragment.PREMIUM_KEY, isPremium);
        final ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        showScreen(fragment);
    }

    @Override
    public void onOpenServersListClicked(HashMap<String, ServAnswer.ServerDescription> servMap, String currentServName, boolean isPremium) {
        final Bundle args = new Bundle();
        args.putSerializable(CountryListFragment.SERVERS_DESCR_KEY, servMap);
        args.putString(CountryListFragment.CURRENT_COUNTRY_KEY, currentServName);
        args.putBoolean(CountryListFragment.IS_PREMIUM_KEY, isPremium);
        final CountryListFragment fragment = new CountryListFragment();
        fragment.setArguments(args);
        showScreen(fragment);
    }

    @Override
    public void onServerSelected(String name) {
        // Set while the main screen's view is gone: it shows the new name when it comes back.
        getMainFragment().setNewSrvName(name);
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onShowUpgradeTable() {
        showScreen(UpgradeVPNPlanFragment.newInstance(0, getMainFragment().mToken));
    }

    @Override
    public void onUpgradeVPNPlanClicked(String token, int promoPricing) {
        showScreen(UpgradeVPNPlanFragment.newInstance(promoPricing, token));
    }

    @Override
    public void onUpgradeOptionsClicked() {
    }

    @Override
    public void onMonthlyClicked() {
    }

    @Override
    public void onAnnualClicked() {
        getMainFragment().buyAnnualSubs();
    }

    @Override
    public void onSendRequestClicked() {
        showScreen(new SupportRequestFragment());
    }

    @Override
    public void onSendRequest(final String email, final String message) {
        // Sent off the main thread; a failure is only logged.
        final DataContract.BackendApi backendApi = MainModel.getBackendApi(getSupportFragmentManager());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                backendApi.sendSupportRequest(email, message);
            }
        });
        getSupportFragmentManager().popBackStack();
    }
}
