/*
 * Adds one public string field, strCode, to KakaApiResponse.
 */
package com.cyrarex.kaka.mtop;

public class CodeApiResponse extends KakaApiResponse {	
	public String strCode;
}
