/*
 * Dispatches like the AES operation but uses DesCipher. The encrypt and decrypt mode constants
 * still come from AesCipher, so one CipherParams mode value works for both. A first argument that
 * is not CipherParams, or an unknown mode, gives null.
 */
package com.taobao.dp.operation;

import com.taobao.dp.bean.CipherParams;
import com.taobao.dp.security.AesCipher;
import com.taobao.dp.security.DesCipher;

public final class DesOperation implements Operation {

	@Override
	public final String apply(OperationContext context,Object... args) {
		if(args[0] instanceof CipherParams){
			CipherParams bean = (CipherParams) args[0];
			if(bean.getMode().equals(AesCipher.encryptMode)){
				return DesCipher.getInstance().encryptDes(context.getValue(), bean.getKey(), bean.getIv());
			}else if (bean.getMode().equals(AesCipher.decryptMode)) {
				return DesCipher.getInstance().decryptDes(context.getValue(), bean.getKey(), bean.getIv());
			}
		}
		return null;
	}
}
