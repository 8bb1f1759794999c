package com.taobao.securityjni.connector;

import android.content.Context;

import com.cyrarex.kaka.login.AppKeyConnectorHelper;
import com.taobao.securityjni.SafeDefender.MtopTokenInfo;

import java.nio.charset.Charset;

/**
 * The app-token request of login's AppKeyConnectorHelper, for the user's nick; the reply comes
 * back as SafeDefender's MtopTokenInfo. The request takes its ttid and time as every
 * TaoApiRequest does.
 */
public class ApptokenConnectorHelper extends AppKeyConnectorHelper {

	public ApptokenConnectorHelper(String userNick, Context context, String ttid) {
		super(userNick, null);
	}

	@Override
	public Object syncPaser(byte[] all) {
		// The parent's parse must return an AppTokenInfo; only token and pubkey are carried over.
		AppTokenInfo info = (AppTokenInfo) super.syncPaser(all);
		MtopTokenInfo token = new MtopTokenInfo();
		token.token = info.token;
		token.pubkey = info.pubkey;
		return token;
	}

	/**
	 * The reply as bytes or as text.
	 */
	public Object syncPaser(Object reply) {
		if (reply instanceof byte[]) {
			return syncPaser((byte[]) reply);
		}
		// Anything else is turned into text and read as UTF-8; null becomes the text "null".
		return syncPaser(String.valueOf(reply).getBytes(Charset.forName("UTF-8")));
	}
}
