/*
 * A single public static bitmap slot shared across the process.
 */
package com.cyrarex.kaka.ugc;

import android.graphics.Bitmap;

public class UploadImageDep {

    public static Bitmap mUploadBitmap;

    public UploadImageDep() {

    }
}
