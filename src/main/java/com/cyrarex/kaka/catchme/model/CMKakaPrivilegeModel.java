package com.cyrarex.kaka.catchme.model;

/**
 * Lottery prize tied to a shop privilege.
 */
public final class CMKakaPrivilegeModel extends CMLotteryModel {
	
	//kakaHelper privilege member 
	public String name;		//shop name
	public String desc;		//discribe
	
}
