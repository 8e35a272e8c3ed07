package com.obletec.android.app;

import android.support.v4.app.Fragment;

import com.obletec.android.R;

/** Test helper: a click on one of MainActivity's views, and the screen it shows. */
final class Nav {
    private Nav() {
    }

    static void click(Screen screen, int id) {
        screen.activity.findViewById(id).performClick();
        screen.device.step();
    }

    static void back(Screen screen) {
        screen.activity.onBackPressed();
        screen.device.step();
    }

    static Fragment shown(Screen screen) {
        return screen.activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
