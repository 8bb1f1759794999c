/*
 * Keeps two first-in, first-out queues, one of OverlayFlag values and one of OverlayTask items,
 * each backed by a copy-on-write list. offer and addItem append at the tail. poll and pollItem
 * take the element at index 0 and remove it, or return null when that queue is empty.
 */
package com.amap.api.overlay;

import java.util.concurrent.CopyOnWriteArrayList;

class OverlayQueue {
	
	private CopyOnWriteArrayList<OverlayFlag> pendingFlags = new CopyOnWriteArrayList<OverlayFlag>();
	
	private CopyOnWriteArrayList<OverlayTask> overlayItems = new CopyOnWriteArrayList<OverlayTask>();
	
	public OverlayQueue() {
	}
	
	public synchronized void offer(OverlayFlag item) {
		pendingFlags.add(item);
	}
	
	
	public OverlayFlag poll() {
		if (pendingCount() == 0) {
			return null;
		} 
		OverlayFlag fistOne = pendingFlags.get(0);
		pendingFlags.remove(fistOne);
		return fistOne;
	}
	
	
	public int pendingCount() {
		return pendingFlags.size();
	}
	
	
	public void addItem(OverlayTask item) {
		overlayItems.add(item);
	}
	
	public OverlayTask pollItem() {
		if (itemCount() == 0) {
			return null;
		}
		OverlayTask firstItem = overlayItems.get(0);
		overlayItems.remove(firstItem);
		return firstItem;
	}
	
	public int itemCount() {
		return overlayItems.size();
	}

}
