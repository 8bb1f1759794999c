/*
 * Base activity record with its identity, description and validity dates, plus the butterflies it
 * issues as an id list and as a string.
 */
package com.cyrarex.kaka.catchme.model;

import java.util.ArrayList;
import java.util.Date;

public class CMActivityModel extends CMBaseModel {

	public long		id;		//activity_id
	public String	name;	//活动名称
	public	String	desc;	//活动描述
	public Date	startDate;	//活动开始日期
	public Date	expiredDate;	//活动过期日期
	
	public int butterflyQuantity;
	public ArrayList<Long> butterflyList;
	public String butterflyListString;
	
	public String detailWapUrl;
	
}
