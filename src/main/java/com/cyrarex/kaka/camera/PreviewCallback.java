/*
 * Hands single camera preview frames to a Handler: setHandler arms the callback with a target and
 * message code, and the next onPreviewFrame sends one message carrying the frame bytes plus the
 * size and crop settings read from CameraConfigurationManager.
 */
package com.cyrarex.kaka.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 预览画面的回调信息等等
 *
 */
final class PreviewCallback implements Camera.PreviewCallback{

    private static final String TAG = PreviewCallback.class.getSimpleName();

    private final CameraConfigurationManager configManager;
    private Handler                          previewHandler;
    private int                              mPreviewMsgWhat;

    PreviewCallback(CameraConfigurationManager configManager){
        this.configManager = configManager;
    }

    void setHandler(Handler previewHandler, int msgWhat){
        this.previewHandler = previewHandler;
        mPreviewMsgWhat = msgWhat;
    }

    /**
     * The message carries the raw frame in obj and width, height, cropSide and marginRate in its
     * data bundle, with arg2 set to 1; when no handler is armed the frame is dropped.
     */
    @Override
    synchronized public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = configManager.mCameraResolution;

        Handler thePreviewHandler = previewHandler;
        if (thePreviewHandler != null){
            // one frame per request; the handler has to be set again for the next one
            previewHandler = null;
            Message message = thePreviewHandler.obtainMessage(mPreviewMsgWhat);
            message.obj = data;
            Bundle bundle = message.getData();
            bundle.putInt("width", cameraResolution.x);
            bundle.putInt("height", cameraResolution.y);
            bundle.putInt("cropSide", configManager.getLogoScanSide());
            bundle.putFloat("marginRate", configManager.getmLogonScanMarinRate());
            message.arg2 = 1;
            message.sendToTarget();
        } else {
            Log.d("_ray", "frame idle");
        }
    }
}
