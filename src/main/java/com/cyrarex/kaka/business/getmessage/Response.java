/*
 * Holds the Data payload of a get-message reply and returns it through the BaseOutDo getData
 * override, typed as Object.
 */
package com.cyrarex.kaka.business.getmessage;

import android.taobao.apirequest.BaseOutDo;

import java.io.Serializable;

public class Response extends BaseOutDo implements Serializable {
    private static final long serialVersionUID = -4237032423753786092L;
    private Data             data;

    @Override
    public Object getData() {
        return this.data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
