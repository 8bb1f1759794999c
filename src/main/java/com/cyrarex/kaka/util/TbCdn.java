package com.cyrarex.kaka.util;

/**
 * CDN picture service
 * 24x24, 30x30, 32x32, 40x40, 60x60, 64x64, 70x70, 80x80, 100x100, 110x110, 120x120, 128x128, 
 * 160x160, 170x170, 220x220, 250x250, 300x300, 310x310, 430x430, 670x670, 60x30, 80x40, 80x60, 
 * 81x65, 110x90, 620x1000
 *
 */
public class TbCdn {

    public final static String [] cdsSuffix = new String [] {"_24x24",
        "_30x30",
        "_32x32",
        "_40x40",
        "_60x60",
        "_64x64",
        "_70x70",
        "_80x80",
        "_100x100",
        "_110x110",
        "_120x120",
        "_128x128",
        "_160x160",
        "_170x170",
        "_220x220",
        "_250x250",
        "_300x300",
        "_310x310",
        "_430x430",
        "_670x670",
        "_60x30",
        "_80x40",
        "_80x60",
        "_81x65",
        "_110x90",
        "_620x1000"};

    public TbCdn() {
        
    }
    
    /**
     * @param rawUri original url
     * @param cdnOption integral start from 0, declaration of {@code cdsSuffix}
     * @return final url
     */
    public static String appendingCdnType(String rawUri, int cdnOption) {
        if (null == rawUri) {
            return null;
        }
        String sFinal = rawUri;
        // Other hosts come back unchanged.
        if (sFinal.contains("tbcdn") || sFinal.contains("taobaocdn")) {
            sFinal = String.format("%s%s%s", sFinal, cdsSuffix[cdnOption], ".jpg");
        }
        return sFinal;
    }
}
