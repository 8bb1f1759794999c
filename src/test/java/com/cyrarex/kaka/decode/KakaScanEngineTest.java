/*
 * Tests two parts of KakaScanEngine. getFeature should turn an ARGB picture into a 96 by 96 grey
 * thumbnail. LogoRec should recognise a logo in an NV21 frame once the logo data has been unpacked
 * and loaded. frameWithTriangle draws the triangle either as the camera sees it on an upright
 * phone or unturned, and only the first is expected to match.
 */
package com.cyrarex.kaka.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KakaScanEngineTest {

    @Test
    public void posterFeatureIsTheGreyThumbnail() {
        int[] pixels = new int[640 * 480];
        for (int i = 0; i < pixels.length; i++) {
            // Left half black and right half white, so column 47 of the 96-wide thumbnail is still
            // black and column 48 is already white.
            pixels[i] = i % 640 < 320 ? 0xff000000 : 0xffffffff;
        }
        byte[] feature = new byte[9216];
        // 9216 is 96 * 96, the thumbnail size that getFeature is expected to return.
        assertEquals(9216, KakaScanEngine.getFeature(pixels, 640, 480, feature));
        assertEquals(0, feature[95 * 96 + 47]);
        // & 0xff reads the byte unsigned, since 255 stored in a byte reads as -1.
        assertEquals(255, feature[95 * 96 + 48] & 0xff);
    }

    /** An NV21 frame with the placeholder triangle logo in the square (200, 120, 240, 240). */
    private static byte[] frameWithTriangle(boolean asTheUprightCameraSeesIt) {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 0xf0);
        for (int fy = 0; fy < 240; fy++) {
            for (int fx = 0; fx < 240; fx++) {
                // the shown picture is the frame turned a quarter clockwise
                float x = (asTheUprightCameraSeesIt ? 239 - fy : fx) / 7.5f;
                float y = (asTheUprightCameraSeesIt ? fx : fy) / 7.5f;
                // The apex is at (16, 4), and the half-width grows as (y - 4) / 2. At y = 28 the
                // base spans x 4..28.
                if (y >= 4 && y <= 28 && Math.abs(x - 16) <= (y - 4) / 2) {
                    // Shifts the square to (200, 120) in the 640-wide frame; luma 0x20 marks the
                    // logo.
                    nv21[(120 + fy) * 640 + 200 + fx] = 0x20;
                }
            }
        }
        return nv21;
    }

    @Test
    public void logoScanMatchesTheUnpackedLogosAsTheCameraSeesThem() {
        Application app = RuntimeEnvironment.getApplication();
        // The data is unpacked first, then loaded from the ardata folder in the app's data
        // directory; mIsEngineLoaded confirms the load.
        KakaScanEngine.unZipSource(app);
        KakaScanEngine.initLogo(app.getApplicationInfo().dataDir + "/ardata/");
        assertTrue(KakaScanEngine.mIsEngineLoaded);

        // 100 is expected for the triangle turned the way the camera sees it in the square (200,
        // 120, 240, 240), and 0 for the same triangle unturned.
        assertEquals(100, KakaScanEngine.LogoRec(frameWithTriangle(true), 640, 480, 200, 120, 240, 240));
        assertEquals(0, KakaScanEngine.LogoRec(frameWithTriangle(false), 640, 480, 200, 120, 240, 240));
    }
}
