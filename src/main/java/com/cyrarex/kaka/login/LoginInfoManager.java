/*
 * Stores login data for up to three users, each in a preferences file named after the user's nick,
 * plus a shared comma-separated list of nicks with the most recent first. Saving a user first
 * moves the nick to the front of that list and clears the files of nicks pushed past the third
 * slot, then writes the fields. The sid, top session, ecode and user id are DESede-encrypted with
 * key bytes taken from the device IMSI and then Base64-encoded, and getUserInfo reverses this. The
 * single-field getters and isAutoLogin all call getUserInfo, so each call rereads and decrypts the
 * whole file.
 */
package com.cyrarex.kaka.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.taobao.util.Base64;
import android.taobao.util.DESede;
import android.taobao.util.PhoneInfo;

import com.cyrarex.kaka.KakaApplication;

import java.io.UnsupportedEncodingException;

public class LoginInfoManager {
	public static final String USER_NICK_LIST = "userNickList";
	public static final String SID = "sid";
	public static final String TOPSESSION = "topSession";
	public static final String AUTO_LOGIN_STR = "auto_login";
	public static final String ECODE = "ecode";
	public static final String NICK = "nick";
	public static final String USERNAME = "username";
	public static final String USERID = "userId";
	public static final String AUTO_CHECK = "auto_check";
	public static final String AUTO_CHECK_UNCHECKED = "uncheck";
	public static final String AUTO_CHECK_CHECKED = "check";
	public static final int MAX_USERINFO_NUM = 3;

	/**
	 * Any exception during encryption is caught and printed before commit runs, so none of that
	 * user's fields are written, though the nick list has already been updated.
	 */
	public static void saveUserInfo(LoginInfo logininfo) {
		if (logininfo != null) {
			saveUserNick(logininfo.nick);
			Context c = KakaApplication.getContext();
			SharedPreferences mPref = c.getSharedPreferences(logininfo.nick, Context.MODE_PRIVATE);
			String sid =logininfo.sid;
			String topsessio =logininfo.topsession;
			String auto =logininfo.token;
			String ecode =logininfo.ecode;
			String userId = logininfo.userid;
			String nick = logininfo.nick;
			try {
				if(sid!= null){
					// ISO-8859-1 maps each char to one byte and back, so the Base64 text
					// round-trips exactly through getUserInfo.
					byte[] out = DESede.encryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(), sid.getBytes("ISO-8859-1"));
					sid =new String(Base64.encodeBase64(out)  ,"ISO-8859-1");
				}
				if(topsessio!= null){
					byte[] out2 = DESede.encryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(), topsessio.getBytes("ISO-8859-1"));
					topsessio =  new String(Base64.encodeBase64(out2) ,"ISO-8859-1");
				}
				if(ecode!= null){
					byte[] out3 = DESede.encryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(), ecode.getBytes("ISO-8859-1"));
					ecode = new String(Base64.encodeBase64(out3) ,"ISO-8859-1");
				}
				if(userId!= null){
					byte[] out4 = DESede.encryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(), userId.getBytes("ISO-8859-1"));
					userId = new String(Base64.encodeBase64(out4) ,"ISO-8859-1");
				}
				
				SharedPreferences.Editor edit = mPref.edit();
				edit.putString(SID, sid);
				edit.putString(TOPSESSION, topsessio);
				// The token is stored as plain text, unlike the four encrypted fields.
				edit.putString(AUTO_LOGIN_STR, auto);
				edit.putString(ECODE, ecode);
				edit.putString(SID, sid);
				edit.putString(NICK, nick);
				// The nick is written under both the NICK and USERNAME keys.
				edit.putString(USERNAME, nick);
				edit.putString(USERID, userId);
				edit.putString(AUTO_CHECK, logininfo.auto_check);

				edit.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The current user is the first entry, because saveUserNick always puts the latest nick at the
	 * front.
	 */
	public static String getNowUserNick() {
		String[] nickList = getAllUserNickList();
		if(nickList != null && nickList.length >0 ){
			return nickList[0];
		}
		return null;
	}
	
	/**
	 * Returns null when no nick has been saved yet; the trailing comma written by merge yields no
	 * empty entry, because split drops trailing empty strings.
	 */
	public static String[] getAllUserNickList() {
		SharedPreferences mPref = KakaApplication.getContext().getSharedPreferences(USER_NICK_LIST, Context.MODE_PRIVATE);
		String nickList = mPref.getString(USER_NICK_LIST, null);
		if(nickList != null)
			return nickList.split(",");
		return null;
	}

	/**
	 * A nick that was never saved yields a LoginInfo with all fields null rather than null itself.
	 * Null is returned only on an encoding failure; other exceptions from decoding or decryption
	 * propagate to the caller.
	 */
	public static LoginInfo getUserInfo(String nick) {
		SharedPreferences mPref = KakaApplication.getContext().getSharedPreferences(nick, Context.MODE_PRIVATE);
		LoginInfo logininfo = new LoginInfo();
		String sid = mPref.getString(SID, null);
		String topsessio = mPref.getString(TOPSESSION, null);
		String ecode = mPref.getString(ECODE, null);
		String userId = mPref.getString(USERID, null);
		logininfo.token = mPref.getString(AUTO_LOGIN_STR, null);
		logininfo.nick = mPref.getString(NICK, null);
		logininfo.auto_check = mPref.getString(AUTO_CHECK, null);
		try {
			if (sid != null) {
				byte[] out = DESede.decryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(),
						Base64.decodeBase64(sid.getBytes("ISO-8859-1")));
				logininfo.sid = new String(out, "ISO-8859-1");
			}
			if (topsessio != null) {
				byte[] out1 = DESede.decryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(),
						Base64.decodeBase64(topsessio.getBytes("ISO-8859-1")));
				logininfo.topsession = new String(out1, "ISO-8859-1");
			}
			if (ecode != null) {
				byte[] out2 = DESede.decryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(),
						Base64.decodeBase64(ecode.getBytes("ISO-8859-1")));
				logininfo.ecode = new String(out2, "ISO-8859-1");
			}
			if (userId != null) {
				byte[] out3 = DESede.decryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(),
						Base64.decodeBase64(userId.getBytes("ISO-8859-1")));
				logininfo.userid = new String(out3, "ISO-8859-1");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			logininfo = null;
		}

		return logininfo;
	}

	/**
	 * Example: with "a,b,c," stored and new nick "d", q becomes "a,b,c,," and then "d,a,b,c,,",
	 * which splits into four entries. The file for "c" is cleared, the list is cut to three, and
	 * "d,a,b," is saved. Saving "b" instead removes "b," and gives "b,a,c,".
	 */
	private static void saveUserNick(String nick) {
		SharedPreferences mPref = KakaApplication.getContext().getSharedPreferences(USER_NICK_LIST,
				Context.MODE_PRIVATE);

		String q = mPref.getString(USER_NICK_LIST, "");
		if (q.lastIndexOf(",") != q.length()) {
			q = q + ",";
		}
		if (q != null && q.indexOf(nick) >= 0) {
			q = q.replace(nick + ",", "");
		}
		q = nick + "," + q;
		String[] userNickList = q.split(",");
		// Entries past the third lose their whole per-nick file before the list itself is trimmed.
		if (userNickList.length > 3) {
			for (int i = 3; i < userNickList.length; i++) {
				removeLoginInfo(userNickList[i]);
			}
		}
		userNickList = getSaveList(userNickList);

		SharedPreferences.Editor edit = mPref.edit();
		edit.putString(USER_NICK_LIST, merge(userNickList, ","));
		edit.commit();
	}

	public static String getTopSession(String userNick) {
		LoginInfo loginUser = getUserInfo(userNick);
		if (loginUser != null) {
			return loginUser.topsession;
		}
		return null;

	}

	public static void removeLoginInfo(String nick) {
		Context c = KakaApplication.getContext();
		SharedPreferences mPref = c.getSharedPreferences(nick, Context.MODE_PRIVATE);
		if (mPref != null) {
			SharedPreferences.Editor editor = mPref.edit();
			editor.clear();
			editor.commit();
		}
	}

	/**
	 * Keeps the first MAX_USERINFO_NUM entries and returns the same array when it is already short
	 * enough.
	 */
	private static String[] getSaveList(String[] userNickList) {
		String[] result = userNickList;
		if(userNickList.length >MAX_USERINFO_NUM){
			result = new String[MAX_USERINFO_NUM];
			for(int i =0;i<MAX_USERINFO_NUM;i++){
				result[i] = userNickList[i]; 
			}
		}
		
		return result;
		
		
	}

	/**
	 * Every element, the last one included, is followed by the separator.
	 */
	private static String merge(String[] l,String reg) {
		if (l == null) {
			return "";
		}
		String result = "";
		for (String str : l) {
			result += str + reg ;
		}
		return result;
	}


	public static String getAutoLoginToken(String nick) {
		LoginInfo l = getUserInfo(nick);
		if (l != null)
			return l.token;
		return null;
	}

	public static String getEcode(String nick) {
		LoginInfo l = getUserInfo(nick);
		if (l != null)
			return l.ecode;
		return null;

	}

	public static String getSid(String nick) {
		LoginInfo l = getUserInfo(nick);
		if (l != null)
			return l.sid;
		return null;

	}
	public static String getUserId(String nick) {
		LoginInfo l = getUserInfo(nick);
		if (l != null)
			return l.userid;
		return null;

	}

	/**
	 * Returns true when getUserInfo returns null. Otherwise only a stored "check" value counts, so
	 * a nick that was never saved gives false.
	 */
	public static boolean isAutoLogin(String nik) {
		LoginInfo info = getUserInfo(nik);
		if (info == null || AUTO_CHECK_CHECKED.equals(info.auto_check)){
			return true;
		}else{
			return false;
		}
	}
}
