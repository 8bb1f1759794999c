/*
 * Serializable record of one poster action: its type and content split from a "type:content"
 * string, position, timing, picture URIs and title colour.
 */
package com.cyrarex.kaka.posterscanning;

import java.io.Serializable;
import java.util.ArrayList;

public final class KakaScanningActionModel implements Serializable {
    private static final long serialVersionUID = 8535793229077575110L;

    /**
     * Codes compared against the part of the action string before the separator.
     */
    public interface  ScanningActionType {
        String Back = "back"; //$NON-NLS-1$
        String TaobaoLink = "cin"; //$NON-NLS-1$
        String VideoStream = "vid"; //$NON-NLS-1$
        String WebLink = "web"; //$NON-NLS-1$
        String Title = "tit"; //$NON-NLS-1$
        String ActionProtocolSep = ":"; //$NON-NLS-1$
    }

    public int cycle = 0;
    public long delay = 0, time = 0;
    public int titleColor = 0xFFFFFFFF;
    public int x, y;
    public String actionType, actionContent;
    public ArrayList<String> picUriList = null;
    public String actionStr = null;

    public KakaScanningActionModel() {
        // Type defaults to the back-image code until parsing sets it.
        actionType = ScanningActionType.Back;
    }
}
