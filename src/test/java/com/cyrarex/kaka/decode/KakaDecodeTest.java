/*
 * Draws ZXing-encoded codes into NV21 camera frames and ARGB bitmaps, then checks what KakaDecode
 * reports for them: the type, the subtype, the decoded text and the code's box in frame pixels.
 * frame builds the image that yuvcodeDecode reads, and encode wraps ZXing's writer. The two tests
 * cover a product code, a parcel code, a QR picture and pictures with no code.
 */
package com.cyrarex.kaka.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KakaDecodeTest {

    /**
     * Frame size: 640 by 480 gives 307200 luma bytes, and NV21 adds half as many chroma bytes,
     * 460800 bytes in all.
     */
    private static final int W = 640;
    private static final int H = 480;

    /** An NV21 frame, white, with the code drawn at (left, top), turned a quarter when asked. */
    private static YuvImage frame(BitMatrix code, int left, int top, boolean turned) {
        byte[] nv21 = new byte[W * H * 3 / 2];
        // Luma 0xf0 is a near-white background.
        Arrays.fill(nv21, (byte) 0xf0);
        // Chroma 128 is neutral, so the frame has no colour and only the luma plane carries the
        // code.
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // When turned, the code's x runs down the frame and its y across. For example,
                    // module (5, 2) placed at (200, 90) lands at frame pixel (202, 95).
                    int fx = turned ? left + y : left + x;
                    int fy = turned ? top + x : top + y;
                    // Dark modules get luma 0x10, far below the 0xf0 background.
                    nv21[fy * W + fx] = 0x10;
                }
            }
        }
        return new YuvImage(nv21, ImageFormat.NV21, W, H, null);
    }

    private static BitMatrix encode(String text, BarcodeFormat format, int width, int height) throws Exception {
        return new MultiFormatWriter().encode(text, format, width, height);
    }

    @Test
    public void framesGiveProductAndParcelCodesWithTheirBoxInFramePixels() throws Exception {
        // upright phone: the camera sees the product code standing on its side
        DecodeResult ean = KakaDecode.yuvcodeDecode(frame(encode("6901234567892", BarcodeFormat.EAN_13, 300, 100), 200, 90, true), null);
        // Type 0 is expected for the product code, and subType indexes CodeType.strTypes.
        assertEquals(0, ean.type);
        assertEquals("EAN_13", CodeType.strTypes[ean.subType]);
        assertEquals("6901234567892", ean.strCode);
        // The turned 300 by 100 code at (200, 90) fills x 200..299 and y 90..389, so the reported
        // box must lie in that strip and be more than 150 tall.
        assertTrue(ean.x >= 200 && ean.x + ean.width <= 300);
        assertTrue(ean.y >= 90 && ean.y + ean.height <= 390 && ean.height > 150);

        DecodeResult parcel = KakaDecode.yuvcodeDecode(frame(encode("SF1234567890", BarcodeFormat.CODE_128, 400, 80), 100, 300, false), null);
        // Type 2 is expected for the parcel code. It is drawn upright at x 100..499 and y
        // 300..379, which the box checks follow.
        assertEquals(2, parcel.type);
        assertEquals("CODE_128", CodeType.strTypes[parcel.subType]);
        assertEquals("SF1234567890", parcel.strCode);
        assertTrue(parcel.x >= 100 && parcel.y >= 300 && parcel.x + parcel.width <= 500 && parcel.y <= 380);
    }

    @Test
    public void pictureGivesQrAsType1AndNothingWithoutCode() throws Exception {
        BitMatrix qr = encode("http://m.example.com/item?id=42", BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int i = 0; i < pixels.length; i++) {
            // Index i maps to column i % 240 and row i / 240; dark modules become opaque black and
            // the rest opaque white.
            pixels[i] = qr.get(i % 240, i / 240) ? 0xff000000 : 0xffffffff;
        }
        DecodeResult result = KakaDecode.codeDecodePictureWithQr(Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888));
        assertEquals(1, result.type);
        assertEquals("http://m.example.com/item?id=42", result.strCode);

        for (int i = 0; i < pixels.length; i++) {
            // A dark grey block beyond column and row 80, with no code in it, for which null is
            // expected.
            pixels[i] = (i % 240 > 80 && i / 240 > 80) ? 0xff202020 : 0xffffffff;
        }
        assertNull(KakaDecode.codeDecodePictureWithQr(Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888)));
        // A 1 by 1 matrix with no module set leaves the frame plain white, and null is expected
        // from yuvcodeDecode.
        assertNull(KakaDecode.yuvcodeDecode(frame(new BitMatrix(1), 0, 0, false), null));
    }
}
