/*
 * Plain comment list card with its own nested Comment type, separate from the model Comment and
 * not Serializable.
 */
package com.cyrarex.kaka.mtop.model;

import java.util.List;

public class CommentsListCard {
	public int seq;
	public String title;
	public int count;
	public float score;
	public List<Comment> commentList;
	
	public static class Comment{
		public String nickname;
		public float score;
		public String time;
		public String source;
		public String summary;
	}
}
