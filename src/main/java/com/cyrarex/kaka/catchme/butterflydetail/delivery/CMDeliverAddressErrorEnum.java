/*
 * Integer codes for local form validation errors, and string codes returned by the server for
 * address requests.
 */
package com.cyrarex.kaka.catchme.butterflydetail.delivery;

public class CMDeliverAddressErrorEnum {
	
	/**
	 * Values 0 to 5 index the activity's six error message strings in this order.
	 */
	public static final int kCMDeliverAddressError_EmptyName	= 0;
	public static final int	kCMDeliverAddressError_EmptyMobile	= 1;
	public static final int kCMDeliverAddressError_EmptyZipCode	= 2;
	public static final int kCMDeliverAddressError_EmptyAddress	= 3;
	public static final int kCMDeliverAddressError_InvalidMobile	= 4;
	public static final int kCMDeliverAddressError_InvalidZipCode	= 5;
	public static final int kCMDeliverAddressError_NA	= 6;
	
	/**
	 * Compared with the server's errCode text, so they must match it exactly.
	 */
	public static final String kCMDeliverAddressError_ReSubmit = "-10";
	public static final String kCMDeliverAddressError_IllegalMobile = "-12";
}
