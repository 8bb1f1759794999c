/*
 * Decoding callbacks: one takes a raw byte buffer, and the other adds size, type, dimensions and
 * rect bytes.
 */
package com.ixlevex.fitqr;

public interface IFitBarDecoding 
{
	int pass(byte[] imageData);
	
	int pass3(
		byte[] imageData, 
		int asize, 
		int type,
		int width,
		int height,			
		byte[] rect);	
}
