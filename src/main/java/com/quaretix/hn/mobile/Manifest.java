/*
 * Holds the JPUSH_MESSAGE permission name as a string constant.
 */
package com.quaretix.hn.mobile;

public final class Manifest {  
    public static final class permission {  
        public static final String JPUSH_MESSAGE = "com.quaretix.mobile.permission.JPUSH_MESSAGE"; 
    }  
}
