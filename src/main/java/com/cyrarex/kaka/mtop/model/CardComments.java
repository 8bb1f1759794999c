/*
 * Comment card whose initializer sets type to COMMENT, so fastjson-built instances carry it unless
 * the JSON has a type key.
 */
package com.cyrarex.kaka.mtop.model;

import com.cyrarex.kaka.mtop.KakaProtocal.CardType;

import java.io.Serializable;
import java.util.List;

public class CardComments extends Card implements Serializable {
	private static final long serialVersionUID = -686854481681625275L;
	
	{
		type = CardType.COMMENT;
	}
	public String title;
	public int count;
	public float score;
	public List<Comment> commentList;
}
