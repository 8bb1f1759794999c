package com.cyrarex.kaka.mtop.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The prices stay 0 when no matching card sets them; jsonData is not filled by parseBarSearch.
 */
public class ProductInfo implements Serializable{
	private static final long serialVersionUID = -7720840569107301545L;
	/**wether rebate*/
	public boolean bRebate = false;
	/**the bar code*/
	public String code;
	/**title string */
	public String title;
	/**the ProductInfo*/
	public String epid;
	/**the cards list*/
	public List<Card> list = new ArrayList<Card>();
	
	/**
	 * image url
	 * */
	public String pic;
	
	/**
	 * most known price
	 */
	public float offLinePrice=0;
	
	/**
	 * most low price on line
	 */
	public float onLinePrice=0;
	
	/**
	 * 
	 * how the product is searched.
	 */
	public String keyWord;
	
	/**
	 * the title from the links' auction info
	 */
	public String onLineTitle;
	
	public String jsonData;
}
