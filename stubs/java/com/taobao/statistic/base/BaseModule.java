// Stand-in for the statistics SDK's module base class, written from its callers.
package com.taobao.statistic.base;

import com.taobao.statistic.core.RuntimeContext;

public class BaseModule {
	protected RuntimeContext runtime;

	public BaseModule(RuntimeContext runtime) {
		this.runtime = runtime;
	}
}
