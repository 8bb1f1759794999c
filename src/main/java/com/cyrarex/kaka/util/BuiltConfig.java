package com.cyrarex.kaka.util;

import com.cyrarex.kaka.KakaApplication;

/**
 * provide helper methods to read the static config which is stored in string resources.
 * as there is no way to change these config at runtime, we don't need to finish async work
 * that costs time.
 *
 * a boolean config is false only when its value is "0".
 */
public class BuiltConfig {

    private BuiltConfig() {}

    public static boolean getBoolean(int configResId) {
        String configString = KakaApplication.getContext().getString(configResId);
        // Only the exact string "0" gives false; an empty string, "false" or any other value reads
        // as true.
        return !"0".equals(configString);
    }

    public static int getInt(int configResId) {
        // Throws NumberFormatException when the resource text is not a plain decimal integer.
        return Integer.parseInt(KakaApplication.getContext().getString(configResId));
    }
    
    public static String getString(int configResId) {
        return KakaApplication.getContext().getString(configResId);
    }

}
