/*
 * Mutable holder for a step and result, both starting at zero, plus a token.
 */
package com.quaretix.mobile.faceid.event;

public class RegisterByFaceid {
    public int step = 0;
    public int result = 0;
    public String token;
}
