/*
 * Shutdown step that sets lifecycle state 5, closes storage and ends the tracker page. It then
 * commits closing events through the exec proxy: an uninit event carrying the page index, then a
 * duration event carrying the resident time.
 */
package com.taobao.statistic.core.shutdown;

import com.taobao.statistic.core.RuntimeContext;

import org.usertrack.android.library.pipeline.PipelineTask;
import org.usertrack.android.utils.StringUtils;

public class UninitPageTask extends PipelineTask {
	private RuntimeContext runtime = null;

	public UninitPageTask(RuntimeContext ctx) {
		runtime = ctx;
	}

	@Override
	public void execute() {
		runtime.getLifecycle().setLifecycleState(5);
		runtime.getStorage().closeStorage();

		runtime.getEventTracker().endPage(
				"Page_UsertrackUninit");

		// send uninit event
		if (!runtime.getStatus().isBackgroundMode()
				&& !runtime.getStatus().isUninitPending()) {
			runtime.getExecProxy().commitEvent(
					"Page_UsertrackUninit",
					1010,
					"" + runtime.getPageState().getPageIndex());
		}

		// send duration event
		long residentTime = runtime.getPageState().getResidentTime();
		String pageName = runtime.getPageState().getCurrentPageName();
		// A page name that is empty or "-" falls back to "Page_Usertrack", so the resident time is
		// always committed under some name.
		if (!StringUtils.isEmpty(pageName)
				&& !pageName.equals("-")) {
			runtime.getExecProxy().commitEvent(
					pageName,
					1004,
					residentTime);
		} else {
			runtime.getExecProxy().commitEvent(
					"Page_Usertrack",
					1004,
					residentTime);
		}
	}

	@Override
	public boolean checkParam(Object object) {
		return true;
	}

}
