/*
 * Picks a folder for generated images when constructed, then decodes, rotates, composes and writes
 * bitmaps into it. The constructor tries a subfolder under <external storage>/<package name>/ when
 * external storage is mounted and has a free block. Otherwise it falls back to the same subfolder
 * under the app cache dir, and leaves mReposRoot null if neither can be made. getChapedBitmap is
 * static: it downsamples a file and applies its EXIF rotation. storeBitmap writes any bitmap under
 * a random name and returns null whenever mReposRoot is null. getChopped2 and getJigsaw feed their
 * results through storeBitmap, so both depend on the folder chosen at construction.
 */
package com.cyrarex.kaka.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * this class is a runtime media handling mini-framework
 */
public final class KakaMediaProvider {

    public static final int IMG_DEFAULT_THUMBNAIL_WIDTH = 100;
    public static final int IMG_DEFAULT_THUMBNAIL_HEIGHT = 100;
    /**
     * Quality that getChopped2 substitutes when the caller passes zero or a negative value.
     */
    public static final int IMG_DEFAULT_JPEG_QUALITY = 85;
    /** media repository, default is cache folder */
    public String mReposRoot;
    /** flag indicates whether repos is under sd card or not */
    public boolean mIsSd;
    /**
     * Display scale and dpi, read once in the constructor; both stay zero when the context is
     * null.
     */
    public float mDensity;
    public int mDensityDpi;

    /**
     * Used for resources, storage paths and the package name; stays null when the constructor gets
     * a null context.
     */
    Context mCtx;

    public KakaMediaProvider(Context ctx) {
        // Passes no folder name, so the subfolder name comes from the string resource.
        this(ctx, null);
    }

    public KakaMediaProvider(Context ctx, String folderName) {
        // With a null context nothing else is set, so mReposRoot stays null and storeBitmap
        // returns null on every call.
        if (null == ctx) {
            mReposRoot = null;
        } else {
            mCtx = ctx;
            mIsSd = false;
            mDensity = mCtx.getResources().getDisplayMetrics().density;
            mDensityDpi = mCtx.getResources().getDisplayMetrics().densityDpi;
            // check repository
            String sReposDir;
            // A null or empty folderName falls back to the folder name in string resources.
            if (null == folderName || folderName.length()<1)
                sReposDir = mCtx.getString(R.string.sharing_global_sdReposFolderName);
            else
                sReposDir = folderName;
            // is external storage ready?
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                // has free block?
                StatFs sfs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                // External storage counts only when it is mounted and reports at least one free
                // block; otherwise mIsSd stays false and the cache-dir branch below is used.
                if (sfs.getAvailableBlocks() < 1) {
                    TaoLog.Logd("_share", "KakaMediaProvider.ctor: sd card has no more free space...");
                } else
                    mIsSd = true;
            }
            if (mIsSd) {
                TaoLog.Logd("_share", "KakaMediaProvider.ctor: sd card is available");
                // Builds two levels, <external root>/<package>/ and then <sReposDir>/ inside it.
                // mkdir reports failure only through its return value, so each level is checked
                // with exists() after creation.
                mReposRoot = String.format("%1$s/%2$s/", Environment.getExternalStorageDirectory().getAbsolutePath(), mCtx.getPackageName());
                File sReposRoot = new File(mReposRoot);
                if (!sReposRoot.exists()) {
                    sReposRoot.mkdir();
                }
                if (sReposRoot.exists()) {
                    mReposRoot = mReposRoot + sReposDir + "/";
                    File sReposLabeled = new File(mReposRoot);
                    if (!sReposLabeled.exists()) {
                        sReposLabeled.mkdir();
                    }
                    if (sReposLabeled.exists()) {
                        TaoLog.Logd("_share", "current media repos: " + mReposRoot);
                        // Success on external storage returns here; any failure on that path falls
                        // through to the cache dir.
                        return;
                    }
                } else
                    TaoLog.Logd("_share", "can not mk dir on sd card");
            }
            // no sd card
            // try device internal memo.
            mReposRoot = String.format("%1$s/", mCtx.getCacheDir().getAbsolutePath());
            // mIsSd is not reset on this path, so it reports that storage was available, not which
            // folder was chosen.
            TaoLog.Logd("_share", "device has no sd card, use: " + mReposRoot);
            StatFs sfs = new StatFs(mReposRoot);
            // If the cache dir has no free block, mReposRoot becomes null, which disables
            // storeBitmap.
            if (sfs.getAvailableBlocks() < 1) {
                TaoLog.Logd("_share", "device memo has no more free space");
                mReposRoot = null;
            } else {
                mReposRoot = mReposRoot + sReposDir + "/";
                File sReposRoot = new File(mReposRoot);
                if (!sReposRoot.exists()) {
                    sReposRoot.mkdir();
                }
                if (sReposRoot.exists()) {
                    TaoLog.Logd("_share", "current media repos: " + mReposRoot);
                } else {
                    TaoLog.Logd("_share", "media repos is not available for this device");
                    mReposRoot = null;
                }
            }
        }
    }

    /**
     * Reflects the external storage check made in the constructor.
     */
    public boolean getIsSd() {
        return mIsSd;
    }

    /**
     * Returns null for every input; getChopped2 does the actual work.
     */
    @Deprecated
    public String getChopped(String originPath, Bitmap.CompressFormat fmt, int width, int height, boolean needRecycle) {
        return null;
    }

    /**
     * Returns null without reading originPath.
     */
    public String getThumbnail(String originPath) {
        return null;
    }

    /**
     * Returns "" when decoding yields no bitmap and null when storing fails; otherwise it returns
     * the stored file's path.
     */
    public String getChopped2(String originPath, Bitmap.CompressFormat fmt, int width, int height, boolean needRecycle, int jpgQuality) {
        String ret = "";
        Bitmap chopped = getChapedBitmap(originPath, fmt, width, height, needRecycle, jpgQuality);
        if (null != chopped) {
            TaoLog.Logd("_share", ">>>>>> " + String.valueOf(chopped.getWidth()) + " || " + String.valueOf(chopped.getHeight()));
            // The fallback quality only matters to compress; PNG output ignores quality.
            if (jpgQuality <= 0) jpgQuality = IMG_DEFAULT_JPEG_QUALITY;
            // The decoded bitmap is recycled right after it is written, since only the path is
            // returned.
            ret = storeBitmap(chopped, fmt, mReposRoot, jpgQuality);
            chopped.recycle();
        }
        return ret;
    }

    /**
     * 返回数据为Bitmap
     * 先读取图片数据的exif 信息，判断方向
     */
    public static Bitmap getChapedBitmap(String originPath, Bitmap.CompressFormat fmt, int width, int height, boolean needRecycle, int jpgQuality) {
        // Returns null for a null or empty path, for an undecodable file, or when decoding throws.
        Bitmap chopped = null;
        if (null == originPath || originPath.length() < 1) {
            //do nothing
        } else {

            ExifInterface exif = null;
            try {
                // An EXIF read failure is only logged, and the image is then decoded without
                // rotation.
                exif = new ExifInterface(originPath);
            } catch (IOException ex) {
                TaoLog.Logd("_share", "failed to fetch exif package: " + ex.toString());
            }

            // get the raw size package
            BitmapFactory.Options oriPkg = new BitmapFactory.Options();
            // A bounds-only decode reads the pixel size without allocating pixels; a zero side
            // means the file could not be decoded, so null is returned.
            oriPkg.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(originPath, oriPkg);
            int wPx=oriPkg.outWidth;
            int wHeight = oriPkg.outHeight;
            KakaLog.logDebug("wPx:"+wPx+"-wHeight:"+wHeight);
            if (0 == wPx || 0 == wHeight) {
                return chopped;
            }

            Matrix matrix = null;
            boolean needRotate = false;

            if (null != exif) {

                // A missing orientation tag gives ORIENTATION_UNDEFINED, which matches no case, so
                // needRotate stays false. For 90 and 270 the sides are swapped so the ratios below
                // compare against the upright shape.
                int sOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                matrix = new Matrix();
                switch (sOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        wPx = oriPkg.outHeight;
                        wHeight = oriPkg.outWidth;
                        needRotate = true;
                        break;
                    // A 180 rotation keeps the sides, so only the matrix is applied.
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        needRotate = true;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        wPx = oriPkg.outHeight;
                        wHeight = oriPkg.outWidth;
                        needRotate = true;
                        break;
                }
            }

            // sample size from the larger of the two size ratios
            float rw = 1.0f * wPx / width, rh = 1.0f * wHeight / height;
            // Example: a 4000x3000 photo tagged 90 becomes 3000x4000. For a 300x300 target, rw is
            // 10.0 and rh is about 13.33, so 13 is used. BitmapFactory rounds it down to the power
            // of two 8, which gives 375x500 before rotation. A ratio below 0.5 rounds to 0, which
            // the decoder treats as 1.
            float rate = 0;
            if (rw > rh) {
                rate = Math.round(rw);
            } else {
                rate = Math.round(rh);
            }

            BitmapFactory.Options opt1 = new BitmapFactory.Options();
            opt1.inJustDecodeBounds = false;
            opt1.inSampleSize = (int) rate;
            // Catching Throwable also turns OutOfMemoryError into a null result. Without rotation,
            // the sampled bitmap is returned as is.
            try {
                chopped  = BitmapFactory.decodeFile(originPath, opt1);
                if(!needRotate)
                    return chopped;

            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
            // replace the decoded bitmap by its rotated copy
            Bitmap rotated = Bitmap.createBitmap(chopped, 0, 0, chopped.getWidth(), chopped.getHeight(), matrix, true);
            // The matrix is never the identity here, so createBitmap returns a new rotated bitmap,
            // and the sampled source can be recycled.
            chopped.recycle();
            chopped = rotated;
        }
        return chopped;
    }

    /**
     * storage bitmap
     */
    public String storeBitmap(Bitmap stream, Bitmap.CompressFormat fmt, String root, int jpgQuality) {
        // Only mReposRoot is checked for null; the file itself goes under root, which both callers
        // here pass as mReposRoot. The path is returned only if writing succeeds.
        String sRet = null;
        if (null == mReposRoot || null == stream) {
            // do nothing
        } else {
            String sFN;
            // PNG gets .png, while JPEG and any other format get .jpg; the bytes are still
            // compressed with fmt.
            switch (fmt) {
                case PNG:
                    sFN = "png";
                    break;

                case JPEG:
                default:
                    sFN = "jpg";
                    break;
            }
            // rock io to store this file
            sRet = String.format("%1$s%2$s.%3$s", root, getHashName(), sFN);
            // root must end with a separator, as mReposRoot does. Example: root +
            // "3f47ac10b-58cc-4372-a567-0e02b2c3d479" + ".jpg".
            TaoLog.Logd("_share", "img stored in: " + sRet);
            try {
                // An IOException from opening, flushing or closing is logged, and null is returned
                // instead of the path.
                OutputStream os = new FileOutputStream(new File(sRet));
                stream.compress(fmt, jpgQuality, os);
                os.flush();
                os.close();
            } catch (IOException e) {
                TaoLog.Logd("_share", "file io exception: " + e.toString());
                return null;
            }
            TaoLog.Logd("_share", "bitmap img stored in: " + sRet);
        }
        return sRet;
    }

    /**
     * get a globally unique name
     */
    public String getHashName() {
        // Prefixes the UUID with its string hash modulo 16 (0 to 15). For example, a hash of
        // 1234567 gives 1234567 % 16 = 7, so the name starts with 7.
        String ret = UUID.randomUUID().toString();
        ret = String.valueOf(Math.abs(ret.hashCode()) % 16) + ret;
        return ret;
    }

    /**
     * https://chart.googleapis.com/chart?chs=XxX&cht=qr&chl=DATA_TO_ENCODE&choe=UTF-8
     * @param userInfo to encode
     */
    public String getGoogleQrServ(int s, String userInfo) {
        // userInfo goes into the query URL encoded.
        return String.format("https://chart.googleapis.com/chart?chs=%1$dx%2$d&cht=qr&chl=%3$s&choe=UTF-8", s, s, Uri.encode(userInfo));
    }

    /**
     * Returns null for every input; the overload that takes jpgQuality builds the image.
     */
    @Deprecated
    public String getJigsaw(int w, String stick, String solid, String desc, String... argbs) {
        return null;
    }

    /**
     * create a ecommerce sharable picture based on given bitmaps
     * <br>**supposed all given bitmaps have a same W, and (width + 20) should <= org width
     */
    public String getJigsaw(int w, String stick, String solid, String desc, int jpgQuality, String... argbs) {
        String local1 = null;
        // calculate height
        ArrayList<Bitmap> bmpPool = new ArrayList<Bitmap>();
        // Height is totalled before allocation: a 10 px top gap, each image height plus 10, then
        // the header and footer drawables. Example: two 200 px images, a 60 px header and an 80 px
        // footer give 10 + 210 + 210 + 60 + 80 = 570.
        int cur = 10;
        for (String ref : argbs) {
            // Null paths and files that fail to decode are skipped, so they add neither height nor
            // a slot.
            if (null != ref) {
                Bitmap slot = BitmapFactory.decodeFile(ref);
                if (null == slot) continue;
                cur += slot.getHeight() + 10;
                bmpPool.add(slot);
            }
        }
        // render main draw
        Bitmap bmpTop = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.shareing_stick_top);
        Bitmap bmpMid = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.sharing_stick_bottom);
        Bitmap qr = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.qrsample);
        cur += bmpTop.getHeight() + bmpMid.getHeight();
        // Width w + 20 leaves 10 px on each side of images drawn at x = 10 that are w wide.
        Bitmap overall = Bitmap.createBitmap(w + 20, cur, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(overall);
        Paint p=new Paint();
        p.setAntiAlias(true);
        // Drawing restarts at y = 0 in the same order used for the height: header, a 10 px gap,
        // each image followed by 10 px, then the footer. This fills the canvas exactly, and each
        // source is recycled right after it is drawn.
        cur = 0;
        c.drawColor(Color.WHITE);
        c.drawBitmap(bmpTop, 0, cur, p);
        cur += bmpTop.getHeight() + 10;
        bmpTop.recycle();
        for (Bitmap b : bmpPool) {
            float le = 10f;
            c.drawBitmap(b, le, cur, p);
            cur += b.getHeight() + 10;
            b.recycle();
        }
        bmpPool.clear();
        c.drawBitmap(bmpMid, 0, cur, p);
        cur += bmpMid.getHeight();
        bmpMid.recycle();
        // Puts the QR image in the bottom-right corner with a 10 px inset: its right edge at w +
        // 10 and its bottom 10 px above the canvas bottom.
        c.drawBitmap(qr, w + 10 - qr.getWidth(), cur - 10 - qr.getHeight(), p);
        qr.recycle();

        // Output is always JPEG, and the composite is recycled once it is written.
        local1 = storeBitmap(overall, Bitmap.CompressFormat.JPEG, mReposRoot, jpgQuality);
        overall.recycle();
        return local1;
    }
}
