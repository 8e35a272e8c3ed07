/*
 * String constants naming one permission group and two permissions, grouped in nested
 * permission_group and permission classes.
 */
package com.obletec.android;

public final class Manifest {
    public static final class permission_group {
        public static final String services = "obletec.permission-group.services";
    }
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obletec.android.permission.C2D_MESSAGE";
        public static final String appdata = "obletec.permission.appdata";
    }
}
