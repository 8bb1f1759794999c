package com.cyrarex.kaka.mtop.model;

import java.io.Serializable;

/**
 * Changing serialVersionUID breaks reading stores serialized earlier.
 */
public class Store implements Serializable{
	private static final long serialVersionUID = -2745967319920329825L;
	/**the name of the store*/
	public String storeName;
	/**the store's position*/
	public double posx;
	public double posy;
	/**	the address of the store*/
	public String address;
}
