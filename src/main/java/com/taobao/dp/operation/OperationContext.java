/*
 * A token plus a position and length window for range operations; position has no setter here, so
 * it stays 0.
 */
package com.taobao.dp.operation;

public final class OperationContext extends ExpressionToken{

	private int length;
	
	private int position;

	public final int getPosition() {
		return position;
	}

	public final void setLength(int length) {
		this.length = length;
	}
	
	public final int getLength() {
		return length;
	}
	
}
