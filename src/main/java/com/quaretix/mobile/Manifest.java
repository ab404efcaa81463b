/*
 * Holds a custom permission name and shadows android.Manifest inside this package.
 */
package com.quaretix.mobile;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.quaretix.mobile.permission.JPUSH_MESSAGE";
    }
}
