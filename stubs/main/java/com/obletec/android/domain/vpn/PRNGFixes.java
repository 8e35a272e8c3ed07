/*
 * Stand-in for PRNGFixes, the fixes for the random number generator of Android 4.1 to 4.3, whose
 * SecureRandom could be seeded badly. This host is not one of those versions (it is SDK 35), so
 * there is nothing to fix and apply() does nothing.
 */
package com.obletec.android.domain.vpn;

public final class PRNGFixes {

    private PRNGFixes() {
    }

    public static void apply() {
    }
}
