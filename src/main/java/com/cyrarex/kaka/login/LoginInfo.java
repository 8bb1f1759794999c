/*
 * Result holder filled by the login parser: a present sid means success; otherwise errCode,
 * errinfo and the check-code fields describe the failure. The activity sets username.
 */
package com.cyrarex.kaka.login;

/**
 * <p>
 * Desc: 登录结果数据结构
 * </p>
 * 
 */
public class LoginInfo {

	public String sid = null;
	public String token = null;
	public String time = null;
	public String topsession = null;
	public String errinfo = null;
	public String nick = null;
	public String ecode = null;
	public String username = null;
	public String userid = null;
	public String errCode = null;
	public String checkCodeId = null;
	public String checkCodeUrl = null;
	public String auto_check = "";
	public String ssotoken = null;

}
