/*
 * Moves the window of length characters starting at position to the end of the context value,
 * first cutting length to what remains. Example: "abcdef" with position 1 and length 2 gives "a" +
 * "def" + "bc", which is "adefbc". Errors return the input unchanged.
 */
package com.taobao.dp.operation;

public final class ShiftOperation implements Operation {

	@Override
	public final String apply(OperationContext context,Object... args) {
		try {
			String value=context.getValue();
			int strLength = value.length();
			if (context.getLength() >= (strLength - context.getPosition())) {
				context.setLength(strLength - context.getPosition());
			}
			String str1 = null;
			String str2 = null;
			String str3 = null;
			String result = null;
			
			// With position 0 there is no prefix, so the result is the tail followed by the
			// window: "abcdef" with length 2 gives "cdefab".
			if (context.getPosition() == 0) {
				str3 = value.substring(context.getPosition() + context.getLength());
				str2 = value.substring(context.getPosition(), context.getPosition() + context.getLength());
				result = str3 + str2;
			} else {
				str1 = value.substring(0, context.getPosition());
				str3 = value.substring(context.getPosition() + context.getLength());
				str2 = value.substring(context.getPosition(), context
						.getPosition()
						+ context.getLength());
				result = str1 + str3 + str2;
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return context.getValue();
		}
	}
}
