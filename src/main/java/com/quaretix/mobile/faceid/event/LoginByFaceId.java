/*
 * Mutable holder for a step and result, both starting at zero, plus user info.
 */
package com.quaretix.mobile.faceid.event;

public class LoginByFaceId {
    public int step = 0;
    public int result = 0;
    public String userinfo;
}
