/*
 * Does nothing and accepts any parameter; UninitPipeline adds it first, ahead of the real shutdown
 * steps.
 */
package com.taobao.statistic.core.shutdown;

import com.taobao.statistic.core.RuntimeContext;

import org.usertrack.android.library.pipeline.PipelineTask;

public class NoOpTask extends PipelineTask {
	private RuntimeContext runtime = null;

	public NoOpTask(RuntimeContext ctx) {
		runtime = ctx;
	}

	@Override
	public void execute() {

	}

	@Override
	public boolean checkParam(Object object) {
		return true;
	}

}
