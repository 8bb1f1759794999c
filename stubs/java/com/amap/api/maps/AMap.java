// Stand-in for the map SDK's map: a plain renderer that shows the camera as text and lists each marker's title as a TextView; a tap on one reaches the marker click listener and then shows its info window through the adapter.
package com.amap.api.maps;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 10, 0, 0);
	private OnMarkerClickListener markerClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private TextView camera;
	private LinearLayout markerList;
	private FrameLayout infoWindow;

	AMap() {
	}

	/** The map's view: the camera, the marker list, then the info window of the marker last tapped. */
	View createView(Context context) {
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		camera = new TextView(context);
		showCamera();
		markerList = new LinearLayout(context);
		markerList.setOrientation(LinearLayout.VERTICAL);
		infoWindow = new FrameLayout(context);
		view.addView(camera);
		view.addView(markerList);
		view.addView(infoWindow);
		for (Marker marker : markers) {
			addMarkerView(marker);
		}
		return view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.apply(cameraPosition);
		if (camera != null) {
			showCamera();
		}
	}

	private void showCamera() {
		camera.setText(cameraPosition.target + " zoom " + cameraPosition.zoom);
	}

	/**
	 * The camera moves at once in this stub, unlike the SDK, which animates the move.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		if (markerList != null) {
			addMarkerView(marker);
		}
		return marker;
	}

	public void clear() {
		markers.clear();
		if (markerList != null) {
			markerList.removeAllViews();
			infoWindow.removeAllViews();
		}
	}

	private void addMarkerView(final Marker marker) {
		TextView view = new TextView(markerList.getContext());
		view.setText(marker.getTitle());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					showInfoWindow(marker);
				}
			}
		});
		markerList.addView(view);
	}

	/** The adapter's window, else the adapter's contents, else the title and snippet. */
	private void showInfoWindow(Marker marker) {
		View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
		if (window == null && infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoContents(marker);
		}
		if (window == null) {
			TextView text = new TextView(infoWindow.getContext());
			text.setText(TextUtils.isEmpty(marker.getSnippet()) ? marker.getTitle()
					: marker.getTitle() + "\n" + marker.getSnippet());
			window = text;
		}
		infoWindow.removeAllViews();
		infoWindow.addView(window);
	}
}
