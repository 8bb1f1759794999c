package com.cyrarex.kaka.mtop.model;

import java.io.Serializable;

/**
 * Filled by fastjson from "auctionList" entries, matching JSON keys to field names.
 */
public class Auction implements Serializable{
	/**
	 * Changing this breaks reading Auctions serialized earlier.
	 */
	private static final long serialVersionUID = -3512055438466046010L;
	/**用来标识是否是最低价*/
	public int lowest;//=1 判定为最低价
	/**title of the auction*/
	public String title;
	/**price of the auction*/
	public float price;
	/**the auction id*/
	public String nid;
	/**the link of the auction*/
	public String link;
	/**
	 * JSONResultParser.setLowest copies price and title from the entry whose lowest is 1.
	 */
	public String engineSrc;
	/**nickname of the seller*/
	public String seller;
	/**the seller id of the auction*/
	public String sellerId;
	
	
	/**返点*/
	public float rebate;
	/**返点地址*/
	public String rebateUrl;
	/**返点来源*/
	public String source;
	/**优惠券ID*/
	public String quanId;
	/**优惠券名称*/
	public String quanTitle;
	/**优惠节省*/
	public String quanSaving;
	
	public boolean wap;
	public int type;
	
	public String gps;
}
