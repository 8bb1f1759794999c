/*
 * Shutdown step that asks the shared storage to flush; UninitPipeline adds it last, after the
 * upload task, and it accepts any parameter.
 */
package com.taobao.statistic.core.shutdown;

import com.taobao.statistic.core.RuntimeContext;

import org.usertrack.android.library.pipeline.PipelineTask;

public class FlushStorageTask extends PipelineTask {
	private RuntimeContext runtime = null;

	public FlushStorageTask(RuntimeContext ctx) {
		runtime = ctx;
	}

	@Override
	public void execute() {
		runtime.getStorage().flushStorage();
	}

	@Override
	public boolean checkParam(Object object) {
		return true;
	}

}
