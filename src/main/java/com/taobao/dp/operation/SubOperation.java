/*
 * Returns value.substring(position, length) after cutting length to what remains; the second
 * argument is used as an end index. Example: "abcdef" with length 4 gives "abcd". Errors return
 * the input unchanged.
 */
package com.taobao.dp.operation;

public final class SubOperation implements Operation {

	@Override
	public final String apply(OperationContext context,Object... args) {
		try {
			String value=context.getValue();
			String result = null;
			int strLength = value.length();
			if (context.getLength() >= (strLength - context.getPosition())) {
				context.setLength(strLength - context.getPosition());
			}
			result = value.substring(context.getPosition(), context
					.getLength());
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return context.getValue();
		}
	}
}
