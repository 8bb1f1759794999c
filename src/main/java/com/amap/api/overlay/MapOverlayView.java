/*
 * Keeps map overlays in a list whose order is their stacking order, with the last entry on top,
 * and tracks one selected overlay plus an anchor point at the top centre of its icon. Drawing
 * walks the list from first to last, so later overlays paint over earlier ones, while hit tests
 * walk it from the end, so the topmost overlay under a touch wins. Selection changes are passed to
 * the OverlayManager controller, and anchors are recomputed on the handler's thread after each
 * draw.
 */
package com.amap.api.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.autonavi.amap.mapcore.IPoint;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

class MapOverlayView  extends View{
	
	private CopyOnWriteArrayList<MapOverlay> overlays = new CopyOnWriteArrayList<MapOverlay>();
	private MapOverlay selected;
	private IPoint anchorPoint;
	private final Handler handler = new Handler();
	
	private OverlayManager controller;
	
	public MapOverlayView(Context context, AttributeSet attrs, OverlayManager controller) {
		super(context, attrs);
		this.controller = controller;
	}
	
	public OverlayManager getController() {
		return controller;
	}

	public MapOverlay findById(String id) throws RemoteException {
		for (MapOverlay item : overlays) {
			// Matches by id and skips null entries; returns null when no overlay has that id.
			if (item != null && item.getId().equals(id)){
				return item;
			}
		}
		return null;
	}
	
	
	public void clearOverlays() {
		overlays.clear();
	}
	
	public void addOverlay(MapOverlay overlay) {
		// First clears the selection if the controller reports this overlay as selected, then
		// removes one earlier copy, so re-adding an overlay moves it to the top.
		onOverlayRemoved(overlay);
		removeOverlay(overlay);
		overlays.add(overlay);
	}
	
	public boolean removeOverlay(MapOverlay overlay) {
		return overlays.remove(overlay);
	}
	
	
	public void moveToTop(MapOverlay overlay) {
		// Swaps rather than shifts: with [A, B, C], moving A gives [C, B, A]. The overlay must
		// already be in the list, because indexOf returns -1 otherwise.
		int lastIdx = overlays.indexOf(overlay);
		int topZIndex = overlays.size() - 1;
		overlays.set(lastIdx, overlays.get(topZIndex));
		overlays.set(topZIndex, overlay);
	}
	
	public void select(MapOverlay overlay) {
		if (anchorPoint == null) {
			anchorPoint = new IPoint();
		}
		Rect rect = overlay.getBounds();
		// The anchor sits at the horizontal middle of the icon on the top edge of its bounds; for
		// example, left 100 and icon width 40 give x 120.
		anchorPoint = new IPoint(rect.left + overlay.getIcon().getWidth() / 2, rect.top);
		this.selected = overlay;
		try {
			controller.setSelected(getSelected());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void onOverlayRemoved(MapOverlay removed) {
		if (removeFromController(removed)) {
			controller.clearSelection();
			this.selected = null;
		}
	}

	public boolean removeFromController(MapOverlay overlay) {
		// Only asks whether the controller considers the overlay selected; nothing is removed.
		return controller.isSelected(overlay);
	}


	public void drawOverlays(GL10 gl) {
		// Posted with zero delay, so the anchor update runs on the handler's thread after the
		// current draw rather than inside it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateAnchors();
			}
		}, 0);
		for (MapOverlay overlayItem : overlays) {
			overlayItem.draw(gl, controller);
		}
	}

	
	private void updateAnchors() {
		for (MapOverlay overlayItem : overlays) {
			// Compares by id, so another instance with the selected overlay's id also moves the
			// anchor and triggers controller.updateSelection.
			if (selected != null && selected.getId().equals(overlayItem.getId())){
				Rect rect = overlayItem.getBounds();
				anchorPoint = new IPoint(rect.left + overlayItem.getIcon().getWidth() / 2, rect.top);
				controller.updateSelection();
			}
		}
	}

	
	public MapOverlay getSelected() {
		return selected;
	}

	
	public MapOverlay findOverlayAt(MotionEvent e) {
		for (int i = overlays.size() - 1; i >= 0; --i) {
			MapOverlay overlay = overlays.get(i);
			Rect rect = overlay.getBounds();
			if (containsPoint(rect, (int) e.getX(), (int) e.getY())) {
				return overlay;
			}
		}
		return null;
	}
	

	public void destroyOverlays(){
		try{
			// If any destroy throws, the remaining overlays are skipped and the list is not
			// cleared; the error is only logged.
			for (MapOverlay overlay : overlays) {
				overlay.destroy();
			}
			clearOverlays();
		} catch (Exception e) {
			Log.d("amapApi","MapOverlayImageView clear erro" + e.getMessage());
		}
	}
	
	
	// 点击第几个项目：
	public boolean selectAt(MotionEvent e) {
		boolean found = false;
		for (int i = overlays.size() - 1; i >= 0; --i) {
			MapOverlay overlay = overlays.get(i);
			Rect rect = overlay.getBounds();
			// The assignment records whether this overlay was hit; unlike select, this path does
			// not notify the controller.
			if (found = containsPoint(rect, (int) e.getX(), (int) e.getY())) {
				anchorPoint = new IPoint(rect.left + overlay.getIcon().getWidth() / 2, rect.top);
				selected = overlay;
				break;
			}
		}
		return found;
	}

	public boolean containsPoint(Rect rect, int x, int y){
		
		return rect.contains(x, y);
	}

}
