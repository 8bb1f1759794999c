/*
 * Plain record for one history entry, with public fields and no logic.
 */
package com.cyrarex.kaka.db;

public class HistoryModel {
	public int id;
	public int type;
	public String title;
	public String subTitle;
	public long dateTime;
	public String data;
	public String imgRef;
	public String supInfo;// 冗余字段，用来存放spm,cm信息
}
