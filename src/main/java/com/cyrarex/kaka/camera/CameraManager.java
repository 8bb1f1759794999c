package com.cyrarex.kaka.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.cyrarex.kaka.camera.decoding.MsgWhat;
import com.cyrarex.kaka.posterscanning.KakaPosterScanningEngine;

import java.io.IOException;

/**
 * Drives the camera: opens and closes it, runs the preview, hands single preview frames to a
 * handler, keeps auto focus going, switches the torch and takes the poster shot.
 */
public final class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();
    /**
     * This delay runs between the end of one focus and the MSG_AUTO_FOCUS that asks for the next.
     */
    private static final long   AUTO_FOCUS_INTERVAL_MS = 1500L;

    /** CaptureFragment's poster messages, as KakaPosterScanningEngine sends them */
    private static final int    POSTER_PROCESSING = 10002;
    private static final int    POSTER_FAILED     = 10010;

    private final CameraConfigurationManager configManager;
    private final PreviewCallback            previewCallback;
    private final AutoFocusCallback          autoFocusCallback;
    private Camera                           camera;
    private boolean                          initialized;
    private boolean                          previewing;

    public CameraManager(Context context) {
        configManager = new CameraConfigurationManager(context);
        previewCallback = new PreviewCallback(configManager);
        autoFocusCallback = new AutoFocusCallback();
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Opens the camera, shows its preview on the holder and sets it up; the sizes are worked out
     * on the first opening.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        // An open camera is reused; Camera.open throws RuntimeException when the camera cannot be
        // opened.
        if (camera == null) {
            camera = Camera.open();
        }
        camera.setPreviewDisplay(holder);
        // Sizes are worked out only once per manager, even across closeDriver. Parameters are set
        // on every opening, since a reopened camera is a new instance.
        if (!initialized) {
            initialized = true;
            configManager.initFromCameraParameters(camera);
        }
        configManager.setDesiredCameraParameters(camera);
    }

    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        camera.setPreviewDisplay(holder);
    }

    public void setDisplayOrientation(int degrees) {
        camera.setDisplayOrientation(degrees);
    }

    public void closeDriver() {
        if (camera != null) {
            // Releasing also ends the preview, so previewing is reset and startPreview works after
            // a reopen.
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public void startPreview() {
        // Calling again while previewing does nothing.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * Stops the preview; a frame or focus result still asked for is not handed on.
     */
    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewCallback.setHandler(null, 0);
            autoFocusCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    public void setLight(boolean on) {
        configManager.setLight(camera, on);
    }

    public Point getCameraResolution() {
        // Null until the first openDriver.
        return configManager.mCameraResolution;
    }

    /**
     * The next preview frame goes to the handler as MSG_CAMERA_FRAME.
     */
    public void requestPreviewFrame(Handler handler) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, MsgWhat.MSG_CAMERA_FRAME);
            // The callback is one-shot, so each frame must be asked for again. The handler is set
            // before the callback is registered.
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Focuses once; 1.5 s after the focus ends the handler gets MSG_AUTO_FOCUS, so that a handler
     * which asks again keeps the focus going.
     */
    public void requestAutoFocus(Handler handler) {
        if (camera != null && previewing) {
            // The handler is set before autoFocus so the callback finds it.
            autoFocusCallback.setHandler(handler, MsgWhat.MSG_AUTO_FOCUS);
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (RuntimeException re) {
                Log.w(TAG, "auto focus failed", re);
            }
        }
    }

    /**
     * Focuses and takes the poster picture; when it is taken the handler gets msgWhat and the
     * processing message, and the picture goes to the poster search, whose result comes to the
     * same handler. A picture that cannot be taken or searched gives the failure message.
     */
    public void reqPosterShot(final Handler handler, final int msgWhat) {
        // Without a running preview, no shot is taken and the handler hears nothing.
        if (camera == null || !previewing) {
            return;
        }
        final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera shotCamera) {
                // taking a picture ends the preview
                previewing = false;
                // Order seen by the handler: msgWhat, then processing, then the search result or
                // the failure message.
                handler.sendEmptyMessage(msgWhat);
                handler.sendEmptyMessage(POSTER_PROCESSING);
                Point size = configManager.mPosterShotResolution;
                // A non-zero return counts as failure; the search results arrive later on the same
                // handler.
                if (new KakaPosterScanningEngine().requestPoster2(data, size.x, size.y, false, handler) != 0) {
                    handler.sendEmptyMessage(POSTER_FAILED);
                }
            }
        };
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera focusCamera) {
                    try {
                        // The picture is taken whether or not the focus succeeded.
                        focusCamera.takePicture(null, null, jpegCallback);
                    } catch (RuntimeException re) {
                        Log.w(TAG, "poster shot failed", re);
                        handler.sendEmptyMessage(POSTER_FAILED);
                    }
                }
            });
        } catch (RuntimeException re) {
            Log.w(TAG, "poster focus failed", re);
            handler.sendEmptyMessage(POSTER_FAILED);
        }
    }

    /**
     * The side, in pixels of a preview view of the given size, of the square that the logo scan
     * reads from each frame (CameraConfigurationManager.getLogoScanSide). The frame is shown
     * turned a quarter, so its short side runs along the view's width.
     */
    public int getLogoScanPreviewSide(int previewWidth, int previewHeight) {
        int side = configManager.getLogoScanSide();
        Point resolution = configManager.mCameraResolution;
        if (resolution == null) {
            // Before the first opening there is no resolution, so the side is returned unscaled.
            return side;
        }
        // For example, a 1920x1080 frame in a 1080x1920 view gives min(1080/1080, 1920/1920) = 1,
        // so 300 stays 300. A 1280x720 frame in the same view gives 1.5, so 300 becomes 450.
        // Fractions are truncated.
        float scale = Math.min(previewWidth / (float) Math.min(resolution.x, resolution.y),
                previewHeight / (float) Math.max(resolution.x, resolution.y));
        return (int) (side * scale);
    }

    public void setmLogonScanMarinRate(float marginRate) {
        configManager.setmLogonScanMarinRate(marginRate);
    }

    /**
     * Static, so it keeps no reference to the manager.
     */
    private static final class AutoFocusCallback implements Camera.AutoFocusCallback {

        private Handler autoFocusHandler;
        private int     autoFocusMessage;

        void setHandler(Handler handler, int msgWhat) {
            autoFocusHandler = handler;
            autoFocusMessage = msgWhat;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (autoFocusHandler != null) {
                // The message's obj is the Boolean success. The handler is then cleared, so a
                // request yields at most one message.
                autoFocusHandler.sendMessageDelayed(autoFocusHandler.obtainMessage(autoFocusMessage, success), AUTO_FOCUS_INTERVAL_MS);
                autoFocusHandler = null;
            }
        }
    }
}
