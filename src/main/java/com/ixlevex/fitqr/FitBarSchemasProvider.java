/*
 * Custom byte-array encode and decode, selected by an int schemas value; see
 * FitBarSchemas.CreateUserSchemas.
 */
package com.ixlevex.fitqr;

public interface FitBarSchemasProvider 
{
	byte[] encode(int schemas, byte[] decoded_bytes);	
	byte[] decode(int schemas, byte[] encoded_bytes);
}
