/*
 * Account record holding the user's id, name, nick, sync token and personal butterfly count.
 */
package com.cyrarex.kaka.catchme.model;

public final class CMAccountModel extends CMBaseModel {

	public long id;		//account_id
	
	public String accountName;	//淘宝账号
	
	public long updateToken;	//更新token，同步时候更新，请求增量数据时传递
	public String updateTokenStr;
	
	public int personalButterflyCount;
	
	public String nick;

}
