package com.taobao.securityjni.tools;

/**
 * What the security library's native calls return. Their Java callers only hand it on (null
 * when the library is absent) and read none of its fields.
 */
public class RetObject {
}
