/*
 * Drives the main screen of a VPN client: it authenticates against the backend, keeps the returned
 * token and server list, downloads keys for the chosen server and turns the stored config and key
 * files into a VPN profile that it starts through the system VPN permission flow. Connection state
 * comes back through the VpnStatus listeners, is stored in mConnectingStatus and is rendered by
 * updateUi, which also drives the programmatic toggling requested through exec. In-app billing
 * runs alongside: helper setup leads to an inventory query, and that query or a finished purchase
 * decides the premium flag and the plan texts. Token, server list, current server and promo
 * pricing are saved to the "store" preferences in onDestroy and to the instance bundle, and are
 * read back in onCreate.
 */
package com.obletec.android.app.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletec.android.GCMHelper;
import com.obletec.android.InAppBillingHelper2;
import com.obletec.android.PreferencesManager;
import com.obletec.android.R;
import com.obletec.android.ServAnswer;
import com.obletec.android.ServDataExchanger;
import com.obletec.android.ServDataExchanger.FreeTraffOptions;
import com.obletec.android.ServDataExchanger.OnKeysDownloaded;
import com.obletec.android.ServDataExchanger.OnQuotaUpdated;
import com.obletec.android.Subscriptions;
import com.obletec.android.VPNStarter;
import com.obletec.android.app.MainActivity;
import com.obletec.android.app.MainModel;
import com.obletec.android.app.rate.RateDialog;
import com.obletec.android.data.Application;
import com.obletec.android.data.DataContract;
import com.obletec.android.domain.vpn.ConfigParser;
import com.obletec.android.domain.vpn.OpenVPNService;
import com.obletec.android.domain.vpn.ProfileManager;
import com.obletec.android.domain.vpn.VPNLaunchHelper;
import com.obletec.android.domain.vpn.VpnProfile;
import com.obletec.android.domain.vpn.VpnStatus;
import com.obletec.android.domain.vpn.VpnStatus.ConnectionStatus;
import com.obletec.android.utils.IabHelper;
import com.obletec.android.utils.IabResult;
import com.obletec.android.utils.Inventory;
import com.obletec.android.utils.Purchase;
import com.obletec.android.widgets.MultiStyleButton;
import com.obletec.android.widgets.SimpleTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Fragment responsible for main Screen
 */
public class MainFragment extends Fragment implements DialogInterface.OnClickListener, VpnStatus.StateListener, VpnStatus.ByteCountListener, ViewTreeObserver.OnGlobalLayoutListener {
    // App-specific public key used by the in-app billing helper
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Serves as the key for an int in both the "store" preferences and the saved-instance bundle;
     * the older boolean key below is migrated to it in onCreate.
     */
    public static final String PROMO_PRICING = "promopricing_v2";
    public static final String PROMO_PRICING_OLD = "promopricing";
    public static final String SKU_PREMIUM_20_Y_SUBS = "premium1_annual";
    /**
     * The billing helper receives this code in launchPurchaseFlow, and onActivityResult offers
     * every result to the helper before checking START_VPN_PROFILE.
     */
    final static int RC_REQUEST = 10001; // arbitrary request code for the purchase activity
    private static final String TAG = "MainFragment";
    private static final String CUR_SRV_KEY = "curserv";
    private static final String SERV_LST_KEY = "srvlst";
    private static final String TOKEN_KEY = "token";
    /**
     * Pause before mKeysRetry runs again after a failed keys download, which is scheduled only
     * while a VPN connection has been requested.
     */
    private static final long KEYS_RETRY_DELAY_MS = 5000;
    /**
     * Plan, access and data texts are passed to openProfile; onCreate sets all three to the
     * loading text, and later the plan and access values become the second line of the matching
     * TextView.
     */
    String mVpnPlan = "";
    String mVpnAccess = "";
    String mVpnData = "";
    public String mToken = "";
    /**
     * Starts as true, so the purchase button stays hidden and the options menu off until the auth
     * answer, the inventory query or a purchase sets the real value.
     */
    boolean mIsPremium = true;
    String mAnnualPrice_20 = "";
    long mMicrosAnnualPrice_20;
    boolean mNeedShowAds = false;
    boolean mHasRateDialog = false;
    boolean mShowInterstitial = false;
    private IMainFragmentActionsListener mActionsListener;
    private WeakReference<Context> mContext;
    private AlertDialog mErrorDlg;
    /**
     * Starts with three threads; the flight-mode and network receivers shut it down and set it to
     * null, and the network receiver recreates it with one thread once connectivity returns and a
     * token exists.
     */
    private ScheduledThreadPoolExecutor mQuotaTaskExecutor = new ScheduledThreadPoolExecutor(3);
    private boolean mSubscribedToAnnualSubs_20 = false;
    /**
     * Server descriptions keyed by server name; setCurrentServer, the retry paths and the server
     * list screen all look entries up by mServerName.
     */
    private HashMap<String, ServAnswer.ServerDescription> mServersMap;
    /**
     * 2000 means no pending error; 2001 is set after a failed auth and 2002 after a failed keys
     * download, and updateUi does nothing while any value other than 2000 is set.
     */
    private int mErrorCode = 2000;
    /**
     * Set when the chosen server is premium-only and the user is not premium, so that the next
     * setCurrentServer call returns at once, clearing the flag, without downloading keys.
     */
    private boolean mIsSettingPrevKeys = false;
    private AlertDialog mChngServDlg;
    private FreeTraffOptions mFreeTraffOpt;
    private ProgressDialog mPrgDialog;
    /**
     * Profile built by doImport; it is null after a failed import, and both connect paths check it
     * before starting the service.
     */
    private VpnProfile mResult;
    private OpenVPNService mService;
    /**
     * Becomes true as soon as openVPN asks for a connection, before the tunnel is up, and goes
     * false on close, on a cancelled permission or on a not-connected status.
     */
    private boolean mOpenVpnConnected = false;
    /**
     * Last level reported through updateState; a repeated level is ignored there, so UI work
     * happens only on real changes.
     */
    private ConnectionStatus mConnectingStatus = ConnectionStatus.UNKNOWN_LEVEL;
    /**
     * Level that updateUi drew last, used to skip redraws; onCreateView resets it so a new view is
     * drawn at least once.
     */
    private ConnectionStatus mPrevStatus = null;
    /**
     * Counts nested requests for the progress dialog; see setWaitScreen.
     */
    private int mWaitScreenCounter;
    private BroadcastReceiver mFlightModeReceiver;
    private boolean mIsFlightMode = false;
    private boolean mIsBinding = false;
    private int mPromoPricing = 0;
    private String mServerName = "";
    private boolean mTokenSent = false;
    /**
     * Purchase token written to the "pchid" preference when it cannot be sent yet, and sent from
     * the auth listener on a later start.
     */
    private String mPurchaseToken = "";

    /**
     * File names looked up in the app's internal files directory by doImport and loadData.
     */
    static final String CA_CERT = "ca-cert.pem";
    static final String CLIENT_CERT = "client_1.cert";
    static final String CLIENT_KEY = "client_1.key";
    static final String TA_KEY = "ta.key";
    static final String CONFIG_VPN = "config-tls.ovpn";
    /**
     * Request code for the VPN permission activity; openVPN also passes it when it calls
     * onActivityResult directly.
     */
    static final int START_VPN_PROFILE = 70;
    private BroadcastReceiver mNetworkChangeReceiver;
    private GCMHelper gcmHelper = null;
    //Flag is true if connect was requested before the connect button was created
    private boolean mExecNetButtonClick = false;
    @Nullable
    private MultiStyleButton mServerButton = null;
    @Nullable
    private SimpleTextView mStatusText = null;
    @Nullable
    private LinearLayout mStatusContainer = null;
    @Nullable
    private AppCompatButton mPurchaseButton = null;
    @Nullable
    private AppCompatButton mConnectButton = null;
    @Nullable
    private SimpleTextView mPlanTextView = null;
    @Nullable
    private SimpleTextView mAccessTextView = null;

    private boolean isResumed = true;
    /**
     * Tracks whether the fragment is between onResume and onPause; repeated calls with the same
     * value change nothing.
     */
    private void setResumed(boolean resumed) {
        if (isResumed == resumed) return;
        isResumed = resumed;
    }

    /**
     * Method clicks connect button programatically
     */
    public void clickConnectBtn() {
        // The button text switches to connecting first, but a click is simulated only when no
        // connection exists or the level is unknown. Without a view the request is stored in
        // mExecNetButtonClick and onCreateView performs the click once the button exists.
        setConnectionState();
        if (mConnectingStatus == ConnectionStatus.LEVEL_NOTCONNECTED || mConnectingStatus == ConnectionStatus.UNKNOWN_LEVEL) {
            if (mConnectButton == null) {
                mExecNetButtonClick = true;
            } else {
                mNetButtClickListener.onClick(mConnectButton);
            }
        }
    }

    /**
     * Scans the running services for one whose class name matches the VPN service class, returning
     * true on the first match.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OpenVPNService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Keeps the hosting activity as actions listener and as weak context
     *
     * @param act hosting Main Activity
     */
    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // The hosting activity has to be a MainActivity; any other host fails this cast when the
        // fragment attaches.
        mActionsListener = (MainActivity) act;
        // The fragment is retained across configuration changes, so asynchronous callbacks read
        // the activity through this weak reference and check it for null.
        mContext = new WeakReference<Context>(act);
    }

    /**
     * Life-cycle methods
     *
     * @param savedInstanceState : previously saved state of the fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate does not run again on rotation, so the bundle
        // branch below runs only when the fragment is rebuilt from saved state.
        setRetainInstance(true);
        // Purchases load on a background thread; any failure is swallowed and mPurchases stays
        // null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPurchases = Subscriptions.getPurchases(getActivity());
                } catch (Throwable e) {

                }
            }
        }).start();

        // Restores from the bundle written by onSaveInstanceState; when that method saved nothing,
        // the token and server name come back empty and the server map is empty but not null.
        if (savedInstanceState != null) {
            mToken = savedInstanceState.getString(TOKEN_KEY, "");
            mServerName = savedInstanceState.getString(CUR_SRV_KEY, "");
            mPromoPricing = savedInstanceState.getInt(PROMO_PRICING, 0);
            List<ServAnswer.ServerDescription> list = savedInstanceState.getParcelableArrayList(SERV_LST_KEY);
            mServersMap = new HashMap<>();
            if (list != null) {
                for (ServAnswer.ServerDescription descr : list) {
                    mServersMap.put(descr.name, descr);
                }
            }
        } else {
            final SharedPreferences pref = getActivity().getSharedPreferences("store", Context.MODE_PRIVATE);
            mToken = pref.getString(TOKEN_KEY, "");
            mServerName = pref.getString("srv", "");
            // Migrates the older boolean flag: stored true becomes 1 and false becomes 0, and the
            // old key is removed so later starts read the int key.
            if (pref.contains(PROMO_PRICING_OLD)) {
                mPromoPricing = pref.getBoolean(PROMO_PRICING_OLD, false) ? 1 : 0;
                pref.edit().remove(PROMO_PRICING_OLD).commit();
            } else {
                mPromoPricing = pref.getInt(PROMO_PRICING, 0);
            }
            // Servers are stored as a set of names plus one preference per field, with the field
            // suffix appended to the name, as onDestroy writes them; with no stored set,
            // mServersMap stays null until the auth answer arrives.
            final Set<String> keySet = pref.getStringSet("servers", null);
            if (keySet != null) {
                mServersMap = new HashMap<>();
                for (final String key : keySet) {
                    final ServAnswer.ServerDescription descr = new ServAnswer.ServerDescription();
                    descr.url = pref.getString(key + "url", "");
                    descr.name = pref.getString(key + "name", "");
                    descr.accessLevel = pref.getInt(key + "al", 0);
                    descr.flagName = pref.getString(key + "flag", "");
                    descr.code = pref.getString(key + "code", "");
                    mServersMap.put(key, descr);
                }
            }
        }
        // When the VPN service is already running, the fragment binds to it to obtain mService and
        // treats the state as connected without waiting for a status update.
        if (isServiceRunning()) {
            //bind service to Main Activity
            Intent intent = new Intent(getActivity(), OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            mOpenVpnConnected = true;
            mConnectingStatus = ConnectionStatus.LEVEL_CONNECTED;
        }
        // Starting state for the airplane-mode check in showNotConnectedNotification, updated
        // later by the flight-mode receiver.
        mIsFlightMode = isAirplaneModeOn(getActivity());
        mVpnData = mVpnAccess = mVpnPlan = getString(R.string.loading_txt);
        // Sends the auth request right away; mAuthListener receives the token and server list.
        initApp();
    }

    /**
     * @param inflater           object inflates view from xml
     * @param container          parent view
     * @param savedInstanceState : previously saved state of the fragment
     * @return Inflated View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //fragment glues with layout
        final View view = inflater.inflate(R.layout.fragment_main, null);

        // The status area opens the profile screen with the current token, plan texts and premium
        // flag.
        view.findViewById(R.id.linearlayout_main_user_status).setOnClickListener(
                v -> ((MainActivity) getActivity()).openProfile(mToken,
                        mVpnPlan, mVpnAccess, mVpnData, mIsPremium));

        mServerButton = view.findViewById(R.id.button_main_server);
        mServerButton.setOnClickListener(mOpenServersListListener);

        mPurchaseButton = view.findViewById(R.id.button_main_purchase);
        mPurchaseButton.setOnClickListener(
                v -> mActionsListener.onUpgradeVPNPlanClicked(mToken, mPromoPricing));

        mStatusText = view.findViewById(R.id.textview_main_status);

        mStatusContainer = view.findViewById(R.id.linearlayout_main_status);

        mConnectButton = view.findViewById(R.id.button_main_connect);
        mConnectButton.setOnClickListener(mNetButtClickListener);

        mPlanTextView = view.findViewById(R.id.textview_main_plan);

        mAccessTextView = view.findViewById(R.id.textview_main_acces);

        // A connect request made before this view existed shows the connecting text now; the click
        // itself follows further down.
        if (mExecNetButtonClick) {
            setConnectionState();
        }
        // Resetting the last drawn status ensures updateUi redraws these new views even if the
        // connection level has not changed.
        mPrevStatus = ConnectionStatus.UNKNOWN_LEVEL;
        // With no remembered server, setCurrentServer picks the default one and starts its keys
        // download.
        if (mServerName.isEmpty()) {
            setCurrentServer();
        }
        mServerButton.setText(mServerName);

        // A deferred click skips the immediate not-connected rendering, since the click sets the
        // connecting state itself.
        if (mExecNetButtonClick) {
            mNetButtClickListener.onClick(view);
        } else {
            showNotConnectedNotification();
            updateUi();
        }

        // The billing helper is created and set up once per instance; when setup finishes, the
        // inventory query follows.
        if (mHelper == null) {
            mHelper = new IabHelper(getContext(), BASE64_PUBLIC_KEY);
            mHelper.startSetup(mIabSetepFinishedListener);
        }
        return view;
    }

    // Listeners
    private View.OnClickListener
            mSecWarnListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mOpenVpnConnected) {
                if (mChngServDlg == null || !mChngServDlg.isShowing()) {
                    mChngServDlg = new AlertDialog.Builder(getActivity()).setMessage(R.string.serv_sel_dlg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mChngServDlg = null;
                        }
                    }).create();
                    mChngServDlg.show();
                }
                return;
            }
        }
    };

    @Override
    public final void onDestroyView() {
        // References are cleared so that later callbacks, which check for null, do not touch views
        // that no longer exist.
        mAccessTextView = null;
        mPlanTextView = null;
        mConnectButton.setOnClickListener(null);
        mConnectButton = null;
        mStatusText = null;
        mPurchaseButton.setOnClickListener(null);
        mPurchaseButton = null;
        mServerButton.setOnClickListener(null);
        mServerButton = null;
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action buttons
        if (item.getItemId() != R.id.menu_disable_ads) {
            // Any item other than the disable-ads entry goes to the default handling.
            return super.onOptionsItemSelected(item);
        }
        if (mActionsListener != null) {
            mActionsListener.onUpgradeVPNPlanClicked(mToken, mPromoPricing);
        }
        return true;
    }

    /**
     * Life-cycle methods
     */
    @Override
    public void onStart() {
        super.onStart();

        // A launch carrying the VPNStarter flag imports the profile and connects at once when the
        // import succeeded.
        final Intent intent = getActivity().getIntent();
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.getBooleanExtra(VPNStarter.START_KEY, false)) {

            // Handled once, not again on every start.
            intent.removeExtra(VPNStarter.START_KEY);
            doImport();
            if (mResult != null) {
                // The profile is imported at this point, so the click starts the connection
                // instead of waiting for a keys download.
                mNetButtClickListener.onClick(mConnectButton);
            }
        }
        updateUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs an analytics view event each time the screen resumes.
        Application.analytics().mainView();
        //let's start to listen main connection events done in background services to update Main Screen UI
        VpnStatus.addStateListener(this);
        // Listeners are added here and removed in onPause, so status updates reach this fragment
        // only while it is resumed.
        VpnStatus.addByteCountListener(this);
        setResumed(true);
        // The options menu with the disable-ads entry appears only for users who are not premium.
        setHasOptionsMenu(!mIsPremium);
        mPurchaseButton.setVisibility(mIsPremium ? View.GONE : View.VISIBLE);
        mPlanTextView.setText(getString(R.string.main_plain, getString(mIsPremium ? R.string.main_premium : R.string.main_free)));
        mAccessTextView.setText(getString(R.string.main_access, getString(mIsPremium ? R.string.main_unlimited : R.string.main_social)));
        // The formatted strings need a line break, because the second line becomes the value
        // passed to openProfile; a resource without one would make index 1 fail.
        mVpnPlan = mPlanTextView.getText().toString().split("\n")[1];
        mVpnAccess = mAccessTextView.getText().toString().split("\n")[1];
    }

    @Override
    public void onPause() {
        setResumed(false);
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Disposes of the billing helper; any exception is ignored because the fragment is being
        // destroyed anyway.
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (Exception ignore) {

            }
            mHelper = null;
        }
        gcmHelper = null;
        // Writes the same preference keys that onCreate reads when no bundle is present, so a
        // later cold start restores the token, server and list.
        final Context ctx = mContext.get();
        if (ctx != null) {
            final SharedPreferences.Editor editor = ctx.getSharedPreferences("store", Context.MODE_PRIVATE).edit();
            editor.putString("token", mToken);
            editor.putString("srv", mServerName);
            editor.putInt(PROMO_PRICING, mPromoPricing);
            if (mServersMap != null) {
                final Set<String> keySet = mServersMap.keySet();
                editor.putStringSet("servers", keySet);
                for (final String key : keySet) {
                    editor.putString(key + "url", mServersMap.get(key).url);
                    editor.putString(key + "name", mServersMap.get(key).name);
                    editor.putInt(key + "al", mServersMap.get(key).accessLevel);
                    editor.putString(key + "flag", mServersMap.get(key).flagName);
                    editor.putString(key + "code", mServersMap.get(key).code);
                }
            }
            editor.commit();
            // Unbinds only when the connection delivered a service; mService is null otherwise.
            if (mService != null) {
                ctx.unbindService(mConnection);
            }
        }
    /*
     * Cancel execution of the task when the activity/fragment is
	 * destroyed or the execution result is not needed anymore.
	 */
        if (mQuotaTaskExecutor != null) {
            // shutdownNow is called only while at least one task is running.
            if (mQuotaTaskExecutor.getActiveCount() > 0)
                mQuotaTaskExecutor.shutdownNow();
        }
        // Drops any pending keys retry so it does not run against a destroyed fragment.
        mHandler.removeCallbacks(mKeysRetry);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when the server list is empty, and onCreate then restores an empty
        // token and an empty map.
        if (mServersMap != null && !mServersMap.isEmpty()) {
            outState.putString(TOKEN_KEY, mToken);
            outState.putString(CUR_SRV_KEY, mServerName);
            outState.putInt(PROMO_PRICING, mPromoPricing);
            outState.putParcelableArrayList(SERV_LST_KEY, new ArrayList<>(mServersMap.values()));
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Activity Callback metod
     *
     * @param requestCode : request code
     * @param resultCode  : result code
     * @param data        : result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the eventCallback to the In-App Billing client.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Reached only when the billing helper does not handle the result; START_VPN_PROFILE
            // results come from the permission activity or from openVPN's direct call.
            if (requestCode == START_VPN_PROFILE) {
                if (resultCode == Activity.RESULT_OK) {
                    // The profile may be missing when keys arrived before it was built, so the
                    // import is tried once more here.
                    if (mResult == null) {
                        doImport();
                    }
                    if (mResult != null) {
                        final VpnProfile profileToConnect = mResult;
                        // Starts the VPN and then binds, so that mConnection receives the service
                        // instance that closeVPN needs later.
                        VPNLaunchHelper.startOpenVpn(profileToConnect, getActivity());
                        Intent intent = profileToConnect.getStartServiceIntent(getActivity());
                        intent.setAction("de.blinkt.openvpn.START_SERVICE");
                        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                    }
                } else {
                    // A refused permission is reported through VpnStatus like any other level, so
                    // listeners see not-connected, and the screen switches to the off state
                    // directly.
                    if (resultCode == Activity.RESULT_CANCELED) {
                        VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, ConnectionStatus.LEVEL_NOTCONNECTED);
                        mOpenVpnConnected = false;
                        setNotConnectedState();
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Sends the purchase token to the backend with a new CancellationSignal; an IOException is
     * only printed, so the caller does not learn about a failed send.
     */
    private void sendPurchaseId(@NonNull FragmentManager manager, @NonNull String purchaseId) {
        DataContract.BackendApi backendApi = MainModel.getBackendApi(manager);
        try {
            backendApi.sendPurchaseToken(purchaseId, new CancellationSignal());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Annual subscription
     */
    public void buyAnnualSubs() {
        // Creates the helper when it is missing, then starts the annual subscription purchase,
        // passing the session token as the last argument; the result arrives in
        // mPurchaseFinishedListener.
        if (mHelper == null)
        {
            mHelper = new IabHelper(getContext(), BASE64_PUBLIC_KEY);
        }
        // Code for yearly premium plan
        mHelper.launchPurchaseFlow(getActivity(), SKU_PREMIUM_20_Y_SUBS, "subs", RC_REQUEST, mPurchaseFinishedListener, mToken);
    }

    /**
     * Define interfaces (EventCallback) for interaction with main activity
     */
    public interface IMainFragmentActionsListener {
        /**
         * Upgrade request carrying the session token and promo pricing value, used by the purchase
         * button and the options menu.
         */
        void onUpgradeVPNPlanClicked(String token, int promoPricing);

        /**
         * Opens the server list with the current map, selected name and premium flag.
         */
        void onOpenServersListClicked(HashMap<String, ServAnswer.ServerDescription> servMap, String currentServName, boolean isPremium);

        void openProfile(final String token, String vpnPlan, String vpnAccess, String vpnData, boolean isPremium);
    }

    /**
     * Callback listeners definitions
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        // Receives the local service instance after binding; closeVPN and mStatusChecker use it to
        // stop the VPN.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to OpenVPNService, cast the IBinder and get the service instance
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * Starts authentication with the stored token and returns true in every case, so the retry
     * branches in onClick always go ahead.
     */
    boolean initApp() {
        ServDataExchanger.sendAuth(getFragmentManager(), getActivity(), mToken, mAuthListener);
        return true;
    }

    /**
     * Keeps the purchase token in preferences so that a later successful auth can send it.
     */
    private void writeDelayedPurchase() {
        if (getActivity() == null) return;
        final SharedPreferences.Editor editor = getActivity().getSharedPreferences("store", Context.MODE_PRIVATE).edit();
        editor.putString("pchid", mPurchaseToken);
        editor.commit();
    }

    /**
     * Returns an empty string when no purchase token was kept.
     */
    private String getDelayedPurchase() {
        final SharedPreferences sp = getActivity().getSharedPreferences("store", Context.MODE_PRIVATE);
        return sp.contains("pchid") ? sp.getString("pchid", "") : "";
    }

    /**
     * The error dialog cannot be dismissed by back or outside touch, so the user must choose retry
     * or exit; both buttons go to onClick.
     */
    private void showErrorDialog() {
        if (!isAdded()) return;
        mErrorDlg = new AlertDialog.Builder(getActivity()).setTitle(R.string.error_dlg_title).setMessage(R.string.error_dlg_msg).setPositiveButton(R.string.error_dlg_positive_btn_txt, this).setNegativeButton(R.string.error_dlg_negative_btn_txt, this).setCancelable(false).create();
        mErrorDlg.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == mErrorDlg) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mErrorDlg.dismiss();
                mErrorDlg = null;
                switch (mErrorCode) {
                    // Retrying keys needs mServersMap to contain mServerName; the error code goes
                    // back to 2000 first, so updateUi works again after the retry.
                    case 2002:
                        mErrorCode = 2000;
                        setWaitScreen(true);
                        ServDataExchanger.downloadKeys(getFragmentManager(), getActivity(), mServersMap.get(mServerName).code, mToken, mKeysListener);
                        break;
                    case 2001:
                        // Auth retry: both initApp and the next line send an auth request, each
                        // answered through mAuthListener.
                        mErrorCode = 2000;
                        if (initApp()) {
                            setWaitScreen(true);
                            ServDataExchanger.sendAuth(getFragmentManager(), getActivity(), mToken, mAuthListener);
                        }
                        break;
                    case 2003:
                        mErrorCode = 2000;
                        if (initApp()) {
                            setWaitScreen(true);
                            ServDataExchanger.sendAuth(getFragmentManager(), getActivity(), mToken, mAuthListener);
                        }
                        break;
                }
            } else {
                mErrorDlg.dismiss();
                getActivity().finish();
            }
        } else {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                closeVPN();
            }
        }

    }

    /**
     * The button text is updated even when the name is unchanged, but keys are downloaded again
     * only for a different server.
     */
    public void setNewSrvName(String name) {
        if (mServerButton != null) {
            mServerButton.setText(name);
        }
        if (name.equals(mServerName)) {
            return;
        }
        mServerName = name;
        setCurrentServer();
    }

    /**
     * Picks the server to use and starts its keys download; it returns early when no server list
     * exists yet or when the previous call marked a premium server for a free user.
     */
    private void setCurrentServer() {
        if (mServersMap == null) return;
        if (mIsSettingPrevKeys) {
            mIsSettingPrevKeys = false;
            return;
        }
        // With no name, the first entry whose num is 0 becomes the default; if none matches, the
        // name stays empty, no server is found and no download starts.
        if (TextUtils.isEmpty(mServerName)) {
            Iterator<String> itr = mServersMap.keySet().iterator();
            ServAnswer.ServerDescription serv;
            while (itr.hasNext()) {
                serv = mServersMap.get(itr.next());
                if (serv.num == 0) {
                    mServerName = serv.name;
                    break;
                }
            }
        }
        final ServAnswer.ServerDescription srv = mServersMap.containsKey(mServerName) ? mServersMap.get(mServerName) : null;
        // A premium server picked by a free user still gets its keys downloaded, but the flag
        // makes the next call return without downloading.
        if (srv != null && srv.accessLevel == ServAnswer.ServerDescription.PREMIUM_LEVEL && !mIsPremium) {
            mIsSettingPrevKeys = true;
        }

        if (srv != null) {
            mFlagName = srv.flagName;
            // Keeps the server's flag name and starts the asynchronous download, whose result
            // arrives in mKeysListener.
            ServDataExchanger.downloadKeys(getFragmentManager(), getActivity(), srv.code, mToken, mKeysListener);
        }

    }

    // Listeners
    private View.OnClickListener mOpenServersListListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Ignored until a server list exists.
            if (mServersMap == null || mServersMap.isEmpty()) return;

            // While a connection has been requested, switching servers is refused with a message
            // dialog, and only one copy of that dialog is shown at a time.
            if (mOpenVpnConnected) {
                if (mChngServDlg == null || !mChngServDlg.isShowing()) {
                    mChngServDlg = new AlertDialog.Builder(getActivity()).setMessage(R.string.serv_sel_dlg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mChngServDlg = null;
                        }
                    }).create();
                    mChngServDlg.show();
                }
                return;
            }

            // Open Current Server Activity
            mActionsListener.onOpenServersListClicked(mServersMap, mServerName, mIsPremium);
        }
    };

    /**
     * Nested requests share one dialog. For example, two calls with true show a single dialog; the
     * first false lowers the count to 1 and keeps it, the second reaches 0 and dismisses it. An
     * extra false would make -1, which is reset to 0 without touching any dialog.
     */
    private void setWaitScreen(boolean set) {
        if (set) {
            mWaitScreenCounter++;
            if (mWaitScreenCounter > 1) return;
            mPrgDialog = new ProgressDialog(getActivity());
            mPrgDialog.setCancelable(false);
            mPrgDialog.show();
        } else {
            mWaitScreenCounter--;
            if (mWaitScreenCounter > 0) return;
            if (mWaitScreenCounter < 0) {
                mWaitScreenCounter = 0;
                return;
            }
            if (mPrgDialog != null) {
                try {
                    mPrgDialog.dismiss();
                } catch (Throwable ignore) {

                }
                mPrgDialog = null;
            }
        }
    }


    /**
     * Shows the message with an error prefix in a simple dialog with one OK button.
     */
    void complain(String message) {
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    // The helper object
    private IabHelper mHelper;
    /**
     * Copies the content of the CA certificate, client certificate, client key and TLS auth files
     * into the profile imported by doImport, and clears the PKCS12 field; it must run after
     * mResult is set.
     */
    private void loadData() {
        if(getActivity()==null)return;
        File cacert = new File(getActivity().getFilesDir(), CA_CERT);
        mResult.mCaFilename = MainActivity.getFileContent(cacert);
        File cfcert = new File(getActivity().getFilesDir(), CLIENT_CERT);
        mResult.mClientCertFilename = MainActivity.getFileContent(cfcert);
        File ckey = new File(getActivity().getFilesDir(), CLIENT_KEY);
        mResult.mClientKeyFilename = MainActivity.getFileContent(ckey);
        File ta = new File(getActivity().getFilesDir(), TA_KEY);
        mResult.mTLSAuthFilename = MainActivity.getFileContent(ta);

        mResult.mPKCS12Filename = null;

    }
    /**
     * import config from config-tls.ovpn file in internal memory
     */
    void doImport() {

        // Parses the stored config file, converts it to a profile, adds the key material, names it
        // and saves it through ProfileManager. A read or parse error leaves mResult null; a
        // missing context returns early and keeps the previous profile.
        ConfigParser cp = new ConfigParser();
        try {
            final Context ctx = mContext.get();
            if (ctx == null) return;
            try (InputStreamReader isr = new InputStreamReader(new FileInputStream(new File(ctx.getFilesDir(), CONFIG_VPN)))) {
                cp.parseConfig(isr);
            }
            mResult = cp.convertProfile();
            loadData();
            mResult.mName = "obletec";
            ProfileManager pm = ProfileManager.getInstance(ctx);
            pm.addProfile(mResult);
            pm.saveProfile(ctx, mResult);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ConfigParser.ConfigParseError e) {
            e.printStackTrace();
        }
        mResult = null;
    }

    /**
     * VpnService.prepare returns null when the app already holds VPN permission, and then the
     * start path in onActivityResult is called directly. The requested flag is set even when no
     * permission activity could be started.
     */
    private void openVPN() {
        final Context ctx = mContext.get();
        if (ctx == null) return;
        Intent intent = VpnService.prepare(ctx);
        if (intent != null) {
            try {
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                // No activity available to grant the VPN permission
            }
        } else {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
        mOpenVpnConnected = true;
    }

    /**
     * Marks the saved profile as disconnected and stops the service. When the service's management
     * part is not available yet, mStatusChecker polls until it is, so mService stays set until
     * then.
     */
    private void closeVPN() {
        final Context ctx = mContext.get();
        if (ctx != null) {
            ProfileManager.setConnectedVpnProfileDisconnected(mContext.get());
        }
        if (mService != null) {
            if (mService.getManagement() != null) {
                mService.getManagement().stopVPN(false);
                if (ctx != null) {
                    ctx.unbindService(mConnection);
                }
                mService = null;
            } else {
                mStatusChecker.run();
            }
        }
        mConnectingStatus = ConnectionStatus.UNKNOWN_LEVEL;
        mOpenVpnConnected = false;
        updateUi();
    }

    /**
     * Both buttons route to onClick, where yes ends up in closeVPN because this is not the error
     * dialog.
     */
    private void closeVPNwithDialog() {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setTitle(R.string.title_cancel);
        bld.setMessage(R.string.cancel_connection_query);
        bld.setNegativeButton(android.R.string.no, this);
        bld.setPositiveButton(android.R.string.yes, this);
        bld.show();
    }

    // Stops the VPN once the service management is available, retrying every 250 ms
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            if (mService.getManagement() != null) {
                mService.getManagement().stopVPN(false);
                final Context ctx = mContext.get();
                if (ctx != null && getActivity() != null) {
                    getActivity().unbindService(mConnection);
                }
                mService = null;
                mHandler.removeCallbacks(mStatusChecker);
            } else {
                mHandler.postDelayed(mStatusChecker, 250);
            }
        }
    };


    @Override
    public void updateState(String state, String logmessage, final int localizedResId, final ConnectionStatus level) {
        if(this.mConnectingStatus==level)return;
        this.mConnectingStatus = level;
        final Activity ctx = (Activity) mContext.get();
        if (ctx == null) return;
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainFragment.this.mConnectingStatus == ConnectionStatus.LEVEL_NOTCONNECTED) {
                    if (mService != null) {
                        mStatusChecker.run();
                    }
                    mOpenVpnConnected = false;
                }
                showNotConnectedNotification();
                updateUi();
            }
        });
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
    }

    /**
     * Cancels notification id 1 only when connected or in airplane mode; otherwise it returns
     * without doing anything.
     */
    private void showNotConnectedNotification() {
        // The notification is only cancelled when connected or in flight mode
        if (mConnectingStatus != ConnectionStatus.LEVEL_CONNECTED && !mIsFlightMode) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        int id = 1;
        notificationManager.cancel(id);
    }

    /**
     * The first call stores 0 and shows nothing; each later call reads the count, shows the dialog
     * when it is 4, 14 or 29, then adds one. Call n after the first reads n minus 2, so the sixth,
     * sixteenth and thirty-first calls show the dialog.
     */
    public boolean showRateDialogIfConditionOk() {
        boolean showed = false;
        //save run count in shared preference
        SharedPreferences sp = getActivity().getSharedPreferences("ratedialog_pref", Context.MODE_PRIVATE);
        final String key = "ratcount";
        if (sp.contains(key)) {
            int count = sp.getInt(key, 0);
            if (count == 4 || count == 14 || count == 29) {
                new RateDialog().show(getActivity().getFragmentManager(), "RatingDialogFragment");
                showed = true;
            }
            count++;
            sp.edit().putInt(key, count).commit();
        } else {
            sp.edit().putInt(key, 0).commit();
        }
        return showed;
    }

    /**
     * Method emulates view in  connecting state
     */
    private void setConnectionState() {
        // Without the view yet, onCreateView shows the state once it has the button.
        if (mConnectButton != null) {
            mConnectButton.setText(R.string.connecting_state);
        }
    }

    /**
     * Make UI for network not connected state
     */
    private void setNotConnectedState() {
        // Needs the status views, which exist only between onCreateView and onDestroyView.
        mStatusText.setText(getString(R.string.main_your_connection, getString(R.string.main_disconnected)));
        mConnectButton.setText(R.string.main_turn_on);
        mStatusContainer.setActivated(false);
        mIsConnected = false;
        // A disconnect done by the user's button click requests an interstitial instead of
        // continuing a programmatic toggle; otherwise a pending exec request is checked again.
        if (mNeedShowAds) {
            mNeedShowAds = false;
            mShowInterstitial = true;
        } else if (!mHasRateDialog && !mShowInterstitial) {
            //RateDialog not called before and is not visible at this moment
            invalidateConnection();
        }
    }

    /**
     * Make UI for network connected state
     */
    private void setConnectedState() {
        // After the UI shows connected, invalidateConnection checks whether an exec request still
        // wants the other state.
        mStatusText.setText(getString(R.string.main_your_connection, getString(R.string.main_connected)));
        mConnectButton.setText(R.string.main_turn_off);
        mStatusContainer.setActivated(true);
        mIsConnected = true;
        invalidateConnection();
    }

    /**
     * Renders mConnectingStatus once per change: connected, one of the connecting or paused
     * levels, or otherwise the off state. Nothing is drawn while an error code is pending or when
     * the level equals the one drawn last.
     */
    private void updateUi() {
        if (mServerButton != null) {
            mServerButton.setText(mServerName);
        }
        if (mErrorCode != 2000) {
            return;
        }
        if (mPrevStatus != null && mPrevStatus == mConnectingStatus) return;
        mPrevStatus = mConnectingStatus;
        // Every connected and in-progress branch clears the deferred-click flag, because the click
        // it stood for has taken effect.
        if (mOpenVpnConnected && mConnectingStatus == ConnectionStatus.LEVEL_CONNECTED) {
            setConnectedState();
            mExecNetButtonClick = false;

        } else if (mOpenVpnConnected && (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED || mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET || mConnectingStatus == ConnectionStatus.LEVEL_NONETWORK || mConnectingStatus == ConnectionStatus.LEVEL_NOTCONNECTED || mConnectingStatus == ConnectionStatus.LEVEL_VPNPAUSED || mConnectingStatus == ConnectionStatus.LEVEL_START)) {
            setConnectionState();
            mExecNetButtonClick = false;
        } else {
            // While a deferred click is pending, the off state is not drawn, so the button keeps
            // its connecting text.
            if (!mExecNetButtonClick) {
                setNotConnectedState();
            }
        }
        // Records the connection flag through MainActivity; the flag also changes when no state
        // method ran in this call.
        MainActivity.writeConnectionStatus(getActivity(), mIsConnected);
        showNotConnectedNotification();
    }

    //connection states
    private boolean mIsConnected = false;

    /**
     * Listener called when the inventory query has finished
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Result of the subscription query: it records whether the annual subscription is owned,
        // sends or keeps its token, falls back to the free plan otherwise and caches the price.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            // does the user have the premium upgrade?
            Purchase purchase = inventory.getPurchase(SKU_PREMIUM_20_Y_SUBS);
            // verifyDeveloperPayload returns true, so owning the SKU alone decides the flag.
            mSubscribedToAnnualSubs_20 = (purchase != null && verifyDeveloperPayload(purchase));
            if (mSubscribedToAnnualSubs_20) {
                mPurchaseToken = purchase.getToken();
                // Send the purchase token now or keep it for later
                if (!mTokenSent && !mToken.isEmpty()) {
                    // The token is sent only once a session token exists; otherwise it is kept for
                    // the auth listener to send.
                    sendPurchaseId(getFragmentManager(), mPurchaseToken);
                } else {
                    writeDelayedPurchase();
                }
            } else {
                // Reports the free plan with access level 0, which sets mIsPremium to false in the
                // quota listener.
                mQuotaUpdatedListener.onQuotaUpdated("Free", 0, "", "", false, mPromoPricing, mFreeTraffOpt, true);
            }
            if (getActivity() != null) {
                //Writing prices to InApp
                final SharedPreferences.Editor editor = getActivity().getSharedPreferences("store", Context.MODE_PRIVATE).edit();
                // The formatted price and the micros price are cached under the SKU name and the
                // SKU name plus "Micros".
                if (inventory.hasDetails(SKU_PREMIUM_20_Y_SUBS)) {
                    mAnnualPrice_20 = inventory.getSkuDetails(SKU_PREMIUM_20_Y_SUBS).getPrice();
                    mMicrosAnnualPrice_20 = inventory.getSkuDetails(SKU_PREMIUM_20_Y_SUBS).getMicrosPrice();
                    editor.putString(SKU_PREMIUM_20_Y_SUBS, mAnnualPrice_20);
                    editor.putLong(SKU_PREMIUM_20_Y_SUBS + "Micros", mMicrosAnnualPrice_20);
                }
                editor.commit();
            }
            // Lowers the wait counter; when no dialog is open the count is clamped back to 0.
            setWaitScreen(false);
        }
    };

    // Listener that's called when the in-app billing setup has finished
    private IabHelper.OnIabSetupFinishedListener mIabSetepFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        // A failed setup returns without querying, so premium state then comes only from the auth
        // answer or a purchase.
        public void onIabSetupFinished(IabResult result) {
            if (!result.isSuccess()) {
                return;
            }
            // IAB is fully set up. Now, let's get an inventory of
            // stuff we own.
            List<String> ownedSubs = new ArrayList<String>();
            ownedSubs.add(SKU_PREMIUM_20_Y_SUBS);
            if (mHelper != null) {
                mHelper.queryInventoryAsync(true, ownedSubs, mGotInventoryListener);
            }
        }
    };

    /**
     * Accessors for main callback listeners
     */
    private OnQuotaUpdated mQuotaUpdatedListener = new OnQuotaUpdated() {
        // Stores the plan values and the premium flag derived from accessLevel; the view changes
        // are posted to the UI thread and applied only while the fragment is visible.
        @Override
        public void onQuotaUpdated(String vpnPlan, int accessLevel, String vpnAccess, String vpnData, boolean needShowAds, int promoPricing, FreeTraffOptions freeTraffOpt, boolean isFree) {
            mIsPremium = accessLevel != 0;
            mVpnPlan = vpnPlan;
            mVpnAccess = vpnAccess;
            mVpnData = vpnData;
            // The promo pricing value is written to preferences only when it differs from the one
            // held here.
            if (mPromoPricing != promoPricing) {
                final Context ctx = mContext.get();
                if (ctx != null) {
                    final SharedPreferences.Editor editor = ctx.getSharedPreferences("store", Context.MODE_PRIVATE).edit();
                    editor.putInt(PROMO_PRICING, promoPricing);
                    editor.commit();
                }

            }
            mPromoPricing = promoPricing;

            mFreeTraffOpt = freeTraffOpt;
            final Activity ctx = (Activity) mContext.get();
            if (ctx == null)
                return;
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        PreferencesManager.getInstance(getContext()).setPremium(mIsPremium);
                        setHasOptionsMenu(!mIsPremium);
                        mPurchaseButton.setVisibility(mIsPremium ? View.GONE : View.VISIBLE);
                        mPlanTextView.setText(getString(R.string.main_plain, getString(mIsPremium ? R.string.main_premium : R.string.main_free)));

                        mAccessTextView.setText(getString(R.string.main_access, getString(mIsPremium ? R.string.main_unlimited : R.string.main_social)));
                        mVpnPlan = mPlanTextView.getText().toString().split("\n")[1];
                        mVpnAccess = mAccessTextView.getText().toString().split("\n")[1];
                    }
                }
            });
        }
    };

    /**
     * keys for VPN were downloaded or not
     */
    private OnKeysDownloaded mKeysListener = new OnKeysDownloaded() {

        // The wait counter is lowered first because callers raise it before downloading keys.
        @Override
        public void onKeysDownloaded(boolean success) {
            setWaitScreen(false);
            if (success) {
                if (mConnectButton != null) {
                    mConnectButton.setEnabled(true);
                }
                // With the new keys present, the profile is rebuilt so a following connect uses
                // them.
                doImport();
                final Context ctx = mContext.get();
                if (ctx == null) return;
                final Intent intent = ((Activity) ctx).getIntent();
                if (intent != null) {
                    final Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // Launch extras decide the follow-up: "startnot" toggles the connection,
                        // while "stopnot" toggles only when connected, which disconnects.
                        if (bundle.containsKey("startnot")) {
                            mNetButtClickListener.onClick(mConnectButton);
                        } else {
                            if (bundle.containsKey("stopnot")) {
                                if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTED) {
                                    mNetButtClickListener.onClick(mConnectButton);
                                }
                            }
                        }
                    }
                }

            } else {
                // Without a connection request the button is disabled and the keys error dialog
                // shown; with one, the download is retried after KEYS_RETRY_DELAY_MS, and the
                // connection keeps running.
                if (!mOpenVpnConnected) {
                    if (mConnectButton != null) {
                        mConnectButton.setEnabled(false);
                    }
                    mErrorCode = 2002;
                    showErrorDialog();
                } else {
                    mHandler.postDelayed(mKeysRetry, KEYS_RETRY_DELAY_MS);
                }
            }
        }
    };

    /**
     * While the VPN is connected a failed keys download is tried again after a pause; a server no
     * longer listed is not.
     */
    private final Runnable mKeysRetry = new Runnable() {
        @Override
        public void run() {
            // Looks the server up again, so a server removed from the list since the failure is
            // skipped.
            final ServAnswer.ServerDescription srv = mServersMap.get(mServerName);
            if (srv != null) {
                ServDataExchanger.downloadKeys(getFragmentManager(), getActivity(), srv.code, mToken, mKeysListener);
            }
        }
    };

    /**
     * Result of the authorization request
     */
    private ServDataExchanger.OnAuthListener mAuthListener = new ServDataExchanger.OnAuthListener() {
        // A null answer counts as an auth failure and opens the error dialog with code 2001.
        // Otherwise the token and server list are taken over and saved, the current server's keys
        // are requested and the premium state is set.
        @Override
        public void onAuth(ServAnswer answer) {
            if (answer == null) {
                setWaitScreen(false);
                mErrorCode = 2001;
                showErrorDialog();
                return;
            }
            // The first server list shows the wait dialog; the setWaitScreen(false) at the end
            // balances it.
            if (mServersMap == null) {
                setWaitScreen(true);
            }
            mToken = answer.token;
            mServersMap = answer.serversMap;
            final Context ctx = mContext.get();
            if (ctx == null) return;
            // The push registration helper is created once per fragment instance, using the tunnel
            // option that MainActivity reads.
            if (gcmHelper == null) {
                String tunOpt = MainActivity.getTunOpt(ctx);
                gcmHelper = new GCMHelper(ctx, tunOpt);
                gcmHelper.checkAndReg(getFragmentManager(), mToken, new GCMHelper.OnGCMRegistrationComplete() {
                    @Override
                    public void onRegistrationComplete(String regId) {
                    }
                });
            }
            final SharedPreferences.Editor editor = ctx.getSharedPreferences("store", Context.MODE_PRIVATE).edit();
            editor.putString(TOKEN_KEY, mToken);
            editor.commit();
            // Runs with the new map, so a server name from the previous session is kept when the
            // new list still contains it.
            setCurrentServer();
            final String delayedPurchase = getDelayedPurchase();
            // A kept purchase token is sent now and the premium state is set at once, without
            // waiting for the server to confirm it.
            if (!delayedPurchase.isEmpty()) {
                sendPurchaseId(getFragmentManager(), delayedPurchase);
                mIsPremium = true;
                PreferencesManager.getInstance(getContext()).setPremium(mIsPremium);
                setHasOptionsMenu(!mIsPremium);
                mPurchaseButton.setVisibility(mIsPremium ? View.GONE : View.VISIBLE);
                mPlanTextView.setText(getString(R.string.main_plain, getString(mIsPremium ? R.string.main_premium : R.string.main_free)));
                mAccessTextView.setText(getString(R.string.main_access, getString(mIsPremium ? R.string.main_unlimited : R.string.main_social)));
                mVpnPlan = mPlanTextView.getText().toString().split("\n")[1];
                mVpnAccess = mAccessTextView.getText().toString().split("\n")[1];
            } else {
                // Without a kept purchase, the answer's premium flag sets the plan: access level 1
                // for premium and 0 for free.
                mQuotaUpdatedListener.onQuotaUpdated(answer.premium ? "Premium" : "Free", answer.premium ? 1 : 0, "", "", false, mPromoPricing, mFreeTraffOpt, true);
            }
            // Draws the state before the wait dialog is released.
            updateUi();
            setWaitScreen(false);
        }
    };

    private boolean mNeedFinish = false;

    /**
     * Toggles the connection by level: either connecting level, or a stop-worthy level while a
     * service is bound, asks for confirmation; connected disconnects at once and requests an ad;
     * anything else connects.
     */
    private View.OnClickListener mNetButtClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED || mConnectingStatus == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET) {
                closeVPNwithDialog();
                return;
            } else if (mService != null && (mConnectingStatus == ConnectionStatus.LEVEL_NONETWORK || mConnectingStatus == ConnectionStatus.LEVEL_NOTCONNECTED || mConnectingStatus == ConnectionStatus.LEVEL_VPNPAUSED || mConnectingStatus == ConnectionStatus.LEVEL_START)) {
                closeVPNwithDialog();
                return;
            } else if (mConnectingStatus == ConnectionStatus.LEVEL_CONNECTED) {
                mNeedShowAds = true;
                closeVPN();
                return;
            }
            // Stores the selected server through MainActivity before the permission check and the
            // service start.
            setConnectionState();
            MainActivity.writeSelectedServer(getActivity(), mServerName);
            openVPN();
        }
    };

    private boolean mFromBrowser = false;

    // Callback for when a purchase is Finished
    IabHelper.OnIabPurchaseFinishedListener
            mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Failures matching the -1003 text return without changing the wait counter; a user cancel
        // lowers it; any other failure is shown to the user and lowers it.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                if (result.getMessage().contains("-1003:Purchase")) {
                    return;
                } else {
                    if (result.getMessage().contains("-1005:User cancelled")) {
                        setWaitScreen(false);
                        return;
                    }
                }
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            /*
             * Send the purchase token and grant VPN access
    		 */
            mPurchaseToken = purchase.getToken();
            // The token is sent and premium is granted locally, without waiting for the backend's
            // answer.
            sendPurchaseId(getFragmentManager(), mPurchaseToken);
            mIsPremium = true;
            PreferencesManager.getInstance(getContext()).setPremium(mIsPremium);
            setHasOptionsMenu(!mIsPremium);
            mPurchaseButton.setVisibility(mIsPremium ? View.GONE : View.VISIBLE);
            mPlanTextView.setText(getString(R.string.main_plain, getString(mIsPremium ? R.string.main_premium : R.string.main_free)));
            mAccessTextView.setText(getString(R.string.main_access, getString(mIsPremium ? R.string.main_unlimited : R.string.main_social)));
            mVpnPlan = mPlanTextView.getText().toString().split("\n")[1];
            mVpnAccess = mAccessTextView.getText().toString().split("\n")[1];

            Log.d(TAG, "Premium subscription purchased.");

            // Ownership of the annual subscription is taken from the SKU the purchase reports.
            mSubscribedToAnnualSubs_20 = (purchase.getSku().equals(SKU_PREMIUM_20_Y_SUBS));
            try {
                boolean subscribed = mSubscribedToAnnualSubs_20;
            } catch (Exception ignored) {

            }

            updateUi();
            setWaitScreen(false);
        }
    };

    boolean verifyDeveloperPayload(Purchase p) {
        // The developer payload is not verified
        return true;
    }


    /**
     * Set receiver to receive intent to detect when user switch to FlightMode
     *
     * @param context : context to receiver intent
     */
    public void startFlightModeDetection(Context context) {
        // Airplane mode cancels notification id 1 and stops the quota executor; leaving airplane
        // mode only updates the flag.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        mFlightModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mIsFlightMode = isAirplaneModeOn(context);
                if (mIsFlightMode) {
                    final NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    int id = 1;
                    notificationManager.cancel(id);

                    // stop the background quota task
                    if (mQuotaTaskExecutor != null) {
                        // After this the field is null until the network receiver creates a new
                        // executor.
                        mQuotaTaskExecutor.shutdownNow();
                        mQuotaTaskExecutor = null;
                    }
                }
            }
        };
        context.registerReceiver(mFlightModeReceiver, filter);
    }

    /**
     * Method removes mFlightModeReceiver to detect switching to user switching to FlightMode
     *
     * @param context
     */
    public void stopFlightModeDetection(Context context) {
        if (mFlightModeReceiver != null) {
            context.unregisterReceiver(mFlightModeReceiver);
        }
    }

    /**
     * Method sets mNetworkChangeReceiver to watch for connectivity changing
     * It stops the quota task executor on disconnection and recreates it on connection.
     *
     * @param context: context for receiver
     */
    public void startNetworkChangingDetection(final Context context) {
        // Registers a receiver for connectivity changes; losing connectivity, as reported by
        // Connectivity.isConnected, stops the executor, and regaining it with a token recreates
        // one with a single thread.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isConnected = Connectivity.isConnected(context);
                if (!isConnected) {
                    if (mQuotaTaskExecutor != null) {
                        mQuotaTaskExecutor.shutdownNow();
                        mQuotaTaskExecutor = null;
                    }
                } else {
                    if (!mToken.isEmpty()) {
                        if (mQuotaTaskExecutor == null) {
                            mQuotaTaskExecutor = new ScheduledThreadPoolExecutor(1);
                        }
                    }
                }
            }
        };
        context.registerReceiver(mNetworkChangeReceiver, filter);
    }

    /**
     * Remove broadcast receiver to detect changing of connectivity
     *
     * @param context
     */
    public void stopNetworkChangingDetection(Context context) {
        if (mNetworkChangeReceiver != null) {
            context.unregisterReceiver(mNetworkChangeReceiver);
        }
    }

    @Override
    public void onGlobalLayout() {
        ViewTreeObserver obs = mConnectButton.getViewTreeObserver();
        //Because Android API Build version less than 16 it can use deprecated method removeGlobalOnLayoutListener. API 16 uses removeOnGlobalLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            unsubscribeTreeObserver_postJB(obs);
        } else {
            unsubscribeTreeObserver_preJB(obs);
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mConnectButton.getLayoutParams();
        lp.width = mConnectButton.getWidth();
        lp.height = mConnectButton.getHeight();
        mConnectButton.setLayoutParams(lp);
    }

    private final void unsubscribeTreeObserver_preJB(ViewTreeObserver obs) {
        obs.removeGlobalOnLayoutListener(this);
    }

    /*
     Build.VERSION_CODES.JELLY_BEAN
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private final void unsubscribeTreeObserver_postJB(ViewTreeObserver obs) {
        obs.removeOnGlobalLayoutListener(this);
    }

    public interface ConnectBtnClickListener {
        void onConnectBtnClicked();
    }

    /**
     * Requests the connection to be toggled programmatically until it matches the wanted state
     *
     * @param needConnect : wanted state, 1 for connected, 0 for disconnected
     */
    public final void exec(int needConnect, boolean fromBrowser) {
        // A browser request forces the wanted state to connected and clears mFromBrowser; any
        // other request sets mFromBrowser, so once the click has run, the next check is skipped.
        mFromBrowser = !fromBrowser;
        mNeedConnect = fromBrowser ? 1 : needConnect;
        invalidateConnection();
    }

    /**
     * The wanted connection state for exec: -1 for none, 0 for disconnected, 1 for connected.
     */
    private int mNeedConnect = -1;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that built the
     * fragment, where mStatusChecker and mKeysRetry run.
     */
    private Handler mHandler = new Handler();

    /**
     * Completes an exec request. For example, exec(1, false) while disconnected posts a click; its
     * run clears the request and sets mNeedFinish, so the next call only clears that flag. A
     * request already matching the current state is simply cleared.
     */
    private final void invalidateConnection() {
        if (mNeedFinish) {
            mNeedFinish = false;
            return;
        }
        if (mNeedConnect == -1 || mConnectButton == null) return;
        if ((mNeedConnect == 0 && !mIsConnected) || (mNeedConnect == 1 && mIsConnected)) {
            mNeedConnect = -1;
            return;
        }
        // The 600 ms delay lets the current state change finish before the button is clicked
        // again.
        mConnectButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                mNeedConnect = -1;
                mNeedFinish = mFromBrowser;
                mFromBrowser = false;
                mConnectButton.performClick();
            }
        }, 600);
    }

    @Nullable
    private String mFlagName = null;

    private LinearLayout mBottomBar = null;

    private ImageView mPremium = null;

    private TextView mPromoText = null;

    /**
     * Reads the airplane setting from System settings below API 17 and from Global settings from
     * API 17 on; 0 or a missing value means off.
     */
    @SuppressLint("NewApi")
    public static boolean isAirplaneModeOn(Context context) {

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }

    }

    /**
     * Filled by the background thread started in onCreate, so it is null until that finishes and
     * stays null if loading fails.
     */
    public ArrayList<InAppBillingHelper2.Purchase> mPurchases = null;
}
