/*
 * Restricts typed or pasted text to unsigned decimals with at most two digits after the point. The
 * parent filter first drops disallowed characters. filter then trims the inserted text so that the
 * point and the characters after it never exceed NON_INT_BITS, using findDot to find a point
 * either in the inserted text or before the cursor.
 */
package com.cyrarex.kaka.util;

import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;

public class DecimalKeyListener extends DigitsKeyListener {

    private static DecimalKeyListener sInstance;
    
    /**
     * Counts the point itself, so 3 leaves room for two fractional digits.
     */
    private static final int NON_INT_BITS = 3;
    
    /**
     * Hides the parent's static getInstance, so calls through this class return the shared
     * limiting listener.
     */
    public static DigitsKeyListener getInstance() {
        return getInstance_2();
    }
    
    private DecimalKeyListener() {
        super(false, true); // unsigned, decimal point allowed.
    }
    
    /**
     * Created lazily on the first call and shared by every later caller.
     */
    public static DecimalKeyListener getInstance_2() {
        if (sInstance == null) {
            sInstance = new DecimalKeyListener();
        }
        return sInstance;
    }
    
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend) {
        // 限制小数点及其后的字符总数不超过 NON_INT_BITS
        CharSequence retStr = super.filter(source, start, end, dest, dstart, dend);
        // A null from the parent means the input passes as it is.
        if (retStr != null) source = retStr;
        boolean isInputSourceEmpty = TextUtils.isEmpty(source);
        
        if (!isInputSourceEmpty) {
            int destLength = dest.length();
            int dAfterLength = destLength - dend;
            
            int targetLength;
            int targetNewPointIndex;
            int intBitLength;
            
            int inputSourcePointIndex = findDot(source, 0, source.length());
            if (inputSourcePointIndex >= 0) { // 如果输入的字符串里面有小数点
                intBitLength = inputSourcePointIndex;
                // Example: pasting "1.2345" into empty text gives point index 1 and length 1 + 3 =
                // 4, so "1.23" is kept.
                targetNewPointIndex = intBitLength  + Math.max(0, NON_INT_BITS - dAfterLength);
                targetLength = targetNewPointIndex;
                if (targetLength < source.length()) {
                        retStr = source.subSequence(0, targetLength);
                } 
            } else {
                // Only a point before the insertion start counts, since the inserted text lands
                // there.
                int destPointIndex = findDot(dest, 0, dstart);
                if (destPointIndex >= 0) {
                    // Example: typing "3" at the end of "12.5" gives 3 - (0 + 2) = 1, so it is
                    // kept; at the end of "12.53" it gives 0, so the key is dropped.
                    targetNewPointIndex = Math.max(0, NON_INT_BITS - (dAfterLength + (dstart - destPointIndex)));
                    targetLength = targetNewPointIndex;
                    if (targetLength < source.length()) {
                        retStr = source.subSequence(0, targetLength);
                    }
                }
            }
            // If nothing was trimmed, retStr may be null, which keeps the input unchanged; an
            // empty result rejects it.
            source = retStr;
        }
        return source;
    } 

    /**
     * Scans backward, so it returns the last point in [start, end), or -1 when there is none or
     * the bounds are out of range.
     */
    private int findDot(CharSequence charSequence, int start, int end) {
        int inputLength = charSequence.length();
        if (end > inputLength || start < 0) return -1;
        int back = end - 1;
        for (; back >= start; back--) {
            char curChar = charSequence.charAt(back);
            if (curChar == '.') return back; 
        }
        return -1;
    }
}
