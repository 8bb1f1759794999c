/*
 * Defines the decoder's option items as fixed constants, each an id plus a name, and maps raw ids
 * back to them. fromValue turns an int into its constant, falling back to the Unknown item, and
 * isValid builds on it so that only ids with their own branch count as valid. The nested
 * FitBarSymbolChecker holds one item with an int threshold and tests a symbol's data size against
 * it. It compares items by identity, so callers should pass the shared instances taken from the
 * fields or from fromValue.
 */
package com.ixlevex.fitqr;

public final class FitBarOptionItems {
    /**
     * Ids 0 to 44 are each used exactly once, but the declarations are not in id order, so never
     * infer an item's id from its position in this list.
     */
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_Unknown = new FitBarOptionItems(0, "Unknown");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_AddSubtypes = new FitBarOptionItems(1, "AddSubtypes");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_DelSubtypes = new FitBarOptionItems(2, "DelSubtypes");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_MaxSymbols = new FitBarOptionItems(3, "MaxSymbols");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_CacheTime = new FitBarOptionItems(4, "CacheTime");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_ScanLastTypeFirst = new FitBarOptionItems(5, "ScanLastTypeFirst");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_ScanNegative = new FitBarOptionItems(6, "ScanNegative");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_ScanRotate = new FitBarOptionItems(7, "ScanRotate");

    public static final FitBarOptionItems FITBAR_OPTION_ITEM_ScanDirections = new FitBarOptionItems(8, "ScanDirections");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_ScanFlipX = new FitBarOptionItems(9, "ScanFlipX");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_ScanFlipY = new FitBarOptionItems(10, "ScanFlipY");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_ScanTimeout = new FitBarOptionItems(11, "ScanTimeout");

    public static final FitBarOptionItems FITBAR_OPTION_ITEM_ShowMacro = new FitBarOptionItems(12, "ShowMacro");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_ShowRaw = new FitBarOptionItems(13, "ShowRaw");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_MinChars = new FitBarOptionItems(14, "MinChars");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_MaxChars = new FitBarOptionItems(15, "MaxChars");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_FixChars = new FitBarOptionItems(16, "FixChars");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_FitSymbol = new FitBarOptionItems(17, "FitSymbol");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_SecureSymbol = new FitBarOptionItems(18, "SecureSymbol");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_ColorSymbol = new FitBarOptionItems(19, "ColorSymbol");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_SymbolCharsets = new FitBarOptionItems(20, "SymbolCharsets");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_XScanLines = new FitBarOptionItems(21, "XScanLines");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_YScanLines = new FitBarOptionItems(22, "YScanLines");
    /**
     * ScanLines (37) and ScanStep (36) sit beside the per-axis line and step items 21 to 24, but
     * their ids come after Required (35).
     */
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_ScanLines = new FitBarOptionItems(37, "ScanLines");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_XScanStep = new FitBarOptionItems(23, "XScanStep");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_YScanStep = new FitBarOptionItems(24, "YScanStep");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_ScanStep = new FitBarOptionItems(36, "ScanStep");

    public static final FitBarOptionItems FITBAR_OPTION_ITEM_SymbolSchemas = new FitBarOptionItems(25, "SymbolSchemas");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_SymbolEncoding = new FitBarOptionItems(26, "SymbolEncoding");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_EnableSymbol = new FitBarOptionItems(27, "EnableSymbol");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_SecureKey = new FitBarOptionItems(28, "SecureKey");

    public static final FitBarOptionItems FITBAR_OPTION_ITEM_Log = new FitBarOptionItems(29, "Log");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_Profile = new FitBarOptionItems(30, "Profile");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_Trainning = new FitBarOptionItems(31, "Trainning");
    /**
     * The field is called Pass but its label is DecodePass, so name() does not echo the field
     * name.
     */
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_Pass = new FitBarOptionItems(32, "DecodePass");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_GridLines = new FitBarOptionItems(33, "GridLines");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_GridCrop = new FitBarOptionItems(34, "GridCrop");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_Required = new FitBarOptionItems(35, "Required");

    public static final FitBarOptionItems FITBAR_OPTION_ITEM_Decryptor = new FitBarOptionItems(38, "Decryptor");
    /**
     * FixedLens and the five Debug items below (ids 39 to 44) have no branch in fromValue, so
     * looking up any of these ids yields Unknown and isValid reports them as invalid.
     */
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_FixedLens = new FitBarOptionItems(39, "FixedLens");

    public static final FitBarOptionItems FITBAR_OPTION_ITEM_DebugCore = new FitBarOptionItems(40, "DebugCore");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_DebugDecoder = new FitBarOptionItems(41, "DebugDecoder");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_DebugMsg = new FitBarOptionItems(42, "DebugMsg");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_DebugLog = new FitBarOptionItems(43, "DebugLog");
    public static final FitBarOptionItems FITBAR_OPTION_ITEM_DebugLic = new FitBarOptionItems(44, "DebugLic");

    /**
     * These private ints repeat, with the same numbers, the ids passed to the public instances
     * above; fromValue reads id() from the instances, so changing a number here alone changes no
     * lookup.
     */
    private static final int optionItemUnknown = 0;/* Unknown option   */
    private static final int optionItemAddSubTypes = 1;/* Add subtypes     */
    private static final int optionItemDelSubTypes = 2;/* Delete subtypes  */
    private static final int optionItemMaxSymbols = 3;/* Number of symbols to find    */
    private static final int optionItemCacheTime = 4;/* Cache time    */
    private static final int optionItemScanLastTypeFirst = 5;/* Scan for the last found type first  */
    private static final int optionItemScanNegative = 6;/* Negative image scanning  */
    private static final int optionItemScanRotate = 7;/* Scanning with rotations  */

    private static final int optionItemScanDirections = 8;/* Count scan directions    */
    private static final int optionItemScanFlipX = 9;/* Flip image horizontally  */
    private static final int optionItemScanFlipY = 10;/* Flip image vertically    */
    private static final int optionItemScanTimeout = 11;/* Scan timeout    */

    private static final int optionItemShowMacro = 12;/* Extended macroses    */
    private static final int optionItemShowRaw = 13;/* Show extracted data  */
    private static final int optionItemMinChars = 14;/* Minimum length       */
    private static final int optionItemMaxChars = 15;/* Maximum length       */
    private static final int optionItemFixChars = 16;/* Exact length         */
    private static final int optionItemFitSymbol = 17;/* Check for Fit Symbol  */
    private static final int optionItemSecureSymbol = 18;/* Check for Secure Symbol  */
    private static final int optionItemColorSymbol = 19;/* Check for Color Symbol   */
    private static final int optionItemSymbolCharsets = 20;/* Allowed charsets         */

    private static final int optionItemXScanLines = 21;/* Count of horizontal scan lines   */
    private static final int optionItemYScanLines = 22;/* Count of vertical scan lines     */
    private static final int optionItemXScanStep = 23;/* Count of pixels for horizontal scan step  */
    private static final int optionItemYScanStep = 24;/* Count of pixels for vertical scan step    */

    private static final int optionItemSymbolSchemas = 25;/* Symbol schemas.                  */
    private static final int optionItemSymbolEncoding = 26;/* Symbol encoding.                 */
    private static final int optionItemEnableSymbol = 27;/* Enable symbol   */

    private static final int optionItemSecureKey = 28;/* Check for Secure Key   */

    private static final int optionItemLog = 29;/* Create logs */
    private static final int optionItemProfile = 30;/* Profile decoding */
    private static final int optionItemTrainning = 31;/* Trainning mode */
    private static final int optionItemPass = 32;/* Decode pass */
    private static final int optionItemGridLines = 33;/* Grid lines */
    private static final int optionItemGridCrop = 34;/* Grid crop */
    private static final int optionItemRequired = 35;/* Required sequence */
    private static final int optionItemScanStep = 36;/* Count of pixels for scan step    */
    private static final int optionItemScanLines = 37;/* Count of scan lines   */
    private static final int optionItemDecryptor = 38;/* Decryptor   */
    private static final int optionItemFixedLens = 39;/* Fixed symbol lens   */
    private static final int optionItemDebugCore = 40;/* Debug core */
    private static final int optionItemDebugDecoder = 41;/* Debug decoder */
    private static final int optionItemDebugMsg = 42;/* Debug messages */
    private static final int optionItemDebugLog = 43;/* Debug logs */
    private static final int optionItemDebugLic = 44;/* Debug licensing */

    /**
     * _id is the number fromValue matches against; _name is only the label returned by name().
     */
    private final int _id;
    private final String _name;

    /**
     * Package-private, unlike the FitBarOptions constructor, so other classes in the package can
     * create new items; such an item is never identical to a constant even with the same id, so
     * the == tests in FitBarSymbolChecker.check would not treat it as that constant.
     */
    FitBarOptionItems(int id, String name) {
        _id = id;
        _name = name;
    }

    int id() {
        return _id;
    }

    String name() {
        return _name;
    }

    /**
     * Walks an if-else chain comparing the argument with each constant's id, in roughly
     * alphabetical rather than numeric order, and returns the first match; since ids are distinct
     * the order only changes how many comparisons run, not the answer. Ids 0 to 38 each map to
     * their own constant, e.g. fromValue(37) returns ScanLines and fromValue(0) returns Unknown,
     * while 39 to 44, negatives and larger numbers all reach the final else and also return
     * Unknown.
     */
    static FitBarOptionItems fromValue(int optionItem) {
        // The null start value is always overwritten, because every branch of the chain assigns
        // result, so the method never returns null.
        FitBarOptionItems result = null;
        if (optionItem == FITBAR_OPTION_ITEM_AddSubtypes.id())
            result = FITBAR_OPTION_ITEM_AddSubtypes;
        else if (optionItem == FITBAR_OPTION_ITEM_CacheTime.id())
            result = FITBAR_OPTION_ITEM_CacheTime;
        else if (optionItem == FITBAR_OPTION_ITEM_ColorSymbol.id())
            result = FITBAR_OPTION_ITEM_ColorSymbol;
        else if (optionItem == FITBAR_OPTION_ITEM_DelSubtypes.id())
            result = FITBAR_OPTION_ITEM_DelSubtypes;
        else if (optionItem == FITBAR_OPTION_ITEM_EnableSymbol.id())
            result = FITBAR_OPTION_ITEM_EnableSymbol;
        else if (optionItem == FITBAR_OPTION_ITEM_FitSymbol.id())
            result = FITBAR_OPTION_ITEM_FitSymbol;
        else if (optionItem == FITBAR_OPTION_ITEM_FixChars.id())
            result = FITBAR_OPTION_ITEM_FixChars;
        else if (optionItem == FITBAR_OPTION_ITEM_Log.id())
            result = FITBAR_OPTION_ITEM_Log;
        else if (optionItem == FITBAR_OPTION_ITEM_MaxChars.id())
            result = FITBAR_OPTION_ITEM_MaxChars;
        else if (optionItem == FITBAR_OPTION_ITEM_MaxSymbols.id())
            result = FITBAR_OPTION_ITEM_MaxSymbols;
        else if (optionItem == FITBAR_OPTION_ITEM_MinChars.id())
            result = FITBAR_OPTION_ITEM_MinChars;
        else if (optionItem == FITBAR_OPTION_ITEM_Pass.id())
            result = FITBAR_OPTION_ITEM_Pass;
        else if (optionItem == FITBAR_OPTION_ITEM_Profile.id())
            result = FITBAR_OPTION_ITEM_Profile;
        else if (optionItem == FITBAR_OPTION_ITEM_ScanDirections.id())
            result = FITBAR_OPTION_ITEM_ScanDirections;
        else if (optionItem == FITBAR_OPTION_ITEM_ScanFlipX.id())
            result = FITBAR_OPTION_ITEM_ScanFlipX;
        else if (optionItem == FITBAR_OPTION_ITEM_ScanFlipY.id())
            result = FITBAR_OPTION_ITEM_ScanFlipY;
        else if (optionItem == FITBAR_OPTION_ITEM_ScanLastTypeFirst.id())
            result = FITBAR_OPTION_ITEM_ScanLastTypeFirst;
        else if (optionItem == FITBAR_OPTION_ITEM_ScanNegative.id())
            result = FITBAR_OPTION_ITEM_ScanNegative;
        else if (optionItem == FITBAR_OPTION_ITEM_ScanRotate.id())
            result = FITBAR_OPTION_ITEM_ScanRotate;
        else if (optionItem == FITBAR_OPTION_ITEM_ScanTimeout.id())
            result = FITBAR_OPTION_ITEM_ScanTimeout;
        else if (optionItem == FITBAR_OPTION_ITEM_SecureKey.id())
            result = FITBAR_OPTION_ITEM_SecureKey;
        else if (optionItem == FITBAR_OPTION_ITEM_SecureSymbol.id())
            result = FITBAR_OPTION_ITEM_SecureSymbol;
        else if (optionItem == FITBAR_OPTION_ITEM_ShowMacro.id())
            result = FITBAR_OPTION_ITEM_ShowMacro;
        else if (optionItem == FITBAR_OPTION_ITEM_ShowRaw.id())
            result = FITBAR_OPTION_ITEM_ShowRaw;
        else if (optionItem == FITBAR_OPTION_ITEM_SymbolCharsets.id())
            result = FITBAR_OPTION_ITEM_SymbolCharsets;
        else if (optionItem == FITBAR_OPTION_ITEM_SymbolEncoding.id())
            result = FITBAR_OPTION_ITEM_SymbolEncoding;
        else if (optionItem == FITBAR_OPTION_ITEM_SymbolSchemas.id())
            result = FITBAR_OPTION_ITEM_SymbolSchemas;
        else if (optionItem == FITBAR_OPTION_ITEM_Trainning.id())
            result = FITBAR_OPTION_ITEM_Trainning;
        else if (optionItem == FITBAR_OPTION_ITEM_Unknown.id())
            result = FITBAR_OPTION_ITEM_Unknown;
        else if (optionItem == FITBAR_OPTION_ITEM_XScanLines.id())
            result = FITBAR_OPTION_ITEM_XScanLines;
        else if (optionItem == FITBAR_OPTION_ITEM_XScanStep.id())
            result = FITBAR_OPTION_ITEM_XScanStep;
        else if (optionItem == FITBAR_OPTION_ITEM_YScanLines.id())
            result = FITBAR_OPTION_ITEM_YScanLines;
        else if (optionItem == FITBAR_OPTION_ITEM_YScanStep.id())
            result = FITBAR_OPTION_ITEM_YScanStep;
        else if (optionItem == FITBAR_OPTION_ITEM_ScanStep.id())
            result = FITBAR_OPTION_ITEM_ScanStep;
        else if (optionItem == FITBAR_OPTION_ITEM_ScanLines.id())
            result = FITBAR_OPTION_ITEM_ScanLines;
        else if (optionItem == FITBAR_OPTION_ITEM_GridLines.id())
            result = FITBAR_OPTION_ITEM_GridLines;
        else if (optionItem == FITBAR_OPTION_ITEM_GridCrop.id())
            result = FITBAR_OPTION_ITEM_GridCrop;
        else if (optionItem == FITBAR_OPTION_ITEM_Required.id())
            result = FITBAR_OPTION_ITEM_Required;
        else if (optionItem == FITBAR_OPTION_ITEM_Decryptor.id())
            result = FITBAR_OPTION_ITEM_Decryptor;
        else
            result = FITBAR_OPTION_ITEM_Unknown;
        return result;
    }

    /**
     * Returns false both for id 0, which maps to the real Unknown item, and for any id fromValue
     * cannot match, since both give the same Unknown instance: isValid(5) is true, while
     * isValid(0) and isValid(40) are false.
     */
    static boolean isValid(int optionItem) {
        return (fromValue(optionItem) != FITBAR_OPTION_ITEM_Unknown);
    }

    /**
     * Pairs one option item with an int limit and judges a decoded symbol against it; only the
     * three length items apply a real test.
     */
    static class FitBarSymbolChecker {
        private final FitBarOptionItems _item;
        /**
         * _ivalue is the length threshold: the exact size for FixChars, the inclusive upper bound
         * for MaxChars and the inclusive lower bound for MinChars; other items ignore it.
         */
        private int _ivalue;

        FitBarSymbolChecker(FitBarOptionItems val, int ivalue) {
            super();
            _item = val;
            _ivalue = ivalue;
        }

        /**
         * Chooses the test by identity comparison of _item with the constants, so exactly one
         * branch runs. With a limit of 10, FixChars accepts only data size 10, MaxChars accepts 10
         * but rejects 11, and MinChars accepts 10 but rejects 9. Only those three branches call
         * symbol.get_DataSize(), so a null symbol throws NullPointerException there but passes for
         * every other item.
         */
        boolean check(FitBarSymbol symbol) {
            boolean result = false;
            if (_item == FITBAR_OPTION_ITEM_FixChars) {
                result = (symbol.get_DataSize() == _ivalue);
            } else if (_item == FITBAR_OPTION_ITEM_MaxChars) {
                // !(size > limit) is the same as size <= limit, so a symbol exactly at the limit
                // passes.
                result = (!(symbol.get_DataSize() > _ivalue));
            } else if (_item == FITBAR_OPTION_ITEM_MinChars) {
                // Likewise this is size >= limit, so a symbol exactly at the minimum is accepted.
                result = (!(symbol.get_DataSize() < _ivalue));
            } else if (_item == FITBAR_OPTION_ITEM_SymbolEncoding) {
                // SymbolEncoding has its own branch but returns true like the default, so no
                // symbol is rejected on encoding here.
                result = true;
            } else
                result = true;
            // Every path assigns result, so check returns false only from a failed length test.
            return result;
        }

    }

}
