// Stand-in for the share library's platform list: the targets the share panel may offer, in menu order.
package com.ut.share;

public enum SharePlatform {
	SinaWeibo("sinaweibo"),
	Weixin("weixin"),
	WeixinPengyouquan("weixinpengyouquan"),
	Wangxin("wangxin"),
	TencentWeibo("tencentweibo"),
	QZone("qzone"),
	SMS("sms"),
	Copy("copy");

	private final String value;

	SharePlatform(String value) {
		this.value = value;
	}

	/** The platform's name in statistics events. */
	public String getValue() {
		return value;
	}
}
