/*
 * Serializable carrier for a scanned card passed by intent extra, holding either raw JSON to be
 * parsed by the result activity or already filled fields.
 */
package com.cyrarex.kaka.posterscanning;

import java.io.Serializable;
import java.util.ArrayList;

public final class KakaScanningModel implements Serializable {
    private static final long serialVersionUID = -7797752944406315067L;

    public interface  ScanningType {
        final int Default = 0;
        final int MagzinePage = 1;
        final int MoviePoster = 2;
        final int TaobaoWorld = 10;
    }
    public int cardNumber;
    public String title, imgId;
    public ArrayList<KakaScanningActionModel> actionList;

    public String json;
    public boolean shouldUnzipFromJson = false;

    public KakaScanningModel() {
        shouldUnzipFromJson = false;
    }

    /**
     * Flags the model for parsing; the activity fills card number, title, image id and actions
     * from json and then clears json.
     */
    public KakaScanningModel(String json) {
        shouldUnzipFromJson = true;
        this.json = json;
    }
}
