package com.cyrarex.kaka.mtop.model;

import java.io.Serializable;

/**
 * Order Information class
 */
public class OrderCell implements Serializable {

	private static final long serialVersionUID = 4361940351169830831L;
	/**
	 * order id
	 */
	public String orderId;
	/**
	 * order item id
	 */
	public String itemId;
	/**
	 * img url
	 */
	public String pic;
	/**
	 * description
	 */
	public String title;
	/**
	 * price
	 */
	public String price;
	/**
	 * extend description
	 */
	public String describe;
	
	/**
	 * @param o
	 * @return equals to
	 * Override equal method for comparing order one by one.
	 */
	public boolean equals(Object o){
		// Compares itemId with another cell's itemId, or else with o.toString(), so a plain item id
		// String matches; a null o is not equal, a null itemId throws.
		if (o == null) return false;
		if (o instanceof OrderCell) return this.itemId.equals(((OrderCell) o).itemId);
		return this.itemId.equals(o.toString());
	}
	
	/**
	 * @return toString
	 * Override toString method for direct printing purpose
	 */
	public String toString(){
		// Gives Object's default class@hash text, not the itemId.
		return super.toString();
	}
}
