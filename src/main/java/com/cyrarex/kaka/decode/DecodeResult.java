package com.cyrarex.kaka.decode;

/**
 * One decoded code: its kind (type 0 product code EAN/UPC, 1 QR code, 2 other one-dimensional
 * code), its format as an index into CodeType.strTypes (subType), its text, and the box it takes
 * in the frame it was read from (x, y, width, height, in that frame's pixels).
 */
public class DecodeResult {

    /**
     * Kind 0, 1 or 2 as listed above.
     */
    public int    type;
    /**
     * -1 only for a format missing from CodeType.strTypes.
     */
    public int    subType;
    public String strCode;

    /**
     * The box fields stay 0 when the reader gave no result points.
     */
    public int    x;
    public int    y;
    public int    width;
    public int    height;

    public DecodeResult(int type, int subType, String strCode) {
        this.type = type;
        this.subType = subType;
        this.strCode = strCode;
    }
}
