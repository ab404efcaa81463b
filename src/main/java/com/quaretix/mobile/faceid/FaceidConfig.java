package com.quaretix.mobile.faceid;

/**
 * What FaceidActivity is started for: FACE_FOR_TYPE 1 a login, 0 a registration under
 * MOBILE_TOKEN.
 */
public class FaceidConfig {
    public static int FACE_FOR_TYPE = 1;
    public static String MOBILE_TOKEN;
}
