package com.taobao.android.ssologin.net;

/**
 * Supplies the server time, top token and device id used to build SSO login requests.
 */
public interface TSDKParam {
    
    /**
     * 
     * @return 内部进行了一层偏差计算的服务器时间，自少1970（秒）
     */
    public String getServiceTime();
    
    /**
     * 
     * @param username 用户输入的账号
     * @param appkey 用户认证实体里包含的appkey
     * @return
     */
    public String getTopToken(String username, String appkey);
    
    /**
     * 
     * @return 一个固化且唯一的DeviceID，用于SSO的安全性校验
     */
    public String getDeviceId();
}
