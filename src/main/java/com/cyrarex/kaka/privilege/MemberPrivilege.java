package com.cyrarex.kaka.privilege;

/**
 * Plain data holder for one privilege in Member.privilegeList.
 */
public class MemberPrivilege {
	// 特权编号
	public String id;
	// 描述
	public String description;
	// 特权图片地址
	public String pic;
	// 特权名称
	public String privilegeName;
	// 点击后链接地址
	public String privilegeURL;
}
