/*
 * Interleaves the context value with args[0] one character at a time, then appends the rest of the
 * longer string. Example: "abc" and "12345" give "a1b2c3" plus "45", so "a1b2c345". A null input
 * is not caught.
 */
package com.taobao.dp.operation;

public final class MixOperation implements Operation {

	@Override
	public final String apply(OperationContext context,Object... args) {
		
		String value=context.getValue();
		
		char[] first = value.toCharArray();
		char[] second = ((String)args[0]).toCharArray();

		StringBuilder mix = new StringBuilder();

		int com_length = first.length;
		int h_length = second.length;

		int mix_length;

		if (com_length > h_length) {
			mix_length = h_length;
		} else {
			mix_length = com_length;
		}

		for (int i = 0; i < mix_length; i++) {
			mix.append(first[i]);
			mix.append(second[i]);
		}

		if (com_length > h_length) {
			mix.append(context.getValue().substring(mix_length));
		} else {
			mix.append(((String)args[0]).substring(mix_length));
		}
		
		return mix.toString();
	}
}
