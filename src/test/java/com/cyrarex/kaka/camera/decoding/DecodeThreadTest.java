/*
 * Checks that DecodeThread decodes NV21 frames on its own thread and answers each request on the
 * handler it was built with, keeping arg2 so a reply can be matched to its request. A uniform
 * frame is sent first and must fail, then the same frame with an EAN-13 drawn into its luminance
 * plane, which must decode to the encoded digits. Replies are gathered on a separate HandlerThread
 * into a queue and read in arrival order, and a quit message ends the decode thread.
 */
package com.cyrarex.kaka.camera.decoding;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cyrarex.kaka.decode.DecodeResult;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecodeThreadTest {

    /**
     * The frame travels as obj, its size as the width and height extras, and arg2 as a tag the
     * reply must carry back.
     */
    private static void send(Handler decodeHandler, byte[] nv21, int arg2) {
        Message request = decodeHandler.obtainMessage(MsgWhat.MSG_DECODE_REQUEST, nv21);
        request.getData().putInt("width", 320);
        request.getData().putInt("height", 240);
        request.arg2 = arg2;
        request.sendToTarget();
    }

    @Test
    public void framesSentToTheDecodeThreadComeBackToTheSyncHandler() throws Exception {
        HandlerThread sync = new HandlerThread("sync");
        sync.start();
        final BlockingQueue<Message> replies = new LinkedBlockingQueue<Message>();
        Handler syncHandler = new Handler(sync.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the original Message is recycled once handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        };
        DecodeThread decodeThread = new DecodeThread(syncHandler);
        decodeThread.start();

        // 320 × 240 luma bytes plus half as many again for chroma, 115,200 bytes, all light
        // (0xf0).
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        Arrays.fill(nv21, (byte) 0xf0);
        // Sent as a copy, so drawing the barcode below cannot alter the frame already queued.
        send(decodeThread.getHandler(), nv21.clone(), 3);
        BitMatrix ean = new MultiFormatWriter().encode("6901234567892", BarcodeFormat.EAN_13, 240, 60);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 240; x++) {
                if (ean.get(x, y)) {
                    // Dark bars go into luma rows of 320 bytes, centred: (320 − 240) / 2 = 40 and
                    // (240 − 60) / 2 = 90.
                    nv21[(90 + y) * 320 + 40 + x] = 0x10;
                }
            }
        }
        send(decodeThread.getHandler(), nv21, 7);

        // Waits up to 10 s per reply; replies arrive in request order, so the uniform frame's
        // answer comes first.
        Message failed = replies.poll(10, TimeUnit.SECONDS);
        assertEquals(MsgWhat.MSG_DECODE_FAILD, failed.what);
        assertEquals(3, failed.arg2);
        Message success = replies.poll(10, TimeUnit.SECONDS);
        assertEquals(MsgWhat.MSG_DECODE_SUCCESS, success.what);
        assertEquals(7, success.arg2);
        assertEquals("6901234567892", ((DecodeResult) success.obj).strCode);

        // The quit message stops the decode thread's loop; join then waits up to 5 s before the
        // sync thread is ended.
        decodeThread.getHandler().sendEmptyMessage(MsgWhat.MSG_QUIT);
        decodeThread.join(5000);
        sync.quit();
    }
}
