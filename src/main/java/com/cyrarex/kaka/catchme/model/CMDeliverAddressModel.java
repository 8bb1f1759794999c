/*
 * Delivery contact with a status flag, address, recipient name, mobile number and postal code.
 */
package com.cyrarex.kaka.catchme.model;

public class CMDeliverAddressModel {

	public  boolean status;
	public String addressString;
	public String name;
	public String mobile;
	public String zipCode;
}
