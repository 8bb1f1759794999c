/*
 * Holds one distinct caught exception's short name, flattened stack trace and operator history,
 * with a count of identical occurrences that starts at 1 on creation.
 */
package com.taobao.statistic.module.crash;

class CrashRecord {

	public CrashRecord(String exception, String message, String history) {
		this.exception = exception;
		this.message = message;
		this.history = history;
		this.count = 1;
	}

	public String getException() {
		return exception;
	}

	public String getHistory() {
		return history;
	}

	public String getMessage() {
		return message;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	String exception;

	String message;

	String history;

	int count;
}
