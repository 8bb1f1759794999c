package com.cyrarex.kaka.catchme.model;

/**
 * A location in an activity where butterflies can be caught.
 */
public class CMPOIModel{
	public long id;	// id
	public long aid;	// activity_id
	
	public String	logoUri;
	public	String	wapUrl;
	public long	globalId;	//global key
	
	//location
	public	double	lat;
	public	double	lng;
	public	String	title;
	public	double	radius;	// POI radius
	
	//desc of POI
	public String desc1;	
	public String desc2;
}
