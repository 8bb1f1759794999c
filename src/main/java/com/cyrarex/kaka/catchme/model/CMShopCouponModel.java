/*
 * Shop coupon prize with a discount value, usage threshold, name and selling shop.
 */
package com.cyrarex.kaka.catchme.model;

public final class CMShopCouponModel extends CMLotteryModel {
	
	public float discount;	//如果小于1，认为是折扣卷，否则是现金券
	public float discountCondition;	//使用条件
	public String name;	//优惠券名称
	public String sellerId;
	public String sellerNick;
	
}
