/*
 * Serializable comment record: score, author, ctime, a url with its display name, and a summary.
 */
package com.cyrarex.kaka.mtop.model;

import java.io.Serializable;

public class DetailComment implements Serializable {
	public float score;
	public String author;
	public String ctime;
	public String url;
	public String urlName;
	public String summary;
}
