/*
 * Builds the startup pipeline: the credential check, then network and session registration, then
 * the finish notification, added in that order and all sharing one RuntimeContext. The init
 * listener is set as the pipeline parameter that each of these tasks reads and checks.
 */
package com.taobao.statistic.core.init;

import com.taobao.statistic.TBS;
import com.taobao.statistic.core.RuntimeContext;

import org.usertrack.android.library.pipeline.Pipeline;

public class InitPipeline {
	private Pipeline pipeline = null;

	public InitPipeline(RuntimeContext runtime, TBS.OnInitFinishListener initListener) {
		// create tasks
		CheckConditionTask t1 = new CheckConditionTask(runtime);
		RegisterNetworkTask t2 = new RegisterNetworkTask(runtime);
		NotifyInitFinishTask t3 = new NotifyInitFinishTask(runtime);

		// create pipeline
		pipeline = new Pipeline();
		pipeline.addTask(t1).addTask(t2).addTask(t3).setParam(initListener);
	}

	/**
	 * Returns whatever Pipeline.execute reports; false only when no pipeline exists, which the
	 * constructor rules out.
	 */
	public boolean execute() {
		if (null != pipeline) {
			return pipeline.execute();
		}
		return false;
	}
}
