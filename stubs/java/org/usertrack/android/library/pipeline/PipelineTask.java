// Stand-in for the statistics SDK's pipeline task (org.usertrack.android), written from its callers.
package org.usertrack.android.library.pipeline;

/**
 * One step of a Pipeline. It receives the parameter that the step before handed on (the first step
 * gets the pipeline's own) and hands one on to the next step by calling proceed; a step that does
 * not proceed hands on null.
 */
public abstract class PipelineTask {
	private Object param;
	Object handedOn;

	public abstract void execute();

	/** A false answer stops the pipeline before this step runs. */
	public abstract boolean checkParam(Object object);

	public Object getParam() {
		return param;
	}

	protected void proceed(Object param) {
		handedOn = param;
	}

	boolean run(Object param) {
		this.param = param;
		handedOn = null;
		if (!checkParam(param)) {
			return false;
		}
		execute();
		return true;
	}
}
