/*
 * Runs frame decoding on its own looper thread. A decode request carries a raw camera frame. The
 * handler either decodes a code from the frame as an NV21 image, or runs the logo recognizer on a
 * square crop of it. It then replies to the sync handler given at construction with a success or
 * failure message. MSG_QUIT clears the running flag, so later messages are ignored, and it stops
 * the looper.
 */
package com.cyrarex.kaka.camera.decoding;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kaka.decode.KakaDecode;
import com.cyrarex.kaka.decode.KakaScanEngine;

final class DecodeHandler extends Handler {

    private static final String TAG = DecodeHandler.class.getSimpleName();
    private boolean                      running = true;
    private Handler                      mSyncHandler;

    DecodeHandler(Handler syncHandler) {
        mSyncHandler = syncHandler;
    }

    @Override
    public void handleMessage(Message message) {
        // After MSG_QUIT, running stays false, so requests still queued before the looper exits
        // are dropped instead of decoded.
        if (!running) {
            return;
        }
        switch (message.what) {
        case MsgWhat.MSG_DECODE_REQUEST:
            // The sizes come from the Bundle that SyncHandler fills when it forwards a frame; a
            // missing key reads as 0.
            int width1 = message.getData().getInt("width");
            int height1 = message.getData().getInt("height");
            decode((byte[]) message.obj, width1, height1, message.arg2);
            break;
        case MsgWhat.MSG_DECODE_REQUEST_TRADEMARK:
            int width2 = message.getData().getInt("width");
            int height2 = message.getData().getInt("height");
            int cropSide = message.getData().getInt("cropSide");
            float logoScanMargin = message.getData().getFloat("marginRate");
            scanTradeMark((byte[]) message.obj, width2, height2, cropSide, logoScanMargin);
            break;
        case MsgWhat.MSG_QUIT:
            running = false;
            // handleMessage runs on this handler's own thread, so myLooper() is the decode
            // thread's looper and this ends that thread's loop.
            Looper.myLooper().quit();
            break;
        }
    }

    private void scanTradeMark(byte[] RGB, int sWidth, int sHeight, int cropSide, float logoScanMargin) {
        // The crop only has to fit one dimension: a 640x480 frame with cropSide 500 passes because
        // 500 <= 640, giving y = (480-500)/2 = -10.
        if (null != RGB && (cropSide <= sWidth || cropSide <= sHeight)) {

            // Centres the crop square: a 640x480 frame with cropSide 400 gives x = 120 and y = 40.
            int x = (sWidth - cropSide) / 2;
            int y = (sHeight - cropSide) / 2;

            // A positive margin rate replaces the centred x with a fraction of the width, e.g. 0.1
            // * 640 = 64; y stays centred.
            if (logoScanMargin > 0) {
                float f = logoScanMargin * sWidth;
                x = (int) f;
            }

            int scanValue = KakaScanEngine.LogoRec(RGB, sWidth, sHeight, x, y, cropSide, cropSide);
            // 100 means the logo was recognized
            if (100 == scanValue) {
                Message msg = mSyncHandler.obtainMessage(MsgWhat.MSG_DECODE_SUCCESS);
                // arg1 tags the success as a logo match; SyncHandler in trademark mode only
                // accepts a success carrying this tag.
                msg.arg1 = MsgWhat.MSG_DECODE_REQUEST_TRADEMARK;
                msg.sendToTarget();
            } else {
                Message msg = mSyncHandler.obtainMessage(MsgWhat.MSG_DECODE_FAILD);
                msg.sendToTarget();
            }

        } else {
            Message msg = mSyncHandler.obtainMessage(MsgWhat.MSG_DECODE_FAILD);
            msg.sendToTarget();
        }
    }

    /**
     * arg2 is copied unchanged into every reply so the sender can match the reply to its request.
     */
    private void decode(byte[] data, int width, int height, int arg2) {
        if (data == null) {
            Message msg = mSyncHandler.obtainMessage(MsgWhat.MSG_DECODE_FAILD);
            msg.arg2 = arg2;
            mSyncHandler.sendMessage(msg);
            return;
        }

        YuvImage yuv_image = new YuvImage(data, ImageFormat.NV21, width, height, null);
        // A null result means nothing was found in the frame and is reported as a failure.
        DecodeResult result = KakaDecode.yuvcodeDecode(yuv_image, null);

        if (result != null) {
            Message msg = mSyncHandler.obtainMessage(MsgWhat.MSG_DECODE_SUCCESS, result);
            msg.arg2 = arg2;
            mSyncHandler.sendMessage(msg);
        } else {
            Message msg = mSyncHandler.obtainMessage(MsgWhat.MSG_DECODE_FAILD);
            msg.arg2 = arg2;
            mSyncHandler.sendMessage(msg);
        }
    }

}
