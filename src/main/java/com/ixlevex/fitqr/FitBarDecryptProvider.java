/*
 * A pluggable decryptor contract: setKey supplies the key bytes, then decrypt turns input bytes
 * into output bytes, with secure-mode ids alongside.
 */
package com.ixlevex.fitqr;

public interface FitBarDecryptProvider {
	int SecureMode_None = 0;
	int SecureMode_RSA = 1;
	int SecureMode_DES = 2;
	int SecureMode_DES3 = 3;
	int SecureMode_DSA = 4;
	int SecureMode_MD5 = 5;
	int SecureMode_FitQR = 6;
	int SecureMode_User = 7;


	void setKey(byte[] key);

	byte[] decrypt(byte[] inputs);
}
