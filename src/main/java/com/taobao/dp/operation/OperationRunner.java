/*
 * Looks up the Operation for a name once, at construction, and forwards each run to it with the
 * given context and arguments.
 */
package com.taobao.dp.operation;

public final class OperationRunner {

	Operation operation;
	
	public OperationRunner(String type){
		super();
		operation = OperationFactory.create(type);
	}
	
	public final String run(OperationContext context,Object... args){
		return operation.apply(context,args);
	}
	
}
