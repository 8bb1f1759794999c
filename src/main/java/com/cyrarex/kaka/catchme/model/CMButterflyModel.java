/*
 * Butterfly record that extends the image-uri model with its activity, screen slot, prize links
 * and catch history.
 */
package com.cyrarex.kaka.catchme.model;

import java.util.Date;
import java.util.List;

public class CMButterflyModel extends CMGLModel {
	public long lid;
	public long aid;	//activity_id
	public String name;
	public int type;
	
	public int	slotIdx;	//第几屏 外围为-1
	public int	throwable;	// 1 可以抛出
	
	public Date catchDate;
	public String luckyDrawId;
	
	public String couponId;
	public String sellerId;
	public String kakaPrivilegeId;
	public CMLotteryModel lotteryModel;
	public List<CMLotteryModel> lotteryModelList;
	
	public Date startDate;
	public Date expiredDate;
	public Date createDate;
	
	/**
	 * catchedCounter and lastCatchedDate track how often and when this butterfly was caught.
	 */
	public int catchedCounter;
	public Date lastCatchedDate;
	
}
