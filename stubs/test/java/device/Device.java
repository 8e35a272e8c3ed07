/*
 * Stand-in for the device: under Robolectric it plays Android's part for what the app does not do
 * itself. It starts the backend stand-in, hands the app's services their binders (DomainService,
 * OpenVPNService, the Play Store billing stand-in), runs the services the app starts and lists
 * them as running while they run, delivers a GCM push and sends BOOT_COMPLETED. No app behaviour
 * lives here.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import backend.BackendServer;

import com.obletec.android.domain.main.DomainService;
import com.obletec.android.domain.vpn.OpenVPNService;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import playstore.PlayStoreBillingService;

public final class Device {
    public static final String ACTION_GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    private static final long STEP_MS = 50;

    private static BackendServer sBackend;

    private final Application mApplication;
    private final ShadowApplication mShadowApplication;
    private final List<ServiceController<? extends Service>> mRunning = new ArrayList<>();
    private ServiceController<OpenVPNService> mVpn;
    private boolean mVpnRunning = false;

    private Device(Application application) {
        mApplication = application;
        mShadowApplication = shadowOf(application);
    }

    /** The device of this test's application, with the backend stand-in running (once a JVM). */
    public static Device boot() throws IOException {
        synchronized (Device.class) {
            if (sBackend == null) {
                sBackend = new BackendServer();
                sBackend.start();
            }
        }
        final Device device = new Device(RuntimeEnvironment.getApplication());
        PlayStoreBillingService.register(device.mApplication);
        final ServiceController<DomainService> domain = Robolectric.buildService(DomainService.class).create();
        final Intent bind = new Intent(device.mApplication, DomainService.class);
        device.mShadowApplication.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(device.mApplication, DomainService.class), domain.get().onBind(bind));
        device.mRunning.add(domain);
        device.createVpn();
        return device;
    }

    public static BackendServer backend() {
        return sBackend;
    }

    public Context context() {
        return mApplication;
    }

    /** Delivers a push message as GCM does. */
    public void push(String product, boolean disconnect) {
        mApplication.sendBroadcast(new Intent(ACTION_GCM_RECEIVE)
                .setPackage(mApplication.getPackageName())
                .putExtra("product", product)
                .putExtra("disconnect", disconnect ? "1" : "0"));
        step();
    }

    /** The device has started. */
    public void sendBootCompleted() {
        mApplication.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(mApplication.getPackageName()));
        step();
    }

    /** Whether the VPN service runs now. */
    public boolean isVpnRunning() {
        return mVpnRunning;
    }

    /**
     * Runs the main looper, moving its clock on, and the services the app has started, until the
     * condition holds or the time is up; returns whether it holds.
     */
    public boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(STEP_MS);
        }
    }

    /** One turn: started services run, the main looper moves on by a step. */
    public void step() {
        Intent started;
        while ((started = mShadowApplication.getNextStartedService()) != null) {
            // Robolectric lists bound services as started too; the app binds with this action.
            if (started.getComponent() != null
                    && OpenVPNService.class.getName().equals(started.getComponent().getClassName())
                    && !ACTION_START_SERVICE.equals(started.getAction())) {
                runVpn(started);
            }
        }
        // A service that stopped itself is no longer started when the looper runs, as on Android.
        checkVpnStopped();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        checkVpnStopped();
    }

    /** A service instance whose LocalBinder the app gets when it binds, started or not. */
    private void createVpn() {
        mVpn = Robolectric.buildService(OpenVPNService.class).create();
        final Intent bind = new Intent(mApplication, OpenVPNService.class).setAction(ACTION_START_SERVICE);
        final IBinder binder = mVpn.get().onBind(bind);
        mShadowApplication.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(mApplication, OpenVPNService.class), binder);
    }

    private void runVpn(Intent intent) {
        // Not ServiceController.startCommand: it runs the main looper at once, so the reports of a
        // service that stopped itself would run while it is still listed.
        mVpn.get().onStartCommand(intent, 0, 1);
        mVpnRunning = true;
        checkVpnStopped();
        listRunning();
    }

    private void checkVpnStopped() {
        if (mVpnRunning && shadowOf(mVpn.get()).isStoppedBySelf()) {
            // Listed as stopped first: destroy() runs the main looper.
            mVpnRunning = false;
            listRunning();
            mVpn.destroy();
            createVpn();
        }
    }

    private void listRunning() {
        final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        if (mVpnRunning) {
            final ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(mApplication, OpenVPNService.class);
            info.started = true;
            running.add(info);
        }
        shadowOf((ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** Stops what still runs, so the next test starts clean. */
    public void shutdown() {
        if (mVpnRunning) {
            mVpn.get().getManagement().stopVPN(false);
            step();
        }
        mVpn.destroy();
        for (ServiceController<? extends Service> controller : mRunning) {
            controller.destroy();
        }
        mRunning.clear();
    }
}
