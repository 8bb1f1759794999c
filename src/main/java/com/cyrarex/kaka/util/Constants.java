/*
 * Holds screen metrics as non-final statics, which read zero until assigned, and the app's
 * directory paths on external storage.
 */
package com.cyrarex.kaka.util;

import android.os.Environment;

import java.io.File;

public class Constants {

    public static int half_screen_width;
    
    public static int screen_width;
    
    public static int screen_height;
    
    public static int screen_widthmul2;
    
    public static float screen_density;
    
    /**
     * Resolved once when the class is initialized; the image directory nests under this root.
     */
    public static final String APP_ROOT_DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "etaoHuoYan";

    public static final String APP_IMAGE_DIR_PATH = APP_ROOT_DIR_PATH + File.separator + "image";
}
