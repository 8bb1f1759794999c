/*
 * Plain int codes 0 to 9 that name prize kinds, with 0 for unknown. Because they are ints, any
 * value compiles where one is expected.
 */
package com.cyrarex.kaka.catchme.model;

public final class CMLotteryTypeEnum {

	public static final int Unknown = 0;
	public static final int Bonus = 1;
	public static final int Offline = 2;
	public static final int ShopCoupon= 3;
	public static final int Joke = 4;
	public static final int OrientedCoupon = 5;
	public static final int KakaPrivilege = 6;
	public static final int Personal = 7;	
	public static final int Business = 8;	
	public static final int CollectionPoints = 9;	    
}
