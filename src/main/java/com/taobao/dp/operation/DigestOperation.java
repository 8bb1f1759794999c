/*
 * Hashes the UTF-8 bytes of the context value with the algorithm named in the context, and returns
 * the digest as hex. Names not found in the listed set print a message and return null. Exceptions
 * are printed and also give null.
 */
package com.taobao.dp.operation;

import com.taobao.dp.util.HexUtil;

import java.security.MessageDigest;

public final class DigestOperation implements Operation {

	@Override
	public final String apply(OperationContext context,Object... args) {
		String result = null;
		try {
			if(("MD5、MD2、SHA1、SHA256、SHA384、SHA512").contains(context.getName())){
				MessageDigest alg = MessageDigest.getInstance(context.getName());
				alg.reset();
				alg.update(context.getValue().getBytes("UTF-8"));
				byte[] bytes = alg.digest();
				result = HexUtil.toHex(bytes);
			}else {
				System.out.println("not support "+context.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
