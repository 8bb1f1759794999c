/*
 * One expression step that transforms the context value using optional arguments.
 */
package com.taobao.dp.operation;

public interface Operation {

	String apply(OperationContext context,Object... args);

}
