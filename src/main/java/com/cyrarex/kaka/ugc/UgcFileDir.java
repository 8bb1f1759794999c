/*
 * Stores captured pictures as JPEG bytes in a "ugc" file directory, keyed by a bar string, through
 * one shared instance. save2SD compresses a bitmap and writes it under the key. readGrayImage,
 * getBitmap and getThumb read the same key back and decode it into a grayscale JPEG, a full bitmap
 * or a 64x64 thumbnail. delUgc removes the entry. The directory is resolved once in the
 * constructor, and every method then uses that one directory.
 */
package com.cyrarex.kaka.ugc;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.taobao.filecache.FileCache;
import android.taobao.filecache.FileDir;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.util.ImageTool;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class UgcFileDir {

    private FileDir mSDFileDir;

    /**
     * The instance is created lazily on the first call, and every later call returns that same
     * instance.
     */
    public static UgcFileDir getInstance() {
        if (null == instance) {
            instance = new UgcFileDir();
        }
        return instance;
    }

    private UgcFileDir() {
        init();
    }

    private void init() {
        // prefer the SD card directory, fall back to internal storage
        mSDFileDir = FileCache.getInsatance((Application) KakaApplication.getContext()).getFileDirInstance("ugc", true);
        if(mSDFileDir == null) {
            mSDFileDir = FileCache.getInsatance((Application) KakaApplication.getContext()).getFileDirInstance("ugc", false);
        }
        mSDFileDir.init(null, null);
    }

    public void release() {

    }

    /**
     * Quality 50 out of 100 shrinks the stored file at the cost of detail. The method returns
     * whatever result the directory write reports.
     */
    public boolean save2SD(Bitmap bitmap, String bar) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
        return mSDFileDir.write(bar, ByteBuffer.wrap(bytes.toByteArray()));
    }

    /**
     * Returns null when nothing is stored under the key or the stored bytes are empty. The decoded
     * colour bitmap is recycled once the gray copy exists, and the gray copy is re-encoded as JPEG
     * at quality 50.
     */
    public byte[] readGrayImage(String bar) {
        byte[] byteArray = null;
        byte[] rawImage = mSDFileDir.read(bar);
        if (null != rawImage && rawImage.length != 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
            Bitmap bitmapGray = ImageTool.toGrayscale(bitmap);
            bitmap.recycle();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmapGray.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            byteArray = stream.toByteArray();
        }
        return byteArray;
    }

    public Bitmap getBitmap(String bar) {
        byte[] rawImage = mSDFileDir.read(bar);
        // Only null is handled here. An empty or undecodable array goes on to
        // BitmapFactory.decodeByteArray, which returns null when it cannot decode the data.
        if (null == rawImage) {
            return null;
        }
        return BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
    }

    public void delUgc(String bar) {
        mSDFileDir.delete(bar);
    }

    public Bitmap getThumb(String bar) {
        byte[] rawImage = mSDFileDir.read(bar);
        Bitmap thumb = null;
        if (null != rawImage && rawImage.length != 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
            // The image is scaled to exactly 64x64 without filtering and without keeping the
            // aspect ratio. For example, a 640x480 picture is squashed to 64x64.
            thumb = Bitmap.createScaledBitmap(bitmap, 64, 64, false);
            bitmap.recycle();
        }
        return thumb;
    }

    private static UgcFileDir instance;
}
