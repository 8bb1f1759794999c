/*
 * Card holding Auction entries; it sets no type itself, so whoever fills it must.
 */
package com.cyrarex.kaka.mtop.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CardAuctions extends Card implements Serializable {
	private static final long serialVersionUID = -2467943986396595905L;
	
	public List<Auction> list = new ArrayList<Auction>();
}
