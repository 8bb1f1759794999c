/*
 * Last init step: it resets event state, commits the init event with code 1009 unless the status
 * says background mode, then reports code 0 to the listener passed as the pipeline parameter. It
 * does not call proceed.
 */
package com.taobao.statistic.core.init;

import com.taobao.statistic.TBS;
import com.taobao.statistic.core.RuntimeContext;

import org.usertrack.android.library.pipeline.PipelineTask;

class NotifyInitFinishTask extends PipelineTask {
	private RuntimeContext runtime = null;

	public NotifyInitFinishTask(RuntimeContext ctx) {
		runtime = ctx;
	}

	@Override
	public void execute() {
		// Runs before the background check, so event state is reset in background mode too.
		runtime.getEventTracker().resetEventState();

		if (!runtime.getStatus().isBackgroundMode()) {
			runtime.getExecProxy().commitEvent(
					"Page_UsertrackInit",
					1009);
		}

		TBS.OnInitFinishListener initListener = (TBS.OnInitFinishListener) getParam();
		initListener.onFinish(0);
	}

	@Override
	public boolean checkParam(Object object) {
		if (object == null) {
			return false;
		}
		if (object instanceof TBS.OnInitFinishListener) {
			return true;
		}
		return false;
	}

}
