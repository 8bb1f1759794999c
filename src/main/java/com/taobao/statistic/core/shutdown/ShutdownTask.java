/*
 * Shutdown step that shuts down the exec proxy and then sets lifecycle state 8; UninitPipeline
 * adds it after the unfinished-page commit and before the upload task.
 */
package com.taobao.statistic.core.shutdown;

import com.taobao.statistic.core.RuntimeContext;

import org.usertrack.android.library.pipeline.PipelineTask;

public class ShutdownTask extends PipelineTask {
	private RuntimeContext runtime = null;

	public ShutdownTask(RuntimeContext ctx) {
		runtime = ctx;
	}

	@Override
	public void execute() {
		runtime.getExecProxy().shutdown();
		runtime.getLifecycle().setLifecycleState(8);
	}

	@Override
	public boolean checkParam(Object object) {
		return true;
	}

}
