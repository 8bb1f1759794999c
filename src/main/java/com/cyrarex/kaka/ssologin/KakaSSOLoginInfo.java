/*
 * Holds a user nickname and SSO token as a serializable pair, which the share task reads before
 * sharing.
 */
package com.cyrarex.kaka.ssologin;

import java.io.Serializable;

/**
 * sso登录保存登录信息用（存储token信息）
 * 
 * 
 */
public class KakaSSOLoginInfo implements Serializable {

    private static final long serialVersionUID = -4753087119368264289L;

    // 用户昵称
    public String mUserName;

    // sso登录token
    public String mSsoToken;
}
