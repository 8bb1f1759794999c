/*
 * Unchecked exception carrying only a message, thrown by the SSO login request code.
 */
package com.taobao.android.ssologin.net;

public class ApiResultNetworkErrorException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    public ApiResultNetworkErrorException(String detailMessage) {
        super(detailMessage);
    }
    
}
