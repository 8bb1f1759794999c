/*
 * Renders the share link of a ShareData as a QR code PNG file. execute prefers the wrapped link
 * over the plain link, encodes it with ZXing and, when a center image is set, draws it scaled to
 * 30x30 over the middle of the code before writing to imagePath. setImagePath and any
 * setCenterBitmap must come before execute. Encoding and saving failures are swallowed and
 * reported only as a false result.
 */
package com.ut.share.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.ut.share.data.ShareData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * 二维码生成
 */
public class QrCodeGenerator {
    private String imagePath;
    private int qrWidth;
    private int qrHeight;
    private ShareData mShareData;
    private Bitmap qrBitmap;
    private Bitmap centerBitmap;

    public void setCenterBitmap(Bitmap centerBitmp) {
        centerBitmap = centerBitmp;
    }

    public QrCodeGenerator(ShareData shareData, int qrWidth, int qrHeight) {
        this.mShareData = shareData;
        this.qrWidth = qrWidth;
        this.qrHeight = qrHeight;
    }

    public void setImagePath(String imgPath) {
        this.imagePath = imgPath;
    }

    /**
     * Returns false without encoding when the plain link is empty, even if a wrapped link exists.
     */
    public boolean execute() {
        if (TextUtils.isEmpty(mShareData.getLink())) {
            //分享信息不存在，无法生成二维码
            return false;
        }

        String link = mShareData.getLink();
        if (!TextUtils.isEmpty(mShareData.getWrappedLink())) {
            link = mShareData.getWrappedLink();
        }
        boolean success = generateQrCode(link, qrWidth, qrHeight, imagePath);
        return success;

    }

    private boolean generateQrCode(String contents, int width, int height, String imgPath) {
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // Low error correction and the GBK character set are requested, so non-ASCII characters in
        // the link are encoded as GBK bytes.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.CHARACTER_SET, "GBK");
        // Reset first so a failed encode in this call cannot leave a bitmap from an earlier call
        // to be saved.
        qrBitmap = null;
        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            //生成多种Barcode的写入器  
            BitMatrix bitMatrix = multiFormatWriter.encode(contents, BarcodeFormat.QR_CODE, width, height, hints);
            //生成二维码,只支持生成Qr格式二维码
            if (centerBitmap != null) {
                // The center image is always scaled to exactly 30x30 pixels, whatever the QR size.
                qrBitmap = addWatermark(toBitmap(bitMatrix), scaleBitmap(centerBitmap, 30, 30));
            } else {
                //二维码不含有中间图标
                qrBitmap = toBitmap(bitMatrix);
            }


        } catch (WriterException e) {
        }
        boolean ret = false;
        // A WriterException leaves qrBitmap null here, which gives false.
        if (qrBitmap == null) {
            ret = false;
        } else {
            /** 保存文件 **/
            try {
                // Any exception while writing, including one from a null path, gives false, while
                // qrBitmap keeps the rendered code.
                saveBitmap(qrBitmap, imgPath);
                ret = true;
            } catch (Exception e) {
            }
        }
        return ret;
    }

    private Bitmap toBitmap(BitMatrix data) {

        int width = data.getWidth();
        int height = data.getHeight();

        // Pixels are row-major: with width 200, module (x=3, y=2) goes to index 2*200+3 = 403.
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A set module is black and an unset one white, copied to R, G and B with full
                // alpha, e.g. 0xff becomes 0xffffffff (white).
                int grey = data.get(x, y) ? 0 : 0xff;
                pixels[y * width + x] = 0xff000000 | (grey * 0x00010101);
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;

    }

    private void saveBitmap(Bitmap bm, String imgPath) throws IOException {
        File f = new File(imgPath);
        // createNewFile leaves an existing file in place, and the stream opened next overwrites
        // its contents.
        f.createNewFile();
        FileOutputStream fOut;
        fOut = new FileOutputStream(f);
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);

        fOut.flush();
        fOut.close();

    }

    /**
     * Draws watermark centered on a copy of src; for a 200-pixel source and 30-pixel mark the
     * offset is 200/2 - 30/2 = 85 on each axis.
     */
    private Bitmap addWatermark(Bitmap src, Bitmap watermark) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int ww = watermark.getWidth();
        int wh = watermark.getHeight();
        Bitmap newb = null;
        newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(
                newb);// 创建一个新的画图板，先画背景bitmap，再画前景，生成叠加效果
        cv.drawBitmap(src, 0, 0, null);// 在 0，0坐标开始画入src
        cv.drawBitmap(watermark, (w / 2 - ww / 2), (h / 2 - wh / 2),
                null);// 在src的中心画入水印
        // 保存
        cv.save(Canvas.ALL_SAVE_FLAG);
        // 存储
        cv.restore();
        return newb;
    }

    /**
     * Scales each axis independently, so aspect ratio is not kept: a 120x60 source to 30x30 uses
     * factors 0.25 and 0.5, with filtering on.
     */
    private Bitmap scaleBitmap(Bitmap src, int destWidth, int destHeigth) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        // 计算缩放比例
        float scaleWidth = (float) destWidth / w;
        float scaleHeight = (float) destHeigth / h;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newBitmap = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
        return newBitmap;
    }

}
