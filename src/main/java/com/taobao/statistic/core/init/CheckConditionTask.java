/*
 * Checks the configured app key and secret before initialisation goes on. The pipeline parameter
 * must be the init-finish listener. If either value is empty or just "-", the task logs an error,
 * reports code 2 to that listener and returns without calling proceed; otherwise it passes the
 * same listener on through proceed.
 */
package com.taobao.statistic.core.init;

import com.taobao.statistic.TBS;
import com.taobao.statistic.core.Logger;
import com.taobao.statistic.core.RuntimeContext;

import org.usertrack.android.library.pipeline.PipelineTask;
import org.usertrack.android.utils.StringUtils;

class CheckConditionTask extends PipelineTask {
	private RuntimeContext runtime = null;

	public CheckConditionTask(RuntimeContext ctx) {
		runtime = ctx;
	}

	@Override
	public void execute() {
		// The cast matches what checkParam accepts: only a non-null OnInitFinishListener.
		TBS.OnInitFinishListener initListener = (TBS.OnInitFinishListener) getParam();

		String appkey = runtime.getConfig().getAppKey();
		String appSecret = runtime.getConfig().getAppSecret();

		// A value of "-" counts as missing, just like null or empty; the key is checked before the
		// secret, so when both are missing only one report is sent.
		if (StringUtils.isEmpty(appkey)
				|| appkey.equals("-")) {
			Logger.print(
					1,
					"CheckCondition",
					"Appkey or AppSecret can not be empty.");
			initListener.onFinish(2);
			return;
		} else {
			if (StringUtils.isEmpty(appSecret)
					|| appSecret.equals("-")) {
				Logger.print(
						1,
						"CheckCondition",
						"Appkey or AppSecret can not be empty.");
				initListener.onFinish(2);
				return;
			}
		}

		proceed(getParam());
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
