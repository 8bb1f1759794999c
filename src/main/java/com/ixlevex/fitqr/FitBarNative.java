/*
 * Forwards image bytes to two native decode routines, guarded by the shared static loadLibrary
 * flag: while it is false neither native method is invoked and both pass and pass3 return -1.
 */
package com.ixlevex.fitqr;

class FitBarNative implements IFitBarDecoding {
    private static final String TAG = FitBarNative.class.getName();
    public native int FitBar_decodej(byte[] aiImageData);
    public native int decodej3(byte[] aiImageData,int iImageWidth,int iImageSize,int option,int decode,byte[] aiImageBuff);

    public int pass(byte[] aImageData) {
        int oDecode = -1;
        if (loadLibrary)
            oDecode = FitBar_decodej(aImageData);
        return oDecode;
    }

    public int pass3(byte[] aImageData,int iImageWidth,int iImageSize,int option,int decode,byte[] aiImageBuff) {
        return (loadLibrary)
            ? (decodej3(aImageData,iImageWidth, iImageSize,option,decode,aiImageBuff))
            :-1;
    }

    static boolean loadLibrary = false;
    static String statusString = null;
}
