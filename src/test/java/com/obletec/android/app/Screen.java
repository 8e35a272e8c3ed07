/*
 * Holds a booted Device together with a MainActivity built and set up by Robolectric, and gives
 * tests the text of views, the VPN config file and the current MainFragment. start blocks until
 * the config file exists and the server button shows text, which the tests treat as registration
 * and key download being done. close pauses, stops and destroys the activity and then shuts the
 * device down, so each start is paired with one close in a finally block.
 */
package com.obletec.android.app;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.obletec.android.app.main.MainFragment;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import device.Device;

/** Test helper: the app started on the device stand-in, with what the tests look at. */
public final class Screen {
    /**
     * Upper bound in milliseconds for waits on network-driven work; the tests reuse it for their
     * own waits.
     */
    public static final long TIMEOUT_MS = 20000;

    public final Device device;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private Screen(Device device, ActivityController<MainActivity> controller) {
        this.device = device;
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts MainActivity and waits until the first server's keys are in. */
    public static Screen start() throws Exception {
        return start(Device.boot());
    }

    /** The same, on a device the test has already booted. */
    public static Screen start(Device device) throws Exception {
        final Screen screen = new Screen(device, Robolectric.buildActivity(MainActivity.class).setup());
        // Both conditions must hold: a config file without a server label, or the reverse, keeps
        // the wait going.
        if (!screen.device.waitFor(() -> screen.configFile().exists() && screen.text(com.obletec.android.R.id.button_main_server).length() > 0, TIMEOUT_MS)) {
            throw new AssertionError("the app did not register and download its keys");
        }
        return screen;
    }

    public File configFile() {
        return new File(activity.getFilesDir(), "config-tls.ovpn");
    }

    public String text(int id) {
        final TextView view = activity.findViewById(id);
        // A missing view yields "", so a wait condition reads it as not ready instead of throwing.
        return view == null ? "" : view.getText().toString();
    }

    public MainFragment mainFragment() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainFragment) {
                return (MainFragment) fragment;
            }
        }
        // Null when no MainFragment is attached, for example while another screen is shown.
        return null;
    }

    public void close() {
        controller.pause().stop().destroy();
        device.shutdown();
    }
}
