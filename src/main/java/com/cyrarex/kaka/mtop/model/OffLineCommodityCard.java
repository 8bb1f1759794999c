/*
 * Offline seller offer card: type code, seller name, and price as a string.
 */
package com.cyrarex.kaka.mtop.model;

public class OffLineCommodityCard {
	public int type;
	public String seller;
	public String price;
}
