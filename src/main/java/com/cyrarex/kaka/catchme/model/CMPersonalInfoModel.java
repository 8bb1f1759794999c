package com.cyrarex.kaka.catchme.model;

/**
 * Prize carrying store details left by a user.
 */
public class CMPersonalInfoModel extends CMLotteryModel {
	
	//////ownerInfo      from butterfly table///////////////////////////////
    
    public long ownerId;		//the one who dump the butterfly
	public String ownerAccount; 
	
	//store info
	
	public double lat;	
	public double lng;
	
	public String storeAddr;
	public String storeName;
	public String storePhone;
	public String content; 	// user input info
	public String distance;
	
	
	public String photoUrl;    //user upload photo 

	//////catcherInfo///////////////////////////////
	
	public long catcherId;
	public String catcherAccount;
	public String userWeiboAccount; 	// user's weibo account
	
}
