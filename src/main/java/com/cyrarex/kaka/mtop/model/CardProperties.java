/*
 * Properties card of ProductProperty entries, built by fastjson from the card JSON; the
 * initializer sets type to PROPS.
 */
package com.cyrarex.kaka.mtop.model;

import com.cyrarex.kaka.mtop.KakaProtocal.CardType;

import java.io.Serializable;
import java.util.List;

public class CardProperties extends Card implements Serializable {

	private static final long serialVersionUID = -1390239502420699516L;
	{
		type = CardType.PROPS;
	}
	public List<ProductProperty> propertyList;
	
}
