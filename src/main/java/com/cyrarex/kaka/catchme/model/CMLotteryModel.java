/*
 * Abstract base for prize records, holding ids, images, the owning butterfly and user, a type
 * code, a link and validity dates.
 */
package com.cyrarex.kaka.catchme.model;

import java.util.Date;

public abstract class CMLotteryModel {

	public long id;
	
	public String globalId;	//全局ID
	
	public String logoUri;
	public String bannerUri;
	
	public long bid;	//butterfly_id
	public long uid;	// uid 
	public String account;
	public CMAccountModel accountModel;
	
	public	int		type;		// 支持的活动类型
	public String wapUrl;
	
	public Date startDate;		//有效期
	public Date expiredDate;	//过期日期

}
