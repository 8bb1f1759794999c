package com.taobao.securityjni.tools;

/**
 * The security module's device identifiers are the library's own (getImei, getImsi).
 */
public class PhoneInfo extends android.taobao.util.PhoneInfo {
}
