/*
 * Base for result cards; type holds a KakaProtocal.CardType code.
 */
package com.cyrarex.kaka.mtop.model;

import java.io.Serializable;

public class Card implements Serializable {
	private static final long serialVersionUID = 2326949500505850986L;
	public int type;
}
