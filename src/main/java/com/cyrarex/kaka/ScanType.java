/*
 * Integer constants naming scan modes, with -1 as the default and 0 through 4 for the others.
 */
package com.cyrarex.kaka;

public interface ScanType {
	public static final int KAKA_SCANTYPE_DEFAULT = -1;
	public static final int KAKA_SCANTYPE_POSTER = 1;
	public static final int KAKA_SCANTYPE_RMB = 2;
	public static final int KAKA_SCANTYPE_OCR = 3;
	public static final int KAKA_SCANTYPE_IDLE = 4;
	public static final int Bar = 0;
}
