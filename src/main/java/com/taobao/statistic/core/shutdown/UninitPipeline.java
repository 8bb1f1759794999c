/*
 * Builds the shutdown pipeline from seven tasks that share one RuntimeContext and get no
 * parameter. The order they are created in differs from the order they are added.
 */
package com.taobao.statistic.core.shutdown;

import com.taobao.statistic.core.RuntimeContext;

import org.usertrack.android.library.pipeline.Pipeline;

public class UninitPipeline {
	private Pipeline pipeline = null;

	public UninitPipeline(RuntimeContext runtime) {
		// create tasks
		NoOpTask ts = new NoOpTask(runtime);

		ShutdownTask tk = new ShutdownTask(runtime);
		UninitPageTask t1 = new UninitPageTask(runtime);
		UnregisterNetworkTask t2 = new UnregisterNetworkTask(runtime);
		UploadDataTask t3 = new UploadDataTask(runtime);
		CommitUnfinishedPageTask t4 = new CommitUnfinishedPageTask(runtime);
		FlushStorageTask t5 = new FlushStorageTask(runtime);

		// create pipeline
		pipeline = new Pipeline();
		// Added order: no-op, page uninit, network unregister, unfinished-page commit, exec
		// shutdown, upload, flush.
		pipeline.addTask(ts).addTask(t1).addTask(t2).addTask(t4).addTask(tk).addTask(t3).addTask(t5);
	}

	public boolean execute() {
		if (null != pipeline) {
			return pipeline.execute();
		}
		return false;
	}
}
