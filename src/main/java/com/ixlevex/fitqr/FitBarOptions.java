/*
 * Defines twenty-five named option groups, ids 0 to 24, ranging from Global and Decoding through
 * single symbologies such as QR and EAN13 to Debug and Reserved, and maps raw ids back to them.
 * The private constructor makes the public constants the only instances, so fromValue can hand
 * them out and callers can compare them with ==. fromValue falls back to the Unknown group, and
 * isValid treats that fallback as the only invalid answer.
 */
package com.ixlevex.fitqr;

public final class FitBarOptions {
    /**
     * Every id from 0 to 24 is used exactly once, and, unlike the option items, each has its own
     * branch in fromValue.
     */
    public static final FitBarOptions FITBAR_OPTION_UNKNOWN = new FitBarOptions(0, "Unknown");
    public static final FitBarOptions FITBAR_OPTION_GLOBAL = new FitBarOptions(1, "Global");
    public static final FitBarOptions FITBAR_OPTION_DECODING = new FitBarOptions(2, "Decoding");
    public static final FitBarOptions FITBAR_OPTION_QR = new FitBarOptions(3, "QR");
    public static final FitBarOptions FITBAR_OPTION_DM = new FitBarOptions(4, "Datamatrix");
    public static final FitBarOptions FITBAR_OPTION_PDF417 = new FitBarOptions(5, "PDF417");
    public static final FitBarOptions FITBAR_OPTION_Codabar = new FitBarOptions(6, "Codabar");
    public static final FitBarOptions FITBAR_OPTION_Code128 = new FitBarOptions(7, "Code128");
    public static final FitBarOptions FITBAR_OPTION_Code39 = new FitBarOptions(8, "Code39");
    public static final FitBarOptions FITBAR_OPTION_EAN13 = new FitBarOptions(9, "EAN13");
    public static final FitBarOptions FITBAR_OPTION_EAN8 = new FitBarOptions(10, "EAN8");
    public static final FitBarOptions FITBAR_OPTION_UPCA = new FitBarOptions(11, "UPCA");
    public static final FitBarOptions FITBAR_OPTION_UPCE = new FitBarOptions(12, "UPCE");
    public static final FitBarOptions FITBAR_OPTION_I2of5 = new FitBarOptions(13, "i2of5");
    public static final FitBarOptions FITBAR_OPTION_2of5 = new FitBarOptions(14, "2of5");
    public static final FitBarOptions FITBAR_OPTION_Code93 = new FitBarOptions(15, "Code93");
    public static final FitBarOptions FITBAR_OPTION_Databar = new FitBarOptions(16, "Databar");
    public static final FitBarOptions FITBAR_OPTION_DatabarRSS = new FitBarOptions(17, "Databar-RSS");
    public static final FitBarOptions FITBAR_OPTION_Commodity = new FitBarOptions(18, "Commodity");
    public static final FitBarOptions FITBAR_OPTION_NCommodity = new FitBarOptions(19, "NonCommodity");
    public static final FitBarOptions FITBAR_OPTION_1Ds = new FitBarOptions(20, "1Ds");
    public static final FitBarOptions FITBAR_OPTION_2Ds = new FitBarOptions(21, "2Ds");
    public static final FitBarOptions FITBAR_OPTION_Symbols = new FitBarOptions(22, "Symbols");

    /**
     * Debug and Reserved follow Symbols at 23 and 24, the highest ids; a new group needs both a
     * constant here and a branch in fromValue, or lookups of its id return UNKNOWN.
     */
    public static final FitBarOptions FITBAR_OPTION_DEBUG = new FitBarOptions(23, "Debug");
    public static final FitBarOptions FITBAR_OPTION_RESERVED = new FitBarOptions(24, "Reserved");

    /**
     * These private ints restate the ids given to the constants above, each with a description;
     * fromValue reads id() from the instances rather than these ints.
     */
    private static final int optionUnknown = 0;/* Unknown option                       */
    private static final int optionGlobal = 1;/* Common options                       */
    private static final int optionDecoding = 2;/* Decoding options                     */
    private static final int optionQR = 3;/* QR-code options                      */
    private static final int optionDM = 4;/* Datamatrix options                   */
    private static final int optionPDF417 = 5;/* PDF417-code options                  */
    private static final int optionCodabar = 6;/* Codabar options                      */
    private static final int optionCode128 = 7;/* Code128 options                      */
    private static final int optionCode39 = 8;/* Code39 options                       */
    private static final int optionEAN13 = 9;/* EAN13 options                        */
    private static final int optionEAN8 = 10;/* EAN8 options                         */
    private static final int optionUPCA = 11;/* UPCA options                         */
    private static final int optionUPCE = 12;/* UPCE options                         */
    private static final int optionI2of5 = 13;/* Interleaved 2of5 options             */
    private static final int option2of5 = 14;/* 2of5 options                         */
    private static final int optionCode93 = 15;/* Code93 options                       */
    private static final int optionDatabar = 16;/* Databar options                      */
    private static final int optionDatabarRSS = 17;/* Databar RSS options                  */
    private static final int optionCommodity = 18;/* Commodity options             */
    private static final int optionNCommodity = 19;/* non-Commodity options             */
    private static final int option1Ds = 20;/* 1D code types            */
    private static final int option2Ds = 21;/* 2D code types            */

    private static final int optionSymbols = 22;/* Symbol categories                    */

    private static final int optionDebug = 23;/* Debug options                        */
    private static final int optionReserved = 24;/* Reserved options                    */


    /**
     * _id is the value fromValue matches; _name is the display label, e.g. Datamatrix for DM and
     * Databar-RSS for DatabarRSS.
     */
    final private int _id;
    final private String _name;

    /**
     * Private, so no instances beyond the twenty-five constants can exist and identity comparison
     * against them, as in isValid, always finds the intended constant.
     */
    private FitBarOptions(int id, String name) {
        _id = id;
        _name = name;
    }

    /**
     * Package-private, so code outside the package sees only the public constants and cannot read
     * their ids.
     */
    int id() {
        return _id;
    }

    String name() {
        return _name;
    }

    /**
     * Compares the argument with each constant's id through a chain ordered mostly by name, not by
     * number; because ids are distinct the order never changes the answer. Each id from 0 to 24
     * returns its own constant, e.g. fromValue(17) gives DatabarRSS and fromValue(4) gives DM,
     * while -1, 25 or any other value falls through to UNKNOWN; result is assigned on every path,
     * so null is never returned.
     */
    static FitBarOptions fromValue(int value) {
        FitBarOptions result = null;
        if (value == FITBAR_OPTION_1Ds.id())
            result = FITBAR_OPTION_1Ds;
        else if (value == FITBAR_OPTION_2Ds.id())
            result = FITBAR_OPTION_2Ds;
        else if (value == FITBAR_OPTION_2of5.id())
            result = FITBAR_OPTION_2of5;
        else if (value == FITBAR_OPTION_Codabar.id())
            result = FITBAR_OPTION_Codabar;
        else if (value == FITBAR_OPTION_Code128.id())
            result = FITBAR_OPTION_Code128;
        else if (value == FITBAR_OPTION_Code39.id())
            result = FITBAR_OPTION_Code39;
        else if (value == FITBAR_OPTION_Commodity.id())
            result = FITBAR_OPTION_Commodity;
        else if (value == FITBAR_OPTION_DEBUG.id())
            result = FITBAR_OPTION_DEBUG;
        else if (value == FITBAR_OPTION_DECODING.id())
            result = FITBAR_OPTION_DECODING;
        else if (value == FITBAR_OPTION_DM.id())
            result = FITBAR_OPTION_DM;
        else if (value == FITBAR_OPTION_EAN13.id())
            result = FITBAR_OPTION_EAN13;
        else if (value == FITBAR_OPTION_EAN8.id())
            result = FITBAR_OPTION_EAN8;
        else if (value == FITBAR_OPTION_GLOBAL.id())
            result = FITBAR_OPTION_GLOBAL;
        else if (value == FITBAR_OPTION_I2of5.id())
            result = FITBAR_OPTION_I2of5;
        else if (value == FITBAR_OPTION_NCommodity.id())
            result = FITBAR_OPTION_NCommodity;
        else if (value == FITBAR_OPTION_PDF417.id())
            result = FITBAR_OPTION_PDF417;
        else if (value == FITBAR_OPTION_QR.id())
            result = FITBAR_OPTION_QR;
        else if (value == FITBAR_OPTION_RESERVED.id())
            result = FITBAR_OPTION_RESERVED;
        else if (value == FITBAR_OPTION_Symbols.id())
            result = FITBAR_OPTION_Symbols;
        else if (value == FITBAR_OPTION_UNKNOWN.id())
            result = FITBAR_OPTION_UNKNOWN;
        else if (value == FITBAR_OPTION_UPCA.id())
            result = FITBAR_OPTION_UPCA;
        else if (value == FITBAR_OPTION_UPCE.id())
            result = FITBAR_OPTION_UPCE;
        else if (value == FITBAR_OPTION_Code93.id())
            result = FITBAR_OPTION_Code93;
        else if (value == FITBAR_OPTION_Databar.id())
            result = FITBAR_OPTION_Databar;
        else if (value == FITBAR_OPTION_DatabarRSS.id())
            result = FITBAR_OPTION_DatabarRSS;
        else
            result = FITBAR_OPTION_UNKNOWN;
        return result;
    }

    /**
     * Valid means fromValue found a group other than UNKNOWN, so only 1 to 24 pass: isValid(3) is
     * true, while isValid(0) and isValid(25) are false because both resolve to the same UNKNOWN
     * instance.
     */
    static boolean isValid(int aOption) {
        return ((FitBarOptions.fromValue(aOption) != FITBAR_OPTION_UNKNOWN));
    }

}
