/*
 * Record of one catch or release action: who acted, on which butterfly, where and when, with the
 * distance kept as a string.
 */
package com.cyrarex.kaka.catchme.model;

import java.util.Date;

public class CMCatchActionModel{
	
	public String distance;
	public String actionAccount;
	public long id;	
	public String butterflyImageUrl;
	
	public String actionBehavior;	//catch, release
	public Date actionDate;	//操作日期
	public String butterflyId;	//蝴蝶id
	public String butterflyTitle;	//蝴蝶title
	public double longitude; //操作当前经度
	public double latitude; //操作当前纬度
	public long uid;

}
