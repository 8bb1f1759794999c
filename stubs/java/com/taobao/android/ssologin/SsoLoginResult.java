// Stand-in for the single sign-on client's result: what a sign-on request answers.
package com.taobao.android.ssologin;

public abstract class SsoLoginResult {
}
