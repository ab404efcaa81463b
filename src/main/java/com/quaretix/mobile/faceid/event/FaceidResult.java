/*
 * Plain data holder with an integer type, integer result and user info string.
 */
package com.quaretix.mobile.faceid.event;

// 人脸识别结果
public class FaceidResult {
    public int type;
    public int result;
    public String userinfo;
}
