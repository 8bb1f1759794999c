/*
 * Declares five decode message codes, plus two callbacks: the listener's Handler and a method
 * mapping each code to the listener's own message id.
 */
package com.ixlevex.fitqr;

import android.os.Handler;

public interface FitBarDecodeListener {
    public static final int FITQR_MSG_DECODE_OK 	= 0x00;
    public static final int FITQR_MSG_DECODE_FAILED = 0x01;
    public static final int FITQR_MSG_SERIALNO      = 0x02;
    public static final int FITQR_MSG_LICENSE       = 0x03;
    public static final int FITQR_MSG_SERIALBMP     = 0x04;
    
    Handler getHandler();
    
    int getUserMessageID(int messageid);
}
