/*
 * Exposes one Android permission name as a string constant.
 */
package com.calnenex.osdk.demo;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String INTERACT_ACROSS_USERS_FULL =
                "android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
