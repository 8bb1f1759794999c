package com.cyrarex.kaka.mtop.model;

/**
 * Plain holder; prices are text here, unlike Auction's float price.
 */
public class AuctionDetail {
	public String image;
	/**售价*/
	public String productPrice;
	/**邮费*/
	public String postFee;
	/**已售*/
	public int sales;
	/**宝贝服务*/
	public String services;
	/**宝贝名字*/
	public String title;
	/**宝贝链接*/
	public String link;
	/**宝贝wap链接*/
	public String wapLink;
}
