/*
 * Keeps shared static state for mapping a region found in a camera frame onto the preview surface,
 * along with a bitmap cut from that region. setCameraResolution and setSurfaceWidthHeight must
 * both run before setScreenHotSpotRect; until then it leaves the hot-spot rect null. The scale
 * ratios are computed on the first call that gets past those checks and stay cached in static
 * fields.
 */
package com.cyrarex.kaka.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class CameraUtils {

    private static Point mResolution;
    
    private static Bitmap mHotspotBitmap;
    
    private static Rect mHotSpotRect;

    private static int surfaceHeight;

    private static int surfaceWidth;

    private static float ratioh = 0;

    private static float ratiow = 0;

    public static Rect getHotSpotRect() {
        return mHotSpotRect;
    }

    /**
     * Stores the point with x and y swapped, so 1280x720 becomes 720x1280; changeCoordinateSystem
     * measures against the swapped x.
     */
    public static void setCameraResolution(Point screenResolution) {
        mResolution = new Point();
        mResolution.x = screenResolution.y;
        mResolution.y = screenResolution.x;
    }

    public static Bitmap getHotspotBitmap() {
        return mHotspotBitmap;
    }
    
    public static void setSurfaceWidthHeight(int surfaceWidth, int surfaceHeight) {
        CameraUtils.surfaceHeight = surfaceHeight;
        CameraUtils.surfaceWidth = surfaceWidth;
    }

    /**
     * 转换坐标系，把获取到的左下角坐标系转换为左上角。      
     */
    private static Rect changeCoordinateSystem(Rect position) {
        // Source top and bottom, taken from mResolution.x, become left and right, and source left
        // and right become top and bottom, turning the axes a quarter turn.
        Rect tempRect = new Rect();
        tempRect.left = mResolution.x - position.top;
        tempRect.top = position.left;
        tempRect.right = mResolution.x -position.bottom;
        tempRect.bottom = position.right;
        return tempRect;
    }

    public static void setHotSpot(YuvImage camPortraitImg, Rect position) {
        // 把热点区域压缩成 JPEG 再解码为位图
        ByteArrayOutputStream fOut = new ByteArrayOutputStream();
        // Only the area inside position is encoded, at JPEG quality 80 of 100.
        camPortraitImg.compressToJpeg(position, 80, fOut);            
        mHotspotBitmap = BitmapFactory.decodeByteArray(fOut.toByteArray(), 0, fOut.size());
    }

    public static void setScreenHotSpotRect(Rect position) {
        // Cleared first so an early return or a null position leaves null rather than the previous
        // rect.
        mHotSpotRect = null;
        if (surfaceHeight == 0 || surfaceWidth == 0 || mResolution == null) {
            return;
        }
        // The ratios are static and never reset, so later size changes keep the first values; e.g.
        // surface width 1080 over resolution x 720 gives ratiow 1.5.
        if (ratioh == 0 || ratiow == 0) {
            //防止不必要的计算, 只计算一次
            ratiow = (float)surfaceWidth / mResolution.x;
            ratioh = (float)surfaceHeight / mResolution.y; 
        }
        Paint mPaint = new Paint();
        mPaint.setColor(Color.RED);
        if (position != null) {
            Rect realPosition = changeCoordinateSystem(position);
            // Each edge is scaled by its axis ratio and truncated toward zero by the int cast.
            mHotSpotRect = new Rect(
                    (int)(realPosition.left * ratiow), 
                    (int)(realPosition.top * ratioh), 
                    (int)(realPosition.right * ratiow),
                    (int)(realPosition.bottom * ratioh));
        }
   }

}
