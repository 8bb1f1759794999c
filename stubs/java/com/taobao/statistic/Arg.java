// Stand-in for the statistics SDK's event argument holder, written from its callers.
package com.taobao.statistic;

/** The three arguments and the free-form rest of one event. */
public class Arg {
	private final String arg1;
	private final String arg2;
	private final String arg3;
	private final String args;

	public Arg(String arg1, String arg2, String arg3, String args) {
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.args = args;
	}

	public String getArg1() {
		return arg1;
	}

	public String getArg2() {
		return arg2;
	}

	public String getArg3() {
		return arg3;
	}

	public String getArgs() {
		return args;
	}
}
