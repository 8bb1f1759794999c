/*
 * Product detail card; the initializer sets type to PRODUCT_DETAIL, and the parser also copies
 * title and pic into ProductInfo.
 */
package com.cyrarex.kaka.mtop.model;

import com.cyrarex.kaka.mtop.KakaProtocal.CardType;

import java.io.Serializable;

public class CardProductDetail extends Card implements Serializable {
	private static final long serialVersionUID = -4841920757360102484L;
	{
		type = CardType.PRODUCT_DETAIL; 
	}
	public String title;
	public String pic;
	public String propStr;
}
