/*
 * Shutdown step that closes out a page left partly recorded. When page events are enabled and the
 * page event status is non-zero, it commits page start, end and break for the current page key,
 * each only if its bit is not set in that status.
 */
package com.taobao.statistic.core.shutdown;

import com.taobao.statistic.PageEvents;
import com.taobao.statistic.core.Logger;
import com.taobao.statistic.core.RuntimeContext;

import org.usertrack.android.library.pipeline.PipelineTask;
import org.usertrack.android.utils.StringUtils;

public class CommitUnfinishedPageTask extends PipelineTask {
	private RuntimeContext runtime = null;

	public CommitUnfinishedPageTask(RuntimeContext ctx) {
		runtime = ctx;
	}

	@Override
	public void execute() {
		if (runtime.getStatus().isPageEventsEnabled()) {
			int eventStatus = runtime.getPageState().getPageEventStatus();
			// A status of 0 skips all commits and the log line.
			if (0 != eventStatus) {
				// calculate missing events
				String currentPageName = runtime.getPageState()
						.getCurrentPageKey();

				// Send Event
				if (!StringUtils.isEmpty(currentPageName)
						) {
					// Bits 2, 4 and 8 are tested separately; for example status 6 has bits 2 and 4
					// set, so only commitPageBreak runs, while status 1 has none of them and all
					// three commits run.
					if ((eventStatus & 2) == 0) {
						runtime.getExecProxy().commitPageStart(
								currentPageName,
								PageEvents.PAGE_DEFAULT);
					}
					if ((eventStatus & 4) == 0) {
						runtime.getExecProxy()
								.commitPageEnd(
										currentPageName,
										PageEvents.PAGE_DEFAULT);
					}
					if ((eventStatus & 8) == 0) {
						runtime.getExecProxy().commitPageBreak(
								currentPageName,
								PageEvents.PAGE_DEFAULT);
					}
				}
				// Logged whenever the status is non-zero, even when the page key was empty and
				// nothing was committed.
				Logger.log(2, "CommitUnCompletePageEvent", "Flush");
			}
		}
	}

	@Override
	public boolean checkParam(Object object) {
		return true;
	}

}
