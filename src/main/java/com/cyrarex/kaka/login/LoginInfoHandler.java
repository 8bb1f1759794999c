/*
 * Keeps one set of login fields in a private preferences file, read and written through a
 * LoginInfo object. The constructor opens the file and one editor, and every later write and clear
 * reuses that editor. Updates merge into what is already stored, reads fill a fresh object, and
 * cleaning wipes the file.
 */
package com.cyrarex.kaka.login;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginInfoHandler {
	/* Local cache of auto login info **/
	private static final String LOGIN_PREF_FILE_NAME  = "LOGIN_PREF_FILE";
	private static final String sid_Key = "sid";
	private static final String token_Key = "token";
	private static final String topsession_Key = "topsession";
	private static final String nick_Key = "nic";
	private static final String userid_Key = "userid";
	private static final String time_Key = "time";
	private static final String ecode_Key = "ecode";
	
	
	private SharedPreferences loginPref;
	private SharedPreferences.Editor loginPrefEditor;

	private Context mContext;
	
	public LoginInfoHandler(Context context) {
		mContext = context;
		// Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
		loginPref = mContext.getSharedPreferences(LOGIN_PREF_FILE_NAME, 0);
		loginPrefEditor = loginPref.edit();
	}
	
	/**
	 * Only non-null fields are written, so a partial LoginInfo leaves the other stored values in
	 * place; a null argument writes nothing.
	 */
	public void updateLocalLoginInfo(LoginInfo loginInfo) {
		if(loginInfo != null) {
			if(loginInfo.sid != null) {
				loginPrefEditor.putString(sid_Key, loginInfo.sid);
			}
			if(loginInfo.token != null) {
				loginPrefEditor.putString(token_Key, loginInfo.token);
			}
			if(loginInfo.time != null) {
				loginPrefEditor.putString(time_Key, loginInfo.time);
			}
			if(loginInfo.topsession != null) {
				loginPrefEditor.putString(topsession_Key, loginInfo.topsession);
			}
			if(loginInfo.nick != null) {
				loginPrefEditor.putString(nick_Key, loginInfo.nick);
			}
			if(loginInfo.userid != null) {
				loginPrefEditor.putString(userid_Key, loginInfo.userid);
			}
			if(loginInfo.ecode != null) {
				loginPrefEditor.putString(ecode_Key, loginInfo.ecode);
			}
			loginPrefEditor.commit();
		}
	}
	
	/**
	 * Never returns null; any key not yet stored comes back as a null field.
	 */
	public LoginInfo getLocalLoginInfo() {
		LoginInfo loginInfo = new LoginInfo();
		loginInfo.sid = loginPref.getString(sid_Key, null);
		loginInfo.token = loginPref.getString(token_Key, null);
		loginInfo.topsession = loginPref.getString(topsession_Key, null);
		loginInfo.nick = loginPref.getString(nick_Key, null);
		loginInfo.userid = loginPref.getString(userid_Key, null);
		loginInfo.time = loginPref.getString(time_Key, null);
		loginInfo.ecode = loginPref.getString(ecode_Key, null);
		return loginInfo;
	}
	
	public void cleanLocalLoginInfo(){
		// Clearing drops every key in the file, not only the seven named above.
		loginPrefEditor.clear();
		loginPrefEditor.commit();
	}
}
