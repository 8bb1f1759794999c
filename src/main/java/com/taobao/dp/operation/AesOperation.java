/*
 * Encrypts or decrypts the context value with AES in CBC mode, using the key, iv and mode from a
 * CipherParams passed as the first argument. Any other first argument, or any other mode, gives
 * null.
 */
package com.taobao.dp.operation;

import com.taobao.dp.bean.CipherParams;
import com.taobao.dp.security.AesCipher;

public final class AesOperation implements Operation {
	
	@Override
	public final String apply(OperationContext context,Object... args) {
		if(args[0] instanceof CipherParams){
			CipherParams bean = (CipherParams) args[0];
			if(bean.getMode().equals(AesCipher.encryptMode)){
				return AesCipher.getInstance().encryptCbc(context.getValue(), bean.getKey(), bean.getIv());
			}else if (bean.getMode().equals(AesCipher.decryptMode)) {
				return AesCipher.getInstance().decryptCbc(context.getValue(), bean.getKey(), bean.getIv());
			}
		}
		return null;
	}
}
