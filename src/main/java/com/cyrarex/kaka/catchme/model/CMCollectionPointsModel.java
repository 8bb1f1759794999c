/*
 * Lottery record that adds only an amount of collection points.
 */
package com.cyrarex.kaka.catchme.model;

public class CMCollectionPointsModel extends CMLotteryModel{

	public int collection_points_amount;
	
}
