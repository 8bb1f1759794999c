package com.cyrarex.kaka.util;

import android.util.Log;

import com.cyrarex.kaka.R;

/**
 * logging helper, switched by built config values.
 */
public class KakaLog {
    
    private static final String tag = "kaka";
    
    public static final boolean isDebug = isDebuggable();

    public static final boolean shouldPrintLog = shouldPrintLog();
    
    public static void logDebug(String log) {
        if (shouldPrintLog) {
            if (isDebug && log!=null)
               Log.d(tag, log);
        }
    }
    
    public static void logError(String log) {
        if (shouldPrintLog) {
            if (log != null) {
                Log.e(tag, log);
            }
        }
    }
    
    private static boolean shouldPrintLog() {
        return BuiltConfig.getBoolean(R.string.isprintlog);
    }
    
    private static boolean isDebuggable() {
        return BuiltConfig.getBoolean(R.string.isDebuggable);
    }
    
}
