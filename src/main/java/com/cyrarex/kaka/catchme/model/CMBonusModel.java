/*
 * Lottery record that adds only a bonus amount to the shared lottery fields.
 */
package com.cyrarex.kaka.catchme.model;

public final class CMBonusModel extends CMLotteryModel {
	
	public float amount;	//红包金额

}
