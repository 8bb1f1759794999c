/*
 * Extension card with title, content and link; its initializer sets type to EXTEND.
 */
package com.cyrarex.kaka.mtop.model;

import com.cyrarex.kaka.mtop.KakaProtocal.CardType;

import java.io.Serializable;

public class CardExtend extends Card implements Serializable {
	private static final long serialVersionUID = 95686900276102840L;
	{
		type = CardType.EXTEND;
	}
	public String title;
	public String content;
	public String link;
}
