package com.cyrarex.kaka.mtop.model;

import java.util.List;

/**
 * Not Serializable, unlike ProductInfo; list stays null until assigned.
 */
public class ProductDetail {
	/**wether rebate*/
	public boolean bRebate = false;
	public String code;
	/**title string */
	public String title;
	/**most known price*/
	public float offLinePrice;
	/**most low price on line*/
	public float onLinePrice;
	/**the ProductInfo*/
	public String epid;
	/**the cards list*/
	public List<Card> list;	
	public String keyWord;
	public String onLineTitle;
	public String imgref;
	public String jsonData;
}
