/*
 * Plain token bean. The type marks an operand or an operator, the name holds the operator or
 * device field, and the value holds an optional literal.
 */
package com.taobao.dp.operation;

public class ExpressionToken {
	private String type;
	private String name; 
	private String value;
	
	public final void setValue(String value) {
		this.value = value;
	}

	public final void setType(String type) {
		this.type = type;
	}
	
	public final String getValue() {
		return value;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getType() {
		return type;
	}
	
	public final String getName() {
		return name;
	}
}
