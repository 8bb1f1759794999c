/*
 * Chooses and applies camera settings for preview, picture capture and flash.
 * initFromCameraParameters must run first: it loads screen, preview, picture and poster sizes plus
 * a picture format from the "camera" preferences, or, if any stored value is zero, measures the
 * display, picks each size by closest aspect ratio within pixel limits and saves the results. The
 * chosen values live in public fields that setDesiredCameraParameters writes to the camera and
 * that PreviewCallback reads for every frame it delivers. getLogoScanSide and the margin rate
 * supply the crop settings attached to each preview frame.
 */
package com.cyrarex.kaka.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.taobao.util.TaoLog;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.cyrarex.kaka.util.KakaLog;

import java.util.Collection;
import java.util.List;

/**
 * A class which deals with reading, parsing, and setting the camera parameters
 * which are used to configure the camera hardware.
 */
public final class CameraConfigurationManager {

    private static final String TAG = "CameraConfiguration";
    /**
     * Preview sizes are kept only between 76,800 and 1,024,000 pixels inclusive; 1920 x 1080
     * (2,073,600 pixels) is skipped.
     */
    private static final int    MIN_PREVIEW_PIXELS   = 240 * 320;
    private static final int    MAX_PREVIEW_PIXELS   = 1280 * 800;
    /**
     * Poster picture sizes must fit within 640 x 480 on both sides; an exact 640 x 480 match ends
     * the search at once.
     */
    private static final int    KAKA_POSTER_SAMPLE_WPX      = 640;
    private static final int    KAKA_POSTER_SAMPLE_HPX      = 480;
    /**
     * Upper pixel bound for the take-picture size, 384,000; its lower bound reuses
     * MIN_PREVIEW_PIXELS.
     */
    private static final int    MAX_PIC_PIXELS       = 480 * 800;

    public static final int     CAMPX_LDPI      = 240 * 320;
    public static final int     CAMPX_MDPI      = 320 * 480;
    public static final int     CAMPX_HDPI      = 480 * 800;
    public static final int     CAMPX_XHDPI     = 960 * 720;

    /**
     * Null until initFromCameraParameters assigns them, either from cached preferences or from a
     * fresh measurement.
     */
    public Point                mScreenResolution;
    public Point                mCameraResolution;
    public Point                mPosterShotResolution;
    public Point                mPictureResolution;
    /**
     * One of ImageFormat.JPEG, RGB_565 or NV21, or 0 when the camera lists none of them.
     */
    public int                  mPictureFmt;

    public interface KakaCameraShotType {
        int CAMERASHOT_POSTER     = 10010;
        int CAMERASHOT_SCAN       = 10086;
    }

    private final Context       context;

    CameraConfigurationManager(Context context){
        this.context = context;
    }

    /**
     * Reads, one time, values from the camera that are needed by the app.
     */
    void initFromCameraParameters(Camera camera){
        int screenX =0, screenY = 0, cameraX = 0, cameraY = 0, posterSizeX=0, posterSizeY=0, picX=0, picY=0, globalFmt=0;

        SharedPreferences cameraPreferences = context.getSharedPreferences("camera", Context.MODE_PRIVATE);
        screenX = cameraPreferences.getInt("screenX", 0);
        screenY = cameraPreferences.getInt("screenY", 0);
        KakaLog.logDebug("screenX:"+screenX+"-"+"screenY:"+screenY);
        cameraX = cameraPreferences.getInt("cameraX", 0);
        cameraY = cameraPreferences.getInt("cameraY", 0);
        picX = cameraPreferences.getInt("picX", 0);
        picY = cameraPreferences.getInt("picY", 0);
        posterSizeX = cameraPreferences.getInt("posterSizeX", 0);
        posterSizeY = cameraPreferences.getInt("posterSizeY", 0);
        globalFmt = cameraPreferences.getInt("format", 0);

        // A zero for any key, whether missing or stored, forces the full measurement; a device
        // that supports none of the three formats stores format 0 and so recomputes and rewrites
        // every value on each call.
        if (screenX == 0 || screenY == 0 || cameraX == 0 || cameraY == 0 || picX == 0 || picY == 0 || posterSizeX == 0 || posterSizeY == 0 || globalFmt == 0){ // we need to set things up
            Camera.Parameters parameters = camera.getParameters();
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            // Width and height are swapped so x is the longer side, e.g. a 720 x 1280 portrait
            // display becomes 1280 x 720, matching the landscape camera sizes it is compared
            // against.
            if (width < height){
                int temp = width;
                width = height;
                height = temp;
            }

            mScreenResolution = new Point(width, height);

            mCameraResolution = findBestPreviewSizeValue(parameters, mScreenResolution, false);
            // For three specific model strings the computed preview size is replaced by a fixed
            // 1280 x 720.
            if (Build.MODEL.contains("HTC") && Build.MODEL.contains("801e") && Build.MODEL.contains("One")) {
                mCameraResolution = new Point(1280, 720);
            } else if(Build.MODEL.contains("GT-N7100")){
                mCameraResolution = new Point(1280, 720);
            } else if(Build.MODEL.contains("GT-I9300")){
                mCameraResolution = new Point(1280, 720);
            }


            // The picture size and the poster size are chosen separately from the supported
            // picture sizes, under different limits.
            mPictureResolution = findBestTakePicSizeValue(parameters, mScreenResolution, false);
            mPosterShotResolution = findBestPosterPicSizeValue(parameters, mScreenResolution, false);

            mPictureFmt = getBestSupportImageFormat(parameters);

            SharedPreferences cameraPrefs = context.getSharedPreferences("camera", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = cameraPrefs.edit();
            edit.putInt("screenX", mScreenResolution.x);
            edit.putInt("screenY", mScreenResolution.y);
            edit.putInt("cameraX", mCameraResolution.x);
            edit.putInt("cameraY", mCameraResolution.y);
            edit.putInt("picX", mPictureResolution.x);
            edit.putInt("picY", mPictureResolution.y);
            edit.putInt("posterSizeX", mPosterShotResolution.x);
            edit.putInt("posterSizeY", mPosterShotResolution.y);
            edit.putInt("format", mPictureFmt);
            // commit() writes synchronously, so the next call finds all values non-zero and takes
            // the cached path.
            edit.commit();
        } else {
            // On this path neither the camera nor the display is queried; the values saved by an
            // earlier run are used as they are.
            mScreenResolution = new Point(screenX, screenY);
            mCameraResolution = new Point(cameraX, cameraY);
            mPictureResolution = new Point(picX, picY);
            mPosterShotResolution = new Point(posterSizeX, posterSizeY);
            mPictureFmt = globalFmt;
        }

        TaoLog.Logd("_p", String.format("cam params>>> scr: %1$d x %2$d, prev: %3$d x %4$d, poster: %5$d x %6$d, pic: %7$d x %8$d, fmt: %9$d", mScreenResolution.x, mScreenResolution.y, mCameraResolution.x, mCameraResolution.y, mPosterShotResolution.x, mPosterShotResolution.y, mPictureResolution.x, mPictureResolution.y, mPictureFmt));
    }

    /**
     * Returns the first of JPEG, RGB_565 and NV21 that the camera lists, in that order of
     * preference, else 0.
     */
    private int getBestSupportImageFormat(Camera.Parameters camParams) {
        List<Integer> fmtList = camParams.getSupportedPictureFormats();
        return (fmtList.contains(ImageFormat.JPEG) ? ImageFormat.JPEG : (fmtList.contains(ImageFormat.RGB_565) ? ImageFormat.RGB_565 : (fmtList.contains(ImageFormat.NV21) ? ImageFormat.NV21 : 0)));
    }

    /**
     * Requires initFromCameraParameters to have run, since it reads mCameraResolution,
     * mPosterShotResolution and mPictureFmt; every change reaches the camera only through the
     * single setParameters call at the end.
     */
    public void setDesiredCameraParameters(Camera camera){
        Camera.Parameters parameters = camera.getParameters();

        if (parameters == null){
            Log.w(TAG, "Device error: no camera parameters are available. Proceeding without configuration.");
            return;
        }


        // Auto focus is set only when listed as supported; otherwise the focus mode is left
        // unchanged.
        String focusMode = findSettableValue(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO);
        if (focusMode != null){
            parameters.setFocusMode(focusMode);
        }

        // Preview frames arrive as NV21 at mCameraResolution, the same size PreviewCallback
        // reports as width and height.
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPreviewSize(mCameraResolution.x, mCameraResolution.y);

        // The same model checks that fixed the preview size also set a zoom level here.
        if (Build.MODEL.contains("HTC") && Build.MODEL.contains("801e") && Build.MODEL.contains("One")) {
            parameters.setZoom(30);
        } else if(Build.MODEL.contains("GT-N7100")){
            parameters.setZoom(20);
            TaoLog.Logd("ly", "7100------------------------");
        } else if(Build.MODEL.contains("GT-I9300")){
            parameters.setZoom(20);
            TaoLog.Logd("ly", "9300------------------------");
        }

        parameters.setPictureFormat(mPictureFmt);
        // The capture size comes from mPosterShotResolution, not mPictureResolution; quality 90 is
        // applied only when JPEG was chosen.
        parameters.setPictureSize(mPosterShotResolution.x, mPosterShotResolution.y);
        if (mPictureFmt == ImageFormat.JPEG){
            parameters.setJpegQuality(90);
        }

        camera.setParameters(parameters);
    }

    /**
     * Switches between torch and off; a null camera is ignored, and the mode is set directly
     * without consulting the supported flash modes.
     */
    public void setLight(Camera camera, boolean flag) {
        if (camera != null) {
            Camera.Parameters localParameters = camera.getParameters();
            if (flag) {
                localParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                localParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(localParameters);
        }
    }

    private void initializeTorch(Camera.Parameters parameters){
        doSetTorch(parameters, false);
    }

    private void doSetTorch(Camera.Parameters parameters, boolean raise){
        String flashMode = null;
        if (raise){
            flashMode = findSettableValue(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_ON);
        } else {
            flashMode = findSettableValue(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_OFF);
        }

        if (flashMode != null){
            parameters.setFlashMode(flashMode);
        }
    }

    /**
     * Picks the preview size whose width-to-height ratio is closest to the screen's, among sizes
     * within the preview pixel limits. Example: a 1280 x 720 screen gives 1.778; 1280 x 720
     * (921,600 pixels) matches exactly, while 1920 x 1080 exceeds the limit and is skipped. The
     * first listed size is taken before the pixel check, so if no size fits the limits that first
     * size is returned. With portrait true the ratio uses height over width.
     */
    private Point findBestPreviewSizeValue(Camera.Parameters parameters, Point screenResolution, boolean portrait){
        Camera.Size result = null;
        float dr = Float.MAX_VALUE;
        float ratio = (float) screenResolution.x / (float) screenResolution.y;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()){
            float r;

            if (result == null){
                result = size;
            }

            int pixels = size.height * size.width;
            if (pixels < MIN_PREVIEW_PIXELS || pixels > MAX_PREVIEW_PIXELS){
                continue;
            }

            r = (float) (portrait ? size.height : size.width) / (float) (portrait ? size.width : size.height);
            // Strict less-than keeps the earlier size when two sizes tie on ratio.
            if (Math.abs(r - ratio) < dr){
                dr = Math.abs(r - ratio);
                result = size;
            }
        }

        Point bestResolution = new Point(result.width, result.height);
        return bestResolution;
    }

    /**
     * Looks for a picture size within 640 x 480: an exact 640 x 480 wins immediately, otherwise
     * the fitting size closest to the screen ratio. Here result starts null and only fitting sizes
     * are kept, so the first supported size is used as a fallback when none fit. The portrait flag
     * is not read.
     */
    private Point findBestPosterPicSizeValue(Camera.Parameters parameters, Point screenResolution, boolean portrait){
        Camera.Size result = null;
        float dr = Float.MAX_VALUE;
        float ratio = (float) screenResolution.x / (float) screenResolution.y;

        for (Camera.Size size : parameters.getSupportedPictureSizes()){
            TaoLog.Logd("_p", String.format("supported shot size: %1$d x %2$d", size.width, size.height));

            if (size.width > KAKA_POSTER_SAMPLE_WPX || size.height > KAKA_POSTER_SAMPLE_HPX){
                continue;
            }

            if (size.width == KAKA_POSTER_SAMPLE_WPX && size.height == KAKA_POSTER_SAMPLE_HPX){
                result = size;
                break;
            }

            // E.g. 640 x 360 gives 1.778, matching a 1280 x 720 screen exactly, while 320 x 240
            // gives 1.333.
            float r = (float) size.width * 1.0f / size.height;
            if (Math.abs(r - ratio) < dr){
                dr = Math.abs(r - ratio);
                result = size;
            }
        }

        if (result == null) {
            TaoLog.Logd("_p", "could not fetch suitable resolution, make the first one");
            for (Camera.Size size : parameters.getSupportedPictureSizes()) {
                result = size;
                break;
            }
        }

        Point bestResolution = new Point(result.width, result.height);
        TaoLog.Logd("_p", String.format("finally get pic shot size: %1$d x %2$d", bestResolution.x, bestResolution.y));
        return bestResolution;
    }

    /**
     * Maps the shorter side of the preview size to a square crop side for scanning: 480 x 640
     * gives 480, 720 x 1280 gives 720. Shorter sides from 320 to 359, and below 240, keep the
     * default 240, which is also returned before the preview size is set.
     */
    public int getLogoScanSide(){
        int scanSide = 240;
        if (mCameraResolution == null) {
            return scanSide;
        }

        int min = Math.min(mCameraResolution.x, mCameraResolution.y);

        if (min >= 240 && min < 320) { //D:240x320
            scanSide = 240;
        }
        if (min >= 360 && min < 480) {  //D:360x480
            scanSide = 360;
        }
        if (min >= 480 && min < 720) { //D: 480x800
            scanSide = 480;
        }
        if (min >= 720) { //D: 720X1280
            scanSide = 720;
        }
        KakaLog.logDebug("min:"+min+"---"+"scanSide:"+scanSide+"---"+"camera.x:"+mCameraResolution.x+"-"+"camera.y:"+mCameraResolution.y);
        return scanSide;
    }

    /**
     * Same closest-ratio search as findBestPreviewSizeValue, but over picture sizes capped at
     * 384,000 pixels: 800 x 480 is exactly 384,000 and is allowed, while 1280 x 720 is skipped.
     * The first listed size is the fallback when none fit.
     */
    private Point findBestTakePicSizeValue(Camera.Parameters parameters, Point screenResolution, boolean portrait){
        Camera.Size result = null;
        float dr = Float.MAX_VALUE;
        float ratio = (float) screenResolution.x / (float) screenResolution.y;


        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            float r;

            if (result == null){
                result = size;
            }

            int pixels = size.height * size.width;
            if (pixels < MIN_PREVIEW_PIXELS || pixels > MAX_PIC_PIXELS){
                continue;
            }

            r = (float) (portrait ? size.height : size.width)/ (float) (portrait ? size.width : size.height);
            if (Math.abs(r - ratio) < dr){
                dr = Math.abs(r - ratio);
                result = size;
            }
        }

        Point bestResolution = new Point(result.width, result.height);
        return bestResolution;
    }

    /**
     * Returns the first desired value, in argument order, that appears in supportedValues; null
     * when the list is null or holds none of them, which callers treat as leave unchanged.
     */
    private String findSettableValue(Collection<String> supportedValues, String... desiredValues){
        String result = null;
        if (supportedValues != null){
            for (String desiredValue : desiredValues){
                if (supportedValues.contains(desiredValue)){
                    result = desiredValue;
                    break;
                }
            }
        }

        TaoLog.Logd(TAG, "Settable value: " + result);
        return result;
    }

    /**
     * Sent with each preview frame as marginRate; stays 0 until set.
     */
    private float mLogonScanMarinRate = 0.0f;

    public float getmLogonScanMarinRate() {
        return mLogonScanMarinRate;
    }

    public void setmLogonScanMarinRate(float mLogonScanMarinRate) {
        this.mLogonScanMarinRate = mLogonScanMarinRate;
    }
}
