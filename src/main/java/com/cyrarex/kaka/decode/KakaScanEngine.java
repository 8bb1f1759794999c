package com.cyrarex.kaka.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The image engine: the poster feature (a 96 x 96 grey thumbnail of the picture, 9216 bytes) and
 * the logo scan, which compares a square of the preview frame with the logos of the asset
 * ardata.zip (32 x 32 grey pictures) that unZipSource unpacks into the app's data folder ardata/.
 */
public final class KakaScanEngine {

    private static final String TAG = "KakaScanEngine";

    /** Whether initLogo found logo data */
    public static boolean mIsEngineLoaded = false;

    /**
     * 96 x 96 = 9216, so the feature buffer must hold at least 9216 bytes.
     */
    private static final int    FEATURE_SIDE = 96;
    private static final int    LOGO_SIDE    = 32;
    /** least correlation of a frame square with a logo for a match */
    private static final double LOGO_MATCH   = 0.9;
    private static final String LOGO_ASSET   = "ardata.zip";
    private static final String LOGO_DIR     = "ardata";

    /**
     * Each entry is a normalized 32 x 32 logo of 1024 values, kept in file name order.
     */
    private static final List<double[]> sLogos = new ArrayList<double[]>();

    private KakaScanEngine() {
    }

    /**
     * Fills feature with the grey thumbnail of the ARGB pixels, row by row, each byte the mean
     * grey level of its cell; returns the feature's length.
     */
    public static int getFeature(int[] pixels, int width, int height, byte[] feature) {
        // pixels must hold width x height ARGB values, row by row.
        byte[] grey = new byte[width * height];
        for (int i = 0; i < grey.length; i++) {
            int c = pixels[i];
            // The weights are per mille and sum to 1000, so white 255 stays 255 and the value fits
            // a byte. shrink reads it back with & 0xff.
            grey[i] = (byte) ((299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000);
        }
        // A side under 96 repeats pixels across cells. With height 48, row r reads pixel row r *
        // 48 / 96 = r / 2.
        int[] thumb = shrink(grey, width, 0, 0, width, height, FEATURE_SIDE);
        for (int i = 0; i < thumb.length; i++) {
            // Values above 127 become negative as signed bytes. Readers must mask them with &
            // 0xff.
            feature[i] = (byte) thumb[i];
        }
        // Always 9216.
        return thumb.length;
    }

    /**
     * getFeature of a JPEG picture, at the size it holds; 0 when it cannot be read.
     */
    public static int imgTest(byte[] jpgstream, int width, int height, byte[] feature) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpgstream, 0, jpgstream.length);
        if (bitmap == null) {
            return 0;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The pixels are copied out first, so the bitmap is no longer needed here.
        bitmap.recycle();
        return getFeature(pixels, w, h, feature);
    }

    /**
     * Unpacks the logo asset into the app's data folder ardata/.
     */
    public static void unZipSource(Context context) {
        File dir = new File(context.getApplicationInfo().dataDir, LOGO_DIR);
        dir.mkdirs();
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(context.getAssets().open(LOGO_ASSET));
            byte[] buffer = new byte[4096];
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the last part of the entry's name is kept, so every file lands directly in
                // ardata/. A file of the same name is overwritten.
                OutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()));
                try {
                    // read gives -1 at the end of the entry, which ends the loop.
                    for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            // Unpacking stops at the first failure. Files written so far stay.
            Log.w(TAG, "logo data not unpacked", e);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Loads every .raw logo of the folder (32 x 32 grey levels, row by row); mIsEngineLoaded tells whether any was read.
     */
    public static void initLogo(String path) {
        // Each call replaces the logos; it does not add to them.
        sLogos.clear();
        File[] files = new File(path).listFiles();
        if (files != null) {
            // Sorting fixes the order in which LogoRec tries the logos, and the first one over the
            // threshold wins.
            Arrays.sort(files);
            for (File file : files) {
                // Exactly 1024 bytes, one per pixel. Other files are skipped silently.
                if (!file.getName().endsWith(".raw") || file.length() != LOGO_SIDE * LOGO_SIDE) {
                    continue;
                }
                byte[] grey = new byte[LOGO_SIDE * LOGO_SIDE];
                try {
                    DataInputStream in = new DataInputStream(new FileInputStream(file));
                    try {
                        in.readFully(grey);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "logo not read: " + file, e);
                    continue;
                }
                // At side 32 over a 32 x 32 area every cell is one pixel, so this only widens the
                // bytes to 0..255.
                double[] logo = normalize(shrink(grey, LOGO_SIDE, 0, 0, LOGO_SIDE, LOGO_SIDE, LOGO_SIDE));
                // An even grey logo normalizes to null and is left out.
                if (logo != null) {
                    sLogos.add(logo);
                }
            }
        }
        mIsEngineLoaded = !sLogos.isEmpty();
    }

    /**
     * Compares the square (x, y, cropWidth, cropHeight) of an NV21 frame, as far as it lies in the
     * frame, with the logos: 100 when one matches, else 0. The preview is shown turned a quarter
     * clockwise, so the square is turned the same way before it meets the upright logos.
     */
    public static int LogoRec(byte[] frame, int width, int height, int x, int y, int cropWidth, int cropHeight) {
        // The square is clipped to the frame. One lying wholly outside gives 0.
        int left = Math.max(0, x);
        int top = Math.max(0, y);
        int right = Math.min(width, x + cropWidth);
        int bottom = Math.min(height, y + cropHeight);
        if (right <= left || bottom <= top) {
            return 0;
        }
        // Only the luminance plane is read, with rows width bytes long. A 320 x 320 square
        // averages 10 x 10 pixels per cell.
        int[] square = shrink(frame, width, left, top, right - left, bottom - top, LOGO_SIDE);
        int[] turned = new int[square.length];
        for (int row = 0; row < LOGO_SIDE; row++) {
            for (int col = 0; col < LOGO_SIDE; col++) {
                // Turned clockwise: row r becomes column 31 - r, the same turn as in KakaDecode.
                turned[col * LOGO_SIDE + (LOGO_SIDE - 1 - row)] = square[row * LOGO_SIDE + col];
            }
        }
        double[] seen = normalize(turned);
        if (seen == null) {
            return 0;
        }
        for (double[] logo : sLogos) {
            // Both vectors have length 1 and mean 0, so the sum is their correlation, between -1
            // and 1.
            double correlation = 0;
            for (int i = 0; i < seen.length; i++) {
                correlation += seen[i] * logo[i];
            }
            if (correlation >= LOGO_MATCH) {
                // The first match returns 100; this is a yes or no, not a score.
                return 100;
            }
        }
        // Also 0 when no logos are loaded.
        return 0;
    }

    /**
     * Mean grey level (0..255) of each cell of a side x side grid over the area of a grey plane
     * whose rows are stride bytes long.
     */
    private static int[] shrink(byte[] grey, int stride, int left, int top, int width, int height, int side) {
        int[] cells = new int[side * side];
        for (int row = 0; row < side; row++) {
            // Integer division spreads the rows over the bands. With height 100 and side 32, bands
            // start at 0, 3, 6 and so on, each 3 or 4 rows tall.
            int y0 = top + row * height / side;
            // An area smaller than side would give empty bands, so each band takes at least one
            // row.
            int y1 = Math.max(y0 + 1, top + (row + 1) * height / side);
            for (int col = 0; col < side; col++) {
                int x0 = left + col * width / side;
                int x1 = Math.max(x0 + 1, left + (col + 1) * width / side);
                // An int holds the sum for up to about 8.4 million pixels per cell (2^31 / 255).
                int sum = 0;
                for (int yy = y0; yy < y1; yy++) {
                    for (int xx = x0; xx < x1; xx++) {
                        sum += grey[yy * stride + xx] & 0xff;
                    }
                }
                cells[row * side + col] = sum / ((y1 - y0) * (x1 - x0));
            }
        }
        return cells;
    }

    /**
     * The cells less their mean, scaled to length 1, so that the products of two of them sum to
     * their correlation; null for an even grey, which shows nothing.
     */
    private static double[] normalize(int[] cells) {
        double mean = 0;
        for (int cell : cells) {
            mean += cell;
        }
        mean /= cells.length;
        double[] out = new double[cells.length];
        double length = 0;
        for (int i = 0; i < cells.length; i++) {
            out[i] = cells[i] - mean;
            length += out[i] * out[i];
        }
        // All cells equal leaves nothing to divide by.
        if (length == 0) {
            return null;
        }
        length = Math.sqrt(length);
        for (int i = 0; i < out.length; i++) {
            out[i] /= length;
        }
        return out;
    }
}
