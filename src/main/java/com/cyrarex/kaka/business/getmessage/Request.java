package com.cyrarex.kaka.business.getmessage;

/**
 * Request of the banner messages near a place since a time; ApiProxy sends its fields as the data
 * parameters.
 */
public class Request {
    public static final String API_NAME = "mtop.etao.kaka.banner.getMessage";
    public static final String VERSION = "1.0";
    public static final boolean NEED_ECODE = false;

    /**
     * ApiProxy sends these fields as the data parameters, so renaming a field renames the
     * parameter sent.
     */
    private String time;
    private String userId;
    /**
     * The coordinates are kept as strings and sent exactly as set.
     */
    private String lat;
    private String lng;

    public void setTime(String time) {
        this.time = time;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }
}
