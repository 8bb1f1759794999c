/*
 * Reverses length characters of the context value starting at position, first cutting length so
 * the window ends at the string's end. Example: "abcdef" with position 0 and length 3 gives
 * "cbadef". Errors return the input unchanged.
 */
package com.taobao.dp.operation;

public final class ReverseOperation implements Operation {

	@Override
	public final String apply(OperationContext context,Object... args) {
		try{
		String value=context.getValue();
		int startPoint = context.getPosition();
		char[] data = value.toCharArray();
		int strlen = data.length;
		int last= strlen - context.getPosition();
		if(context.getLength()>=last){
			context.setLength(last);
		}
		char[] substring = value.substring(context.getPosition(),context.getPosition()+context.getLength()).toCharArray();
		for(int i=substring.length-1;i>=0;i--){
			data[startPoint]=substring[i];
			startPoint++;
		}
		return new String(data);
		}catch (Exception e){
			e.printStackTrace();
			return context.getValue();
		}
	}
}
