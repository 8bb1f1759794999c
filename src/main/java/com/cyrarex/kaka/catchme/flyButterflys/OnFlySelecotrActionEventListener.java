/*
 * Callback for selector actions: the constants 0 to 4 name the action passed to onActionEvent
 * along with an untyped payload.
 */
package com.cyrarex.kaka.catchme.flyButterflys;

public interface OnFlySelecotrActionEventListener {
	
	public static int ACTION_EVENT_SELECTPIC = 0;
	public static int ACTION_EVENT_MODIFYPIC = 1;
	public static int ACTION_EVENT_ONFIRSTPAGE = 2;
	public static int ACTION_EVENT_ONLASTPAGE = 3;
	public static int ACTION_EVENT_ONMIDLEPAGE = 4;
	public void onActionEvent(final int action,final Object obj);
}
