/*
 * Offline prize with a delivery address, an activity token and an address-submitted flag.
 */
package com.cyrarex.kaka.catchme.model;

public final class CMOfflineModel extends CMLotteryModel {

	public CMDeliverAddressModel addressModel;
	
	public String encryptoToken;	//活动令牌
	
	//填写过联系方式
	public boolean addressHasBeenSubmitted;

}
