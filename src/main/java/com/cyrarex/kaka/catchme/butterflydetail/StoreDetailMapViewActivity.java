/*
 * Shows one store on a map. The store arrives as a Serializable Store in the launching intent's
 * "store" extra. onCreate sets the title bar from the store name and makes its left button close
 * the screen. setupMapView then gets the AMap from the map fragment, adds a single marker and
 * animates the camera onto the store. The lifecycle hooks report create, enter, leave and destroy
 * for the page name to TBS, and onDestroy also clears the map.
 */
package com.cyrarex.kaka.catchme.butterflydetail;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.taobao.util.StringUtils;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.mtop.model.Store;
import com.cyrarex.kaka.view.KakaTopNavView;
import com.taobao.statistic.TBS;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the marker-click listener in setupMapView.
 */
public class StoreDetailMapViewActivity extends FragmentActivity implements AMap.OnMarkerClickListener{

	private static final String Page_Name = "Page_Map";

	/**
	 * A static builder shared by every instance, fixed at zoom 15, bearing 70 and tilt 0. Each
	 * zoom2FitMap call replaces only its target before building.
	 */
	final static CameraPosition.Builder storebuild = new CameraPosition.Builder().zoom(15).bearing(70).tilt(0);
	private AMap aMap; // 地图
	private KakaTopNavView mNavView;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// aMap stays null if the fragment returned no map, so it is checked before clearing.
		if (aMap != null) {
			aMap.clear();
		}
		TBS.Page.destroy(Page_Name);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TBS.Page.leave(Page_Name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storemap);
		// The "store" extra is required, and it is cast directly to Store.
		Store store = (Store) getIntent().getSerializableExtra("store");
		mNavView = (KakaTopNavView) findViewById(R.id.nav_map);
		// The literal text "null" is treated like a missing name and gives an empty title.
		if (store.storeName != null && !store.storeName.equals("null")) {
			mNavView.setText(store.storeName);
		} else {
			mNavView.setText("");
		}
		mNavView.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setupMapView(store);
		TBS.Page.create(Page_Name);
	}

	private void setupMapView(Store store) {
		// The map is built only on the first call. If getMap returns null, aMap stays null, and no
		// marker or camera move happens.
		if(aMap == null){
			aMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
			if (aMap != null) {
				aMap.getUiSettings().setZoomControlsEnabled(false);
				aMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
				aMap.setOnMarkerClickListener(this);
				ArrayList<Store> stores = new ArrayList<Store>();
				stores.add(store);
				// The single store is wrapped in a list so that updatePIOs, which takes a list,
				// can add its marker.
				updatePIOs(stores);
				zoom2FitMap(store);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		TBS.Page.enter(Page_Name);
	}

	// 根据商户定位
	private void zoom2FitMap(Store store) {
		// LatLng takes latitude first, so posy is used as latitude and posx as longitude.
		LatLng currentLatLngPoint = new LatLng(store.posy,store.posx);
		// The target replaces the shared builder's previous one, and the camera animates to it
		// with the fixed zoom, bearing and tilt.
		aMap.animateCamera(CameraUpdateFactory.newCameraPosition(storebuild.target(currentLatLngPoint).build()));
	}

	private void updatePIOs(List<Store> stores) {
		for (Store position : stores) {
			LatLng latlngPoint = new LatLng(position.posy, position.posx);
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(latlngPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_point));
			// Title and snippet are set only when non-empty and not "null", so a store without
			// them gets a bare marker.
			if (!StringUtils.isEmpty(position.storeName) && !position.storeName.equals("null")) {
				markerOptions.title(position.storeName);
			}
			if (!StringUtils.isEmpty(position.address) && !position.address.equals("null")) {
				markerOptions.snippet(position.address);
			}
			aMap.addMarker(markerOptions);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves the click unconsumed, so the map's default marker-click handling
		// still runs.
		return false;
	}

	/**
	 * 监听自定义infowindow窗口的infocontents事件回调
	 * 
	 */
	class CustomInfoWindowAdapter implements AMap.InfoWindowAdapter {
		/**
		 * Holds no state, and both callbacks return null, so the info window falls back to the
		 * default style, which shows the marker's title and snippet.
		 */
		public CustomInfoWindowAdapter() {

		}

		// 个性化Marker的InfoWindow 视图
		// 如果这个方法返回null，则将会使用默认的信息窗口风格，内容将会调用getInfoContents(Marker)方法获取
		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

		// 这个方法只有在getInfoWindow(Marker)返回null 时才会被调用
		// 定制化的view 做这个信息窗口的内容，如果返回null 将以默认内容渲染
		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

	}
}
