package com.cyrarex.kaka.decode;

/**
 * Code formats by DecodeResult.subType, sent as the "type" of a barcode search. Index 1 is a
 * product code of unknown format, such as one typed in by hand.
 */
public final class CodeType {

    /**
     * The position of each name is the subType value. The decoder looks formats up by name, so
     * entries must match BarcodeFormat names, and reordering shifts every subType. "PRODUCT"
     * matches no format, so the decoder never yields 1.
     */
    public static final String[] strTypes = {
        "EAN_13", "PRODUCT", "EAN_8", "UPC_A", "UPC_E",
        "QR_CODE",
        "CODE_128", "CODE_39", "CODE_93", "CODABAR", "ITF"
    };

    private CodeType() {
    }
}
