/*
 * Online offer card with all of Auction's fields except lowest, but holding price as a string
 * rather than a float.
 */
package com.cyrarex.kaka.mtop.model;

public class OnLineCommodityCard {
	public int type;
	public String seller;
	public String nid;
	public String sellerId;
	public String title;
	public String price;
	public String link;
	public String engineSrc;
	public String gps;
	public boolean wap;
	public float rebate;
	public String rebateUrl;
	public String source;
	public String quanId;
	public String quanTitle;
	public String quanSaving;
}
