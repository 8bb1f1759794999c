package com.cyrarex.kaka.catchme.model;

/**
 * Holds icon uris in three sizes for one item.
 */
public class CMGLModel {
	public long id;	// id
	public String	uri1;	//uri of icon_55
	public String	uri2;	//uri of icon_228
	public String	uri3;	//uri of icon_320
}
