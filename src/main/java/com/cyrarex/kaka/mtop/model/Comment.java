/*
 * Serializable review entry with reviewer nickname, score, time, summary, source, and good and bad
 * points; CardComments lists these.
 */
package com.cyrarex.kaka.mtop.model;

import java.io.Serializable;

public class Comment implements Serializable { 
    private static final long serialVersionUID = -3955851081094380196L; 
    
	public String nickname;
	public float score;
	public String time;
	public String summary;
	public String source;  //淘宝
	public String good;
	public String bad;
}
