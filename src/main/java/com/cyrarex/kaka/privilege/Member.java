/*
 * Keeps the user's membership card data in one shared instance. The card number is kept in the
 * "memberinfo" preferences, Triple-DES-encrypted with the device IMSI bytes as key and then
 * Base64-encoded; name, rank and score are kept only in fields. syncMemSearch looks the member up
 * through KakaApiProcesser. When the reply has no card number, it registers the member with
 * syncMemberAdd and searches once more.
 */
package com.cyrarex.kaka.privilege;

import android.content.Context;
import android.content.SharedPreferences;
import android.taobao.apirequest.ApiResult;
import android.taobao.util.Base64;
import android.taobao.util.DESede;
import android.taobao.util.PhoneInfo;

import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.KakaApiResponse;

import java.util.List;

public class Member {
	public interface WsgWhat {
		public static final int MemberSearchFailed = 0;
		public static final int MemberSearchSuccess = 1;
	}

	private static Member member;

	/**
	 * Mode 0 opens the preferences in private mode.
	 */
	protected Member(Context context) {
		storage = context.getSharedPreferences(MemberInfo, 0);
	}

	/**
	 * Only the first call builds the instance, and later arguments are ignored. Taking the
	 * application context keeps the singleton from holding an activity, and a null argument falls
	 * back to KakaApplication's context.
	 */
	public static synchronized Member getInstance(Context con) {
		if (member == null) {
			if (con == null) {
				member = new Member(KakaApplication.getContext());
			} else {
				member = new Member(con.getApplicationContext());
			}
		}
		return member;
	}

	public boolean bSysnc = false;
	// 会员编号
	private String cardNo;
	// 会员名称
	public String cardName;
	// 等级
	public String rank;
	// 用户积分
	public String score;
	// 管家用户帐户名
	public String account;
	// 过期
	public String status;
	// 状态描述
	public String description;
	// 邀请好友数量
	public String inviteCount;
	// 数据来源
	public String source;

	// 特权
	public List<MemberPrivilege> privilegeList;
	
	private Context context;
	
	private SharedPreferences storage;
	public static final String MemberInfo = "memberinfo";
	
	/**
	 * Reverses setCardNo: it Base64-decodes the stored text, decrypts it with the IMSI bytes and
	 * reads the bytes as ISO-8859-1. It returns null when nothing is stored or when any step
	 * throws.
	 */
	public String getCardNo() {
		String ret = null;
		try {
			if(storage == null)
				storage = context.getSharedPreferences(MemberInfo, 0);
			String temp = storage.getString("cardNo", null);
			if(temp != null)
			{
				byte[] data = DESede.decryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(), Base64.decodeBase64(temp.getBytes("ISO-8859-1")));

				ret = new String(data, "ISO-8859-1");
			}
		} catch (Exception e) {

		}
		return ret;
	}
	
	/**
	 * ISO-8859-1 keeps one byte per character, so the round trip through getCardNo gives back the
	 * same Latin-1 text. A null number is stored as null, so getCardNo then returns null.
	 */
	public void setCardNo(String cardNo) {
		String temp = cardNo;
		try {
			if(cardNo != null)
			{
				byte[] data = DESede.encryptMode(PhoneInfo.getImsi(KakaApplication.getContext()).getBytes(), cardNo.getBytes("ISO-8859-1"));

				temp  = new String(Base64.encodeBase64(data), "ISO-8859-1");
			}
		} catch (Exception e) {

		}
		
		SharedPreferences.Editor editor = storage
				.edit();
		editor.putString("cardNo", temp);
		editor.commit();
	}

	
	// 同步开放会员查询接口
	public boolean syncMemSearch(String memberId) {
		// Returns true only for a successful reply that carries cardNo. In that case the number is
		// saved and cardName, rank and score are overwritten; in every other case the fields stay
		// as they were.
		ApiResult result = null;
		try {
			result = KakaApiProcesser.getInstance().syncMemberSearch(memberId);

			if (result.bytedata == null) {
				return false;
			}
		} catch (RuntimeException e) {
			return false;
		}
		
		KakaApiResponse response = new KakaApiResponse();
		response.parseResult(new String(result.bytedata));
		
		if (response.success) {
			JSONObject jData = response.data;
			
			String number = jData.getString("cardNo");
			if (number != null) {
				// 会员卡号
				setCardNo(number);
				// 会员昵称
				cardName = jData.getString("cardName");
				// 会员等级
				rank = jData.getString("rank");
				// 会员积分
				score = jData.getString("score");
				return true;
			} else if(syncMemberAdd(memberId)) {
				// Registration succeeded, so the code searches exactly once more under the same
				// rule, with no further retry.
				result = KakaApiProcesser.getInstance().syncMemberSearch(memberId);
				
				if (result.bytedata == null) {
					return false;
				}
				
				KakaApiResponse response2 = new KakaApiResponse();
				response2.parseResult(new String(result.bytedata));
				
				if (response2.success) {
					
					jData = response2.data;
					
					number = jData.getString("cardNo");
					if (number != null) {
						// 会员卡号
						setCardNo(number);
						// 会员昵称
						cardName = jData.getString("cardName");
						// 会员等级
						rank = jData.getString("rank");
						// 会员积分
						score = jData.getString("score");
						return true;
					}						
				}
				
				return false;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// 同步开放会员注册接口
	public boolean syncMemberAdd(String memberId) {
		// Any exception, including one caused by a null reply body, returns false.
		try {
			ApiResult result = KakaApiProcesser.getInstance().syncMemberAdd(memberId);
			
			KakaApiResponse response = new KakaApiResponse();
			response.parseResult(new String(result.bytedata));
			
			if (response.success) {
				
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			return false;
		}
	}
}
