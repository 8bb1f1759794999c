// Stand-in for the Weibo SDK's error: its text is the service's JSON error reply.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String reply) {
		super(reply);
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
