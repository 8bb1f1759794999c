/*
 * Defines a closed set of nine image-source constants, each pairing a numeric id with a display
 * name; the private constructor means these are the only instances, so they can be compared by
 * identity.
 */
package com.ixlevex.fitqr;

public final class FitBarImageSources {
    public static final FitBarImageSources IMAGE_SOURCE_UNKNOWN = new FitBarImageSources(0, "Unknown");
    public static final FitBarImageSources IMAGE_SOURCE_LIVE = new FitBarImageSources(1, "Live");
    public static final FitBarImageSources IMAGE_SOURCE_CAPTURE = new FitBarImageSources(2, "Snapshot");
    public static final FitBarImageSources IMAGE_SOURCE_SCANNER = new FitBarImageSources(3, "Scanner");
    /**
     * Ids do not follow declaration order: System takes 8 while Logic through Mobile Camera take 4
     * to 7, so look sources up by sid() rather than by position.
     */
    public static final FitBarImageSources IMAGE_SOURCE_SYSTEM = new FitBarImageSources(8, "System");
    public static final FitBarImageSources IMAGE_SOURCE_LOGIC = new FitBarImageSources(4, "Logic");
    public static final FitBarImageSources IMAGE_SOURCE_FAX = new FitBarImageSources(5, "FAX");
    public static final FitBarImageSources IMAGE_SOURCE_DC = new FitBarImageSources(6, "Digital Camera");
    public static final FitBarImageSources IMAGE_SOURCE_PHONE = new FitBarImageSources(7, "Mobile Camera");

    int sid() {
        return _sid;
    }

    final public String name() {
        return _name;
    }

    private final int _sid;
    private final String _name;

    private FitBarImageSources(int sid, String name) {
        _sid = sid;
        _name = name;
    }

    public int process(FitBarImage aImage) {
        int res = 0;
        return res;
    }

}
