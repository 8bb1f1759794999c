package com.cyrarex.kaka.decode;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Local decoding of camera frames and pictures: product codes (EAN/UPC) come back as type 0, QR
 * codes as type 1, other one-dimensional codes (parcel numbers) as type 2; null when no code is
 * found.
 */
public final class KakaDecode {

    /**
     * These formats make a result type 0.
     */
    private static final EnumSet<BarcodeFormat> PRODUCT_FORMATS = EnumSet.of(
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E);

    /**
     * The reader is restricted to exactly the formats named in CodeType.strTypes, so
     * FORMAT_NAMES.indexOf finds each one. The map is filled once here and only read afterwards.
     */
    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    static {
        EnumSet<BarcodeFormat> formats = EnumSet.copyOf(PRODUCT_FORMATS);
        formats.add(BarcodeFormat.QR_CODE);
        formats.addAll(EnumSet.of(BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                BarcodeFormat.CODABAR, BarcodeFormat.ITF));
        HINTS.put(DecodeHintType.POSSIBLE_FORMATS, formats);
    }

    private static final List<String> FORMAT_NAMES = Arrays.asList(CodeType.strTypes);

    private KakaDecode() {
    }

    /**
     * Decodes an NV21 frame, within crop when given, else the whole frame. A frame from a camera
     * held upright shows a one-dimensional code standing on its side, so the frame is read a
     * second time turned a quarter; the box is always given in the frame's own pixels.
     */
    public static DecodeResult yuvcodeDecode(YuvImage yuvImage, Rect crop) {
        int frameWidth = yuvImage.getWidth();
        int frameHeight = yuvImage.getHeight();
        // A given crop must lie inside the frame, or the luminance source rejects it.
        Rect area = crop != null ? crop : new Rect(0, 0, frameWidth, frameHeight);

        // NV21 begins with the width x height luminance plane, the only part read here. The last
        // argument means the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuvImage.getYuvData(), frameWidth, frameHeight,
                area.left, area.top, area.width(), area.height(), false);
        DecodeResult result = decode(source, false);
        if (result == null) {
            // turned clockwise: the area's row y becomes column (h - 1 - y)
            int w = area.width();
            int h = area.height();
            // The crop's luminance, w bytes per row. Example with w 4, h 2: pixel (3, 0) goes to
            // turned[3 * 2 + 1] = 7, which is row 3, column 1 of an image 2 wide.
            byte[] luminance = source.getMatrix();
            byte[] turned = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    turned[x * h + (h - 1 - y)] = luminance[y * w + x];
                }
            }
            // The turned image is h wide and w tall.
            result = decode(new PlanarYUVLuminanceSource(turned, h, w, 0, 0, h, w, false), true);
        }
        // decode gives the box within the crop and already turned back, so only the crop's offset
        // is added.
        if (result != null) {
            result.x += area.left;
            result.y += area.top;
        }
        return result;
    }

    /**
     * Decodes a picture such as one picked from the gallery.
     */
    public static DecodeResult codeDecodePictureWithQr(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel: a 3000 x 4000 picture takes 12 million ints, 48 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The whole picture is read once, with no crop and no turned retry.
        return decode(new RGBLuminanceSource(width, height, pixels), false);
    }

    /**
     * The box spans the code's result points; when the source was turned clockwise a point
     * (x', y') of it stands at (y', h - 1 - x') of the unturned area, h being the turned width.
     */
    private static DecodeResult decode(LuminanceSource source, boolean turned) {
        Result raw;
        try {
            // A new reader on each call keeps calls independent of each other.
            raw = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS);
        } catch (ReaderException e) {
            // Every ReaderException, whether not found, checksum or format, means "no code" to
            // callers.
            return null;
        }

        BarcodeFormat format = raw.getBarcodeFormat();
        int type = PRODUCT_FORMATS.contains(format) ? 0 : (format == BarcodeFormat.QR_CODE ? 1 : 2);
        // The format's name picks the subType index.
        DecodeResult result = new DecodeResult(type, FORMAT_NAMES.indexOf(format.name()), raw.getText());

        ResultPoint[] points = raw.getResultPoints();
        if (points != null && points.length > 0) {
            // Extremes start out of range so the first point sets all four.
            float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
            for (ResultPoint point : points) {
                float px = turned ? point.getY() : point.getX();
                // Example with the turned width h 100: turned point (10, 40) stands at (40, 89) of
                // the crop.
                float py = turned ? source.getWidth() - 1 - point.getX() : point.getY();
                left = Math.min(left, px);
                top = Math.min(top, py);
                right = Math.max(right, px);
                bottom = Math.max(bottom, py);
            }
            // The casts truncate toward zero.
            result.x = (int) left;
            result.y = (int) top;
            result.width = (int) (right - left);
            // A one-dimensional code can give points along a single row, leaving the height at 0.
            result.height = (int) (bottom - top);
        }
        return result;
    }
}
