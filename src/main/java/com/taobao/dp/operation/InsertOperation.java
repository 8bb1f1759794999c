/*
 * Inserts args[0] into the context value at the position given by args[1] as a decimal string, or
 * appends it when that position is past the end. Parse or index errors return the input unchanged.
 */
package com.taobao.dp.operation;

public final class InsertOperation implements Operation {

	@Override
	public final String apply(OperationContext context, Object... args) {
		try{
		String value=context.getValue();
		String append=(String)args[0];
		long point = Long.parseLong((String) args[1]);
		String result = "";
		if (point > value.length()) {
			result = value + append;
		} else {
			StringBuffer buffer = new StringBuffer(value);
			buffer.insert((int)point, append);
			result=buffer.toString();
		}
		return result;
		}catch (Exception e){
			e.printStackTrace();
			return context.getValue();
		}
	}
}
