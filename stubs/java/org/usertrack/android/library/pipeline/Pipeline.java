// Stand-in for the statistics SDK's task pipeline (org.usertrack.android), written from its callers.
package org.usertrack.android.library.pipeline;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its tasks in the order they were added; see PipelineTask for how the parameter passes from
 * one to the next. execute() is true when every task ran.
 */
public class Pipeline {
	private final List<PipelineTask> tasks = new ArrayList<PipelineTask>();
	private Object param;

	public Pipeline addTask(PipelineTask task) {
		tasks.add(task);
		return this;
	}

	public void setParam(Object param) {
		this.param = param;
	}

	public boolean execute() {
		Object p = param;
		for (PipelineTask task : tasks) {
			if (!task.run(p)) {
				return false;
			}
			p = task.handedOn;
		}
		return true;
	}
}
