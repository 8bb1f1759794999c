/*
 * Holds the server timestamp string parsed from the API response; it stays null until set.
 */
package com.cyrarex.kaka.login;

public class ServerTimestampDO {
		
	public String timestamp = null ;
}
