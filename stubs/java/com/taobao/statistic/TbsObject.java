// Stand-in for the statistics SDK's instance handle, written from its callers.
package com.taobao.statistic;

public class TbsObject {

	public void uninit() {
		TBS.uninit();
	}
}
