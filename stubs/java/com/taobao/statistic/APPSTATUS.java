// Stand-in for the statistics SDK's app status values, written from their callers.
package com.taobao.statistic;

public enum APPSTATUS {
	CRASHED
}
