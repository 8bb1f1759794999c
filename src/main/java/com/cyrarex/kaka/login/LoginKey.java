/*
 * Integer codes, one per screen or flow that can ask for an automatic login, numbered 0 to 17 with
 * no gaps or repeats, so each caller can be told apart by its code.
 */
package com.cyrarex.kaka.login;

public interface LoginKey {
    public static final int KEY_AUTOLOGIN_MAIN = 0;
    public static final int KEY_AUTOLOGIN_REBATTEACTIVIY = 1;   //返现活动登陆
    /**
     * KEY_AUTOLOGIN__WEBVIEW, with its double underscore, and KEY_AUTOLOGIN_WEBVIEW are separate
     * codes with the values 2 and 17.
     */
    public static final int KEY_AUTOLOGIN__WEBVIEW = 2;  //webview登陆
    public static final int KEY_AUTOLOGIN_CM_ACTIVITY_LIST = 3;  //返现活动列表
    public static final int KEY_AUTOLOGIN_CM_MUSEUM = 4;  //蝴蝶博物馆
    public static final int KEY_AUTOLOGIN_CM_BUTTERFLY_DETAIL = 5;  //蝴蝶博物馆详情
    public static final int KEY_AUTOLOGIN_CM_DELIVER = 6;  //交易
    public static final int KEY_AUTOLOGIN_CM_CATCHME = 7;  //莱活动列表
    public static final int KEY_AUTOLOGIN_ABOUT = 8;  //关于
    public static final int KEY_AUTOLOGIN_EXPRESS_ORDER = 9;  //快递订单
    public static final int KEY_AUTOLOGIN_PUSH = 10;//推送
    public static final int KEY_AUTOLOGIN_CM_MUSEUM_NOTIFICATION_CENTER = 11;// 蝶粉信息
    public static final int KEY_AUTOLOGIN_FLYFLYS = 12;//日常活动
    public static final int KEY_AUTOLOGIN_CM_BUSINESS_BUTTERFLY_DETAIL = 13;// 商业化蝶粉详情
    public static final int KEY_AUTOLOGIN_CHECKPRIVATE = 14;// 校验隐私
    public static final int KEY_AUTOLOGIN_CM_PERSONAL_BUTTERFLY_DETAIL = 15;// 个人版本的积分历史
    public static final int KEY_AUTOLOGIN_FEEDBACK = 16;  //sendfeedback
    public static final int KEY_AUTOLOGIN_WEBVIEW = 17;  //通用webview
}
