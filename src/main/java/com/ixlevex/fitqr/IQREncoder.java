/*
 * Encoder contract whose only operation is dump(), with no arguments or result.
 */
package com.ixlevex.fitqr;

public interface IQREncoder 
{
	void dump();
}
