// Stand-in for the image pool library's schedule entry (com.taobao.tao.imagepool).
package com.taobao.tao.imagepool;

/**
 * What ImageGroupBase.scheduleNext hands the pool: the handler to load and the index that the
 * pool passes back to the group's listener.
 */
public class ScheduleInfo {
	public int index;
	public ImageHandler ih;
}
