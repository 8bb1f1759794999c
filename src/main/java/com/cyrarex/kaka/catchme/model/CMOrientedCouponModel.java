package com.cyrarex.kaka.catchme.model;

/**
 * Coupon for one Taobao item with its prices.
 */
public final class CMOrientedCouponModel extends CMLotteryModel {
	
	//淘宝宝贝
	public String myPreciousId;
	public String sellerId;
	public String sellerNick;
	public String name;		//宝贝名称
	public String previewUri;	//预览图
	public boolean isSKU;	//是否是SKU产品
	
	public float originalPrice;		//原价
	public String originalPriceStr;		//原价字符串表示
	public float discountedPrice;	//折后价
	public String discountedPriceStr;	//折后字符串
	/**
	 * Prices and rate also come as strings for display.
	 */
	public float discountRate;		//折扣
	public String discountRateStr;	//折扣字符串
	
	public String status;	//状态：线上/线下
	
}
