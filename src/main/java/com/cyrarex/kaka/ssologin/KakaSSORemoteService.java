package com.cyrarex.kaka.ssologin;

/**
 * sso登录远程调用用（调用登录相关API）
 * 
 * 
 */
public class KakaSSORemoteService {

    // sso失效时间
    private static final int INVALIDATE = 1296000000;

    /**
     * 获取SSO token信息
     * 
     * @param userName 用户昵称
     * @param password 密码
     * @return SSO token信息
     */
    public static String generateSsoToken(String userName, String password) {
        // Expiry is now plus 1296000000 ms, which is 15 days. For example, at now = 1000 the token
        // is "1296001000~nick~pass".
        return new StringBuilder(String.valueOf(System.currentTimeMillis() + INVALIDATE)).append("~")
                .append(userName).append("~").append(password).toString();
    }

    /**
     * 验证SSO token，并返回用户昵称 (SSO token格式：时间~昵称~密码)
     * 
     * @param ssoToken SSO token信息
     * @param userName 用户昵称
     * @return nick 用户昵称
     */
    public static String VerifySsoToken(String ssoToken, String userName) {
        String nick = null;
        // token格式：时间~昵称~密码
        String[] ssoInfo = ssoToken.split("~");
        // split drops empty trailing parts, so an empty password or a '~' inside the name or
        // password changes the count, and the token is rejected. A non-numeric time throws
        // NumberFormatException.
        if (ssoInfo.length == 3) {
            long invalidate = Long.parseLong(ssoInfo[0]);
            // 判断是否失效
            if (invalidate > System.currentTimeMillis()) {
                // 判断与传递昵称是否相同
                if (ssoInfo[1].equals(userName)) {
                    nick = ssoInfo[1];
                }
            }
        }
        return nick;
    }
}
